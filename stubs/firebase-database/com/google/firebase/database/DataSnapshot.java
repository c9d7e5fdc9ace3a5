// Stand-in for the Firebase Realtime Database client (not served here): an unchanging copy of the
// value at a location when an event was raised; see FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Object value; // internal form: null, leaf, or map (never changed once stored)

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** String, Long, Double, Boolean, a Map (HashMap copy) or null. */
    public Object getValue() {
        return Values.toJava(value);
    }

    /**
     * The value as {@code type}: String, Long/Integer/Double/Boolean (or primitives), Map, or a
     * bean with a no-argument constructor filled from the child map through its setters (unknown
     * children ignored).
     */
    public <T> T getValue(Class<T> type) {
        return Values.convert(value, type);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(Values.nodeAt(value, Values.parsePath(path)));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in order (by key, or by the query's ordering for a query's snapshot). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }
}
