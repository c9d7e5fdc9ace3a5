// Stand-in for the Firebase Realtime Database client (not served here): a location, optionally
// ordered by a child and started at a number; see FirebaseDatabase.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    final List<String> orderBy;   // child path to order by, or null for key order
    final Double start;           // startAt value, or null

    Query(FirebaseDatabase database, List<String> path, List<String> orderBy, Double start) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
    }

    boolean isFiltered() {
        return orderBy != null || start != null;
    }

    public Query orderByChild(String childPath) {
        return new Query(database, path, Values.parsePath(childPath), start);
    }

    /** Children whose ordering value sorts at or after {@code value} (numbers >= value, then strings, then maps). */
    public Query startAt(double value) {
        return new Query(database, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueListener(this, listener, false);
        return listener;
    }

    /** Stops the listener: it hears of no later change. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }
}
