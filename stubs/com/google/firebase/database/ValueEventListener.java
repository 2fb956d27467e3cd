// Stand-in for Firebase Realtime Database's ValueEventListener: receives the data at a query
// (on the main thread) from the in-memory stand-in database.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
