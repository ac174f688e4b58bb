// Stand-in for Firestore's FieldValue: a change worked out against the field's stored value when
// the write is done (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FieldValue {

    abstract Object apply(Object previous);

    /** Adds to a stored number; a missing or non-numeric field becomes the operand. */
    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override
            Object apply(Object previous) {
                if (previous instanceof Double) return (Double) previous + l;
                return previous instanceof Long ? (Long) previous + l : l;
            }
        };
    }

    /** Removes every occurrence of the elements from the stored array. */
    public static FieldValue arrayRemove(Object... elements) {
        List<?> removed = (List<?>) FirebaseFirestore.normalize(Arrays.asList(elements));
        return new FieldValue() {
            @Override
            Object apply(Object previous) {
                List<Object> list = previous instanceof List ? (List<Object>) previous : new ArrayList<>();
                list.removeAll(removed);
                return list;
            }
        };
    }
}
