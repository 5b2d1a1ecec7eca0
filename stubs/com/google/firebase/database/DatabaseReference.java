/* Stand-in for Firebase Realtime Database: a path in the in-memory database. */
package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference push() {
        // Random UUID keys here don't sort by creation time, unlike Firebase's push keys, which
        // do.
        return child(UUID.randomUUID().toString());
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        database.values.put(path, value);
        Log.i("FirebaseDatabase", "setValue " + path + " = " + value);
        return Task.forResult(null);
    }
}
