// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory
// stand-in database, where children are found and values written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /**
     * The location at path below this one; path may hold several segments split by '/'. As in
     * Firebase, a path holding '.', '#', '$', '[' or ']' is refused.
     */
    public DatabaseReference child(String path) {
        if (path.matches(".*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid Firebase Database path: " + path);
        }
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(database, childPath);
    }

    /**
     * Writes at once to the in-memory data (null removes the location); listeners hear of it on
     * the main thread. The returned Task is already complete.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    /** Stand-in only: the data here as it is now, read synchronously (for the functions stand-in). */
    public DataSnapshot readNow() {
        return snapshotNow();
    }
}
