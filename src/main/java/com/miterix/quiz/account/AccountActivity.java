/*
 * Runs the account screen on Firebase Authentication. signIn and the logout button both end in
 * showUser, which switches between the login panel and the user panel and reloads the sync switch
 * from SecurePrefs. Turning the switch off writes the flag at once. Turning it on first reads the
 * user's Firestore document, then either writes the flag or leaves it to the import dialog.
 */
package com.miterix.quiz.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.galnovia.quiz.R;

import stats.StatsRepository;

/**
 * Account screen, started from the home menu. Signs in and out with e-mail and password, turns
 * the statistics sync ("sync_enabled" in SecurePrefs) on and off, and opens the change-password
 * dialog. The first time sync is turned on for an account (no "syncDone" in its users document)
 * the local statistics are offered for upload; that dialog turns sync on when it ends.
 */
public class AccountActivity extends AppCompatActivity implements ResetPasswordDialog.ResetCallback {

    private EditText email;
    private EditText password;
    private Switch switchSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setTitle(R.string.account_title);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        switchSync = findViewById(R.id.switchSync);

        findViewById(R.id.btnLogin).setOnClickListener(v -> signIn(false));
        findViewById(R.id.btnRegister).setOnClickListener(v -> signIn(true));
        findViewById(R.id.btnLogout).setOnClickListener(v -> {
            FirebaseAuth.getInstance().signOut();
            showUser();
        });
        findViewById(R.id.btnChangePassword).setOnClickListener(
                v -> ResetPasswordDialog.Companion.showDialog(AccountActivity.this, AccountActivity.this));
        showUser();
    }

    private void signIn(boolean create) {
        String mail = email.getText().toString().trim();
        // The address is trimmed but the password is not, so spaces in it count.
        String pwd = password.getText().toString();
        if (mail.isEmpty() || pwd.isEmpty()) {
            Toast.makeText(this, "Inserire email e password", Toast.LENGTH_SHORT).show();
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        (create ? auth.createUserWithEmailAndPassword(mail, pwd) : auth.signInWithEmailAndPassword(mail, pwd))
                .addOnCompleteListener(this, task -> {
                    if (!task.isSuccessful())
                        Toast.makeText(this, create ? "Impossibile creare l'account" : "Accesso non riuscito", Toast.LENGTH_SHORT).show();
                    // Runs on failure as well, so the panels always match the real sign-in state.
                    // A successful account creation also signs the user in, so the user panel
                    // appears.
                    showUser();
                });
    }

    /** Shows the login fields when nobody is signed in, otherwise the account and its options. */
    private void showUser() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        findViewById(R.id.loginPanel).setVisibility(user == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.userPanel).setVisibility(user == null ? View.GONE : View.VISIBLE);
        if (user == null)
            return;
        // Clears the typed password once someone is signed in.
        password.setText("");
        ((TextView) findViewById(R.id.txtUser)).setText(user.getEmail());
        // The listener is detached while the stored value is applied, so restoring the switch
        // doesn't run onSyncChanged and start a Firestore read.
        switchSync.setOnCheckedChangeListener(null);
        switchSync.setChecked(SecurePrefs.getPreferences(this).getBoolean("sync_enabled", false));
        switchSync.setOnCheckedChangeListener(this::onSyncChanged);
    }

    private void onSyncChanged(CompoundButton button, boolean checked) {
        final SharedPreferences prefs = SecurePrefs.getPreferences(this);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Turning the switch off, or finding that the session has ended, only clears the flag.
        if (!checked || user == null) {
            prefs.edit().putBoolean("sync_enabled", false).apply();
            return;
        }
        FirebaseFirestore.getInstance().collection("users").document(user.getUid()).get()
                .addOnCompleteListener(this, task -> {
                    // A failed read is treated like a missing marker, so the import dialog is
                    // offered.
                    DocumentSnapshot doc = task.isSuccessful() ? task.getResult() : null;
                    // Boolean.TRUE.equals treats a missing field or a non-boolean value as not
                    // done.
                    if (doc != null && Boolean.TRUE.equals(doc.get("syncDone")))
                        prefs.edit().putBoolean("sync_enabled", true).apply();
                    else
                        StatsRepository.Companion.getInstance().showImportDialog(this, getSupportFragmentManager());
                });
    }
}
