// Stand-in for Firestore's Query over the in-memory store (see FirebaseFirestore). Filters keep only
// documents that hold the field with a value of the operand's type; orderBy leaves out documents
// without the field and sorts the rest, ties in document id order.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class Query {

    final FirebaseFirestore firestore;
    final String collection;
    private final List<Predicate<Map<String, Object>>> filters;
    private final List<String> order;

    Query(FirebaseFirestore firestore, String collection) {
        this(firestore, collection, new ArrayList<>(), new ArrayList<>());
    }

    private Query(FirebaseFirestore firestore, String collection,
                  List<Predicate<Map<String, Object>>> filters, List<String> order) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.order = order;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, c -> c == 0);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, value, c -> c < 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, value, c -> c >= 0);
    }

    public Query orderBy(String field) {
        Query query = with(doc -> doc.containsKey(field));
        query.order.add(field);
        return query;
    }

    public Task<QuerySnapshot> get() {
        if (firestore.failure != null) return Tasks.forException(firestore.failure);
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        firestore.readAll(collection).forEach((id, fields) -> {
            for (Predicate<Map<String, Object>> filter : filters) {
                if (!filter.test(fields)) return;
            }
            documents.add(new QueryDocumentSnapshot(new DocumentReference(firestore, collection, id), fields));
        });
        Comparator<DocumentSnapshot> byFields = (a, b) -> 0;
        for (String field : order) {
            byFields = byFields.thenComparing((a, b) -> FirebaseFirestore.compare(a.get(field), b.get(field)));
        }
        documents.sort(byFields);
        return Tasks.forResult(new QuerySnapshot(documents));
    }

    private Query where(String field, Object value, IntPredicate test) {
        Object operand = FirebaseFirestore.normalize(value);
        // The field is matched by its exact name, while Firestore reads dots as a path into nested
        // maps; a null operand is accepted for every operator, while Firestore allows null only in
        // equality filters and throws otherwise.
        return with(doc -> doc.containsKey(field)
                && FirebaseFirestore.rank(doc.get(field)) == FirebaseFirestore.rank(operand)
                && test.test(FirebaseFirestore.compare(doc.get(field), operand)));
    }

    private Query with(Predicate<Map<String, Object>> filter) {
        List<Predicate<Map<String, Object>>> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(firestore, collection, more, new ArrayList<>(order));
    }
}
