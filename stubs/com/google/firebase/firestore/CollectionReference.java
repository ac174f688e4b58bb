// Stand-in for Firestore's CollectionReference: a query over the whole collection (see FirebaseFirestore).
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, collection, id);
    }
}
