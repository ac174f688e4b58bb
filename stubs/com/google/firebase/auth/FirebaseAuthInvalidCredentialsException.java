// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a wrong e-mail or password.
package com.google.firebase.auth;

/**
 * Firebase's class extends FirebaseAuthException with an error code; this one has only a message.
 */
public class FirebaseAuthInvalidCredentialsException extends Exception {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
