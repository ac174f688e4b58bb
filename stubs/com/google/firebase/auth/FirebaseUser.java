// Stand-in for Firebase Auth's FirebaseUser: one local e-mail/password account (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {

    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String email;
    private String password;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    synchronized boolean hasPassword(String password) {
        return this.password.equals(password);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!email.equals(credential.email) || !hasPassword(credential.password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> updatePassword(String password) {
        // There is no weak-password or recent-login check, though Firebase's updatePassword can
        // fail with either.
        this.password = password;
        return Tasks.forResult(null);
    }
}
