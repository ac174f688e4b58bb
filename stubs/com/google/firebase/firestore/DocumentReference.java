// Stand-in for Firestore's DocumentReference: one document of the in-memory store (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    final FirebaseFirestore firestore;
    final String collection;
    final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        if (firestore.failure != null) return Tasks.forException(firestore.failure);
        return Tasks.forResult(new DocumentSnapshot(this, firestore.read(this)));
    }

    public Task<Void> set(Object data) {
        // Only maps are accepted; Firestore also turns a plain object's properties into fields.
        firestore.write(this, (Map<String, ?>) data, false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        // Any SetOptions is taken as a full merge.
        firestore.write(this, (Map<String, ?>) data, true);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.remove(this);
        return Tasks.forResult(null);
    }
}
