package com.google.firebase.auth;

/** Stand-in for Firebase Auth's AuthResult: the app reads nothing from it, so sign-in answers null. */
public interface AuthResult {
}
