// Stand-in for Firestore's SetOptions: merge() makes set() keep the fields it does not name.
package com.google.firebase.firestore;

public final class SetOptions {

    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
