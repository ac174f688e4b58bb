// Stand-in for Cloud Firestore: a small in-memory document store of top-level collections. Reads
// and writes are done at once and answer with completed play-services Tasks, whose listeners run on
// the main thread. Stored integers come back as Long and lists as ArrayList, as from Firestore.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** collection -> document id -> fields; ids sorted, the order in which queries return them */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();

    /** Not part of Firestore: a test sets it to make reads and batch commits fail with it, as without a connection. */
    public Exception failure;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    private TreeMap<String, Map<String, Object>> documents(String collection) {
        return collections.computeIfAbsent(collection, c -> new TreeMap<>());
    }

    /** A copy of the document's fields, or null when it does not exist. */
    synchronized Map<String, Object> read(DocumentReference ref) {
        return copy(documents(ref.collection).get(ref.id));
    }

    /** Copies of every document of the collection, by id. */
    synchronized Map<String, Map<String, Object>> readAll(String collection) {
        Map<String, Map<String, Object>> all = new TreeMap<>();
        documents(collection).forEach((id, fields) -> all.put(id, copy(fields)));
        return all;
    }

    /** set(): without merge the document is replaced; FieldValues apply to the field they replace. */
    synchronized void write(DocumentReference ref, Map<String, ?> data, boolean merge) {
        Map<String, Object> old = documents(ref.collection).get(ref.id);
        Map<String, Object> doc = merge && old != null ? copy(old) : new HashMap<>();
        apply(doc, data, merge);
        documents(ref.collection).put(ref.id, doc);
    }

    synchronized void remove(DocumentReference ref) {
        documents(ref.collection).remove(ref.id);
    }

    private static void apply(Map<String, Object> doc, Map<String, ?> data, boolean merge) {
        for (Map.Entry<String, ?> e : data.entrySet()) {
            Object value = e.getValue();
            Object previous = doc.get(e.getKey());
            if (value instanceof FieldValue) {
                doc.put(e.getKey(), ((FieldValue) value).apply(previous));
            } else if (merge && value instanceof Map && previous instanceof Map) {
                apply((Map<String, Object>) previous, (Map<String, ?>) value, true);
            } else {
                doc.put(e.getKey(), normalize(value));
            }
        }
    }

    private static Map<String, Object> copy(Map<String, Object> fields) {
        return fields == null ? null : (Map<String, Object>) normalize(fields);
    }

    /** Stored form of a value: whole numbers as Long, decimals as Double, fresh lists and maps. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(normalize(o));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<String, ?>) value).forEach((k, v) -> map.put(k, normalize(v)));
            return map;
        }
        // Any other value is stored as is, while Firestore maps plain objects to fields and
        // rejects unsupported types.
        return value;
    }

    /** Firestore's order of types: null, booleans, numbers, strings, then the rest. */
    static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    static int compare(Object a, Object b) {
        if (rank(a) != rank(b)) return Integer.compare(rank(a), rank(b));
        if (a instanceof Number) {
            // Double.compare places NaN above every number, whereas Firestore sorts NaN before all
            // numbers.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        // Values of rank 4 are not ordered: equal ones give 0 and any other pair 1, so they keep
        // no consistent order, unlike Firestore's fixed order of timestamps, bytes, references,
        // geopoints, arrays and maps.
        return Objects.equals(a, b) ? 0 : 1;
    }
}
