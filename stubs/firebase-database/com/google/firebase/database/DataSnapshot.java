// Stand-in for the Firebase Realtime Database client (not served here): an unchanging copy of the
// value at a location when an event was raised; see FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value; // internal form: null, leaf, or map (never changed once stored)

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    /** String, Long, Double, Boolean, a Map (HashMap copy) or null. */
    public Object getValue() {
        return Values.toJava(value);
    }

    /**
     * The value as {@code type}: String, Long/Integer/Double/Float/Boolean (or primitives), Map,
     * List, or a bean with a no-argument constructor filled from the child map through its
     * setters or fields (unknown children ignored).
     */
    public <T> T getValue(Class<T> type) {
        return Values.convert(value, type);
    }

    public DataSnapshot child(String path) {
        List<String> segments = Values.parsePath(path);
        return new DataSnapshot(ref.child(path), Values.nodeAt(value, segments));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in order (by key, or by the query's ordering for a query's snapshot). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
