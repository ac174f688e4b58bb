// Stand-in for Firebase Functions: the callables named here are the purchase server, which cannot
// be had. Its one callable, verifyPurchase, refuses every purchase (see HttpsCallableReference).
package com.google.firebase.functions;

public class FirebaseFunctions {

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance(String region) {
        return new FirebaseFunctions();
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        // The name is ignored, so every callable refuses alike.
        return new HttpsCallableReference();
    }
}
