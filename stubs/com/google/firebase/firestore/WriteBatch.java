// Stand-in for Firestore's WriteBatch: the writes are kept and done together on commit, which, as
// on Firestore, refuses more than 500 of them.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<Runnable> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference ref, Object data) {
        // Firestore's set() also takes a plain object and maps its fields, but here any data that
        // is not a Map fails this cast with a ClassCastException.
        Map<String, ?> fields = new HashMap<>((Map<String, ?>) data);
        writes.add(() -> firestore.write(ref, fields, false));
        return this;
    }

    public WriteBatch delete(DocumentReference ref) {
        writes.add(() -> firestore.remove(ref));
        return this;
    }

    public Task<Void> commit() {
        if (firestore.failure != null) return Tasks.forException(firestore.failure);
        if (writes.size() > 500) {
            return Tasks.forException(new IllegalArgumentException("maximum 500 writes allowed per request"));
        }
        synchronized (firestore) {
            for (Runnable write : writes) write.run();
        }
        return Tasks.forResult(null);
    }
}
