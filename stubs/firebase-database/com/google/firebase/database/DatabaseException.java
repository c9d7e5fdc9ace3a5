// Stand-in for the Firebase Realtime Database client (not served here): thrown for values that
// cannot be stored and values that cannot be converted.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
