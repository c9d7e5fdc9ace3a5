// Stand-in for the Firebase Realtime Database client (not served here): the error handed to
// onCancelled. The in-memory stand-in never cancels a listener, so nothing creates one.
package com.google.firebase.database;

public class DatabaseError {
}
