// Stand-in for the Firebase Realtime Database client (not served here): the listener for the
// whole value at a location or query; see FirebaseDatabase.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
