// Stand-in for Firebase Auth: e-mail/password accounts kept in memory. No user is signed in until
// one signs in or creates an account. Results come back as completed play-services Tasks.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** A new account is signed in at once. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            // A taken e-mail fails with IllegalStateException here, where Firebase gives
            // FirebaseAuthUserCollisionException; weak passwords and malformed e-mails are not
            // rejected.
            return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
        }
        accounts.put(email, new FirebaseUser(email, password));
        return signInWithEmailAndPassword(email, password);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null || !user.hasPassword(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The supplied auth credential is incorrect."));
        }
        currentUser = user;
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
