// Stand-in for Firebase Auth's AuthResult: the app reads nothing from it, so sign-in answers null.
package com.google.firebase.auth;

public interface AuthResult {
}
