/*
 * Drives AccountActivity under Robolectric against the FirebaseAuth singleton: registration,
 * sign-out and sign-in, the sync switch's first-time import offer, and the change-password dialog.
 * Each test builds a fresh activity, acts through type and click, then checks visible panels, the
 * current Auth user, toasts, SecurePrefs and dialogs. setUp gives every test a new email, and both
 * setUp and the @After method sign out, so no session carries from one test to the next. click
 * idles the main looper, so work the activity posts runs before any assertion.
 */
package com.miterix.quiz.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.db.QuizDatabaseHelper;

import com.galnovia.quiz.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * FirebaseAuth.getInstance returns one object for the process, so every test here shares this
     * field and its signed-in user.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private String email;

    @Before
    public void setUp() {
        auth.signOut();
        // The Auth stand-in keeps its accounts for the whole run, so each test has its own.
        email = "utente" + System.nanoTime() + "@example.com";
    }

    @After
    public void signOut() {
        auth.signOut();
    }

    private static void type(AccountActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * performClick only runs the listener, so the looper is idled afterwards to run anything it
     * posted to the main thread, such as visibility changes or toasts, before the caller asserts.
     */
    private static void click(View v) {
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(AccountActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void registersSignsOutAndSignsInAgain() {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertTrue(shown(a, R.id.loginPanel));
        assertFalse(shown(a, R.id.userPanel));

        // Registering with a new address signs that user in, so the user panel and txtUser must
        // show it with no separate login.
        type(a, R.id.email, email);
        type(a, R.id.password, "Segreta12");
        click(a.findViewById(R.id.btnRegister));
        assertEquals(email, auth.getCurrentUser().getEmail());
        assertTrue(shown(a, R.id.userPanel));
        assertEquals(email, ((TextView) a.findViewById(R.id.txtUser)).getText().toString());

        click(a.findViewById(R.id.btnLogout));
        assertNull(auth.getCurrentUser());
        assertTrue(shown(a, R.id.loginPanel));

        // Only the password is retyped, so the email field is expected to still hold the
        // registered address; the wrong password must leave no user and raise the failure toast.
        type(a, R.id.password, "Sbagliata1");
        click(a.findViewById(R.id.btnLogin));
        assertNull(auth.getCurrentUser());
        assertEquals("Accesso non riuscito", ShadowToast.getTextOfLatestToast());

        type(a, R.id.password, "Segreta12");
        click(a.findViewById(R.id.btnLogin));
        assertEquals(email, auth.getCurrentUser().getEmail());
        assertTrue(shown(a, R.id.userPanel));
    }

    @Test
    public void syncSwitchOffersTheImportOnlyTheFirstTime() {
        // Seeds contest C1 in elenco and one answer statistic for it in stat_dom, so the local
        // database holds progress when the switch is first turned on.
        SQLiteDatabase db = new QuizDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO elenco (id,titolo,info,num,numopt,tempo,puntiok,puntierr,puntino,versione,alternative,parentid,parent)"
                + " VALUES ('C1','Concorso 1','',10,3,30,1,0,0,1,3,'P','G')");
        db.execSQL("INSERT INTO stat_dom (id_conc,id_mat,id_dom,ok,risp) VALUES ('C1','M1','D1',1,1)");
        // The account is created before the activity is built, so the activity starts with a
        // signed-in user and the switch unchecked.
        auth.createUserWithEmailAndPassword(email, "Segreta12");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Switch sync = a.findViewById(R.id.switchSync);
        assertFalse(sync.isChecked());

        // On the first switch-on for an account without syncDone, the import fragment is shown
        // instead of sync being enabled at once.
        click(sync);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("SpinnerDialogFragmentMulti"));

        // The second click turns the switch off; reading with default true makes the check pass
        // only if false was actually stored.
        click(sync);
        assertFalse(SecurePrefs.getPreferences(a).getBoolean("sync_enabled", true));

        // Once an import has been done for this account, sync is turned on without asking.
        FirebaseFirestore.getInstance().collection("users").document(auth.getCurrentUser().getUid())
                .set(Collections.singletonMap("syncDone", true));
        // A new activity reads the syncDone flag written above, so the click enables sync
        // directly: no import fragment is added, and default false makes the sync_enabled check
        // strict.
        a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(a.findViewById(R.id.switchSync));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SpinnerDialogFragmentMulti"));
        assertTrue(SecurePrefs.getPreferences(a).getBoolean("sync_enabled", false));
    }

    /** Signed in with Vecchia12, the password dialog filled in to change it to Nuova1234 with oldPassword as the current one. */
    private AlertDialog passwordChange(String oldPassword) {
        // Creating the account also signs it in, so the activity opens on the user panel where the
        // change-password button works.
        auth.createUserWithEmailAndPassword(email, "Vecchia12");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(a.findViewById(R.id.btnChangePassword));
        // The button's dialog is the latest one Robolectric has recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwd_old)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.pwd)).setText("Nuova1234");
        ((EditText) dialog.findViewById(R.id.pwdConfirm)).setText("Nuova1234");
        return dialog;
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() {
        AlertDialog dialog = passwordChange("Sbagliata1");
        // A wrong current password keeps the dialog open and puts the error on the pwd_old_par
        // layout without changing the password.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        assertEquals("Verifica la password inserita",
                ((TextInputLayout) dialog.findViewById(R.id.pwd_old_par)).getError().toString());

        ((EditText) dialog.findViewById(R.id.pwd_old)).setText("Vecchia12");
        // With the right current password the dialog closes; signing out and in again then shows
        // the old password rejected and the new one accepted.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        auth.signOut();
        assertFalse(auth.signInWithEmailAndPassword(email, "Vecchia12").isSuccessful());
        assertTrue(auth.signInWithEmailAndPassword(email, "Nuova1234").isSuccessful());
    }

    @Test
    public void passwordChangeWithTheSessionGoneDoesNotBlockTheScreen() {
        AlertDialog dialog = passwordChange("Vecchia12");
        // Signing out after filling the dialog leaves no current user when confirm is pressed.
        auth.signOut();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The latest dialog is the progress dialog shown for the attempt; it must be dismissed
        // while the password dialog stays open, so the screen is not left behind a spinner.
        assertFalse("progress dismissed", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialog.isShowing());
    }
}
