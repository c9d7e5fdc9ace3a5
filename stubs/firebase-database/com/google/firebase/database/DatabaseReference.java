// Stand-in for the Firebase Realtime Database client (not served here): a location in the
// in-memory tree; see FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> full = new ArrayList<String>(path);
        full.addAll(Values.parsePath(pathString));
        return new DatabaseReference(database, full);
    }

    /** A child with a new unique key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(database.nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Replaces the value here: a Map (nested maps allowed), String, number or boolean; null (or an
     * empty map) deletes it. Written at once; listeners hear of it on the main looper.
     */
    public void setValue(Object value) {
        database.write(path, Values.normalize(value));
    }
}
