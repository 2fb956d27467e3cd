// Stand-in for Firebase Realtime Database's DatabaseError: a failed read, carrying a message.
// The in-memory stand-in database has no failure that would produce one.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
