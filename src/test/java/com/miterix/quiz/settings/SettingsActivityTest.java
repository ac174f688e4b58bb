/*
 * Drives the settings screen under Robolectric against the app's SQLite database. Each test either
 * builds the activity with its header list or opens one preference page directly through
 * PreferenceActivity extras. It then clicks preferences, confirms the latest alert dialog, and
 * checks shared preferences, row counts, the image cache folder and toasts. Drive backup and
 * restore go through a sign-in request; its answer is produced by building the sign-in hub
 * activity and fed back into the settings activity. That work finishes off the main thread, so
 * waitFor polls the looper until the preference is enabled again. setUp must run before any
 * helper, because rows() and the seeding inserts use its db handle.
 */
package com.miterix.quiz.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import app.db.QuizDatabaseHelper;
import app.db.QuizDao;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The Robolectric application, shared by all helpers: intents, preference lookups and the
     * cache and files folders all hang off it.
     */
    private Application app;
    /**
     * A separate writable handle on the app database, used to seed rows and count them
     * independently of whatever handle the activity uses.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The DAO is opened once before the direct handle is taken; the returned object is not
        // kept anywhere.
        new QuizDao(app).open();
        db = new QuizDatabaseHelper(app).getWritableDatabase();
    }

    @After
    public void tearDown() {
        // Closes only the handle taken in setUp, so the next test gets a fresh one.
        db.close();
    }

    /** Opens the settings on one page, as a header click does. */
    private SettingsActivityNEW open(Class<? extends PreferenceFragment> page) {
        // EXTRA_SHOW_FRAGMENT names the page by class name and EXTRA_NO_HEADERS suppresses the
        // header list, so the activity lands straight on that PreferenceFragment.
        Intent intent = new Intent(app, SettingsActivityNEW.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivityNEW activity = Robolectric.buildActivity(SettingsActivityNEW.class, intent).setup().get();
        // Idling runs the posted fragment transactions, so page() can find the fragment as soon as
        // this returns.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first PreferenceFragment in the platform fragment manager; throwing instead of
     * returning null turns a missing page into a readable test failure.
     */
    private static PreferenceFragment page(SettingsActivityNEW activity) {
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment)
                return (PreferenceFragment) f;
        throw new AssertionError("no settings page");
    }

    private static void click(Preference pref) {
        // The listener is called directly rather than through the list view, so a preference with
        // no click listener throws here; the idle then lets the dialog it opens appear.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        shadowOf(getMainLooper()).idle();
    }

    private static void confirm() {
        // Presses the positive button of the most recently shown alert dialog, so it must follow
        // the click that opened that dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Deadline 15 seconds ahead; each pass idles the main looper so callbacks posted by
        // background work can run, then sleeps 20 ms, giving at most about 750 passes.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Fails as soon as the deadline passes with the condition still false, instead of
            // looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void headersListTheThreePagesAndUpGoesBack() {
        SettingsActivityNEW activity = Robolectric.buildActivity(SettingsActivityNEW.class).setup().get();
        assertTrue(activity.hasHeaders());
        // The list adapter also counts footer views; subtracting them leaves only the header
        // entries, which must number exactly 3.
        assertEquals(3, activity.getListView().getAdapter().getCount() - activity.getListView().getFooterViewsCount());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting the home (Up) item must be reported as handled and must finish the activity.
        assertTrue(activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeColourIsSavedAndShownInItsSummary() {
        SettingsActivityNEW activity = open(SettingsActivityNEW.Prefs1Fragment.class);
        ListPreference theme = (ListPreference) page(activity).findPreference("theme_color");
        // Before any change the summary reflects the stored default; after setValue both the saved
        // string and the summary must follow.
        assertEquals("Colore attuale: Scuro", theme.getSummary());
        theme.setValue("light");
        assertEquals("light", PreferenceManager.getDefaultSharedPreferences(app).getString("theme_color", null));
        assertEquals("Colore attuale: Chiaro", theme.getSummary());
    }

    @Test
    public void statisticsAreClearedOnlyAfterTheConfirmation() {
        // One row in each statistics table, so the check proves both tables are emptied.
        db.execSQL("INSERT INTO stat_dom (id_conc,id_mat,id_dom,ok,risp) VALUES ('C1','M1','D1',1,2)");
        db.execSQL("INSERT INTO stat_mat (id_conc,id_mat,risp) VALUES ('C1','M1',2)");
        SettingsActivityNEW activity = open(SettingsActivityNEW.Prefs2Fragment.class);
        click(page(activity).findPreference("deleteAllStats"));
        // The click alone only shows the confirmation dialog; the row must survive until confirm()
        // presses the positive button.
        assertEquals(1, rows("stat_dom"));
        confirm();
        assertEquals(0, rows("stat_dom"));
        assertEquals(0, rows("stat_mat"));
        assertEquals("Statistiche azzerate con successo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheButtonEmptiesTheImageCache() throws Exception {
        // A nested folder under img holding one 2048-byte file, which the button label must report
        // as 2.0 KB.
        File img = new File(app.getCacheDir(), "img/x");
        img.mkdirs();
        Files.write(new File(img, "a.png").toPath(), new byte[2048]);
        SettingsActivityNEW activity = Robolectric.buildActivity(SettingsActivityNEW.class).setup().get();
        Button button = findButton(activity.getWindow().getDecorView());
        // The comma is replaced because the size may be formatted with a locale decimal comma, as
        // in 2,0 KB.
        assertEquals("Cancella cache immagini (2.0 KB)", button.getText().toString().replace(',', '.'));
        assertTrue(button.isEnabled());
        button.performClick();
        // The img folder itself remains; only its entries, including the nested folder, are
        // removed.
        assertEquals(0, new File(app.getCacheDir(), "img").list().length);
        assertEquals("Cancella cache immagini (0 B)", button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals("Cache immagini svuotata", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search of the view tree for the first Button whose text starts with "Cancella
     * cache"; returns null if none is found.
     */
    private static Button findButton(View v) {
        if (v instanceof Button && ((Button) v).getText().toString().startsWith("Cancella cache"))
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i));
                if (b != null)
                    return b;
            }
        return null;
    }

    /** Clicks a Drive preference, confirms, and lets the sign-in activity answer. */
    private static void runDriveAction(SettingsActivityNEW activity, String key) {
        Preference pref = page(activity).findPreference(key);
        click(pref);
        confirm();
        // The preference disables itself while the action runs; callers later wait for it to be
        // enabled again as the sign that the action has ended.
        assertFalse(pref.isEnabled());
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Building SignInHubActivity with the captured request lets it set its own result code and
        // data, which are then delivered back to the settings activity as the sign-in answer.
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).create().get();
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    @Test
    public void backupThenRestoreBringsBackTheRows() throws Exception {
        // An account of type com.google is registered before the activity starts; the cancelled
        // sign-in test below registers none.
        shadowOf(AccountManager.get(app)).addAccount(new Account("utente@example.com", "com.google"));
        db.execSQL("INSERT INTO stat_dom (id_conc,id_mat,id_dom,ok,risp) VALUES ('C1','M1','D1',1,2)");
        db.execSQL("INSERT INTO risposte (CID,ID,C_MY,C_USER) VALUES ('C1','D1',2,'x')");
        // Folder 4 is restored under its name, so the restore is checked by content and not only
        // by row counts.
        db.execSQL("INSERT INTO cartelle (ID_CART,ID_CONC,NOME,ESCLUDI_SIM) VALUES (4,'C1','Ripasso',0)");
        SettingsActivityNEW activity = open(SettingsActivityNEW.Prefs3Fragment.class);
        Preference backup = page(activity).findPreference("backupDrive");

        // A second backup replaces the first one.
        for (int i = 0; i < 2; i++) {
            runDriveAction(activity, "backupDrive");
            waitFor(backup::isEnabled);
            assertEquals("Backup completato con successo", ShadowToast.getTextOfLatestToast());
        }
        // Backups are written under files/drive/ in a folder named after the account; exactly one
        // .meta file after two runs shows that the second run replaced the first.
        File drive = new File(app.getFilesDir(), "drive/utente@example.com");
        assertEquals(1, drive.list((d, n) -> n.endsWith(".meta")).length);

        // All three seeded tables are emptied, so every row counted afterwards must have come back
        // from the restore.
        db.delete("stat_dom", null, null);
        db.delete("risposte", null, null);
        db.delete("cartelle", null, null);
        runDriveAction(activity, "restDrive");
        // The method reference binds to the preference looked up at this moment, and waitFor polls
        // its enabled state.
        waitFor(page(activity).findPreference("restDrive")::isEnabled);
        assertEquals("Ripristino completato", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows("stat_dom"));
        assertEquals(1, rows("risposte"));
        assertEquals("Ripasso", DatabaseUtils.stringForQuery(db, "SELECT NOME FROM cartelle WHERE ID_CART=4", null));
    }

    @Test
    public void failedExportClosesTheProgressAndEnablesTheBackupAgain() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("utente@example.com", "com.google"));
        new File(app.getCacheDir(), "database.db.json").mkdirs(); // a folder in its place: the export cannot write
        SettingsActivityNEW activity = open(SettingsActivityNEW.Prefs3Fragment.class);
        runDriveAction(activity, "backupDrive");
        waitFor(page(activity).findPreference("backupDrive")::isEnabled);
        assertEquals("Si è verificato un errore durante la connessione a Google Drive", ShadowToast.getTextOfLatestToast());
        // The progress dialog opened for the backup must be dismissed on the error path too, not
        // just on success.
        assertFalse("progress closed", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelledSignInEnablesTheBackupAgain() {
        SettingsActivityNEW activity = open(SettingsActivityNEW.Prefs3Fragment.class);
        runDriveAction(activity, "backupDrive");
        // With no account registered the sign-in yields none, and the preference must already be
        // enabled again without any waiting.
        assertTrue(page(activity).findPreference("backupDrive").isEnabled());
    }
}
