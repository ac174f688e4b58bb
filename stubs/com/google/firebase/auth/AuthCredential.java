// Stand-in for Firebase Auth's AuthCredential: an e-mail and password to check (see FirebaseUser.reauthenticate).
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
