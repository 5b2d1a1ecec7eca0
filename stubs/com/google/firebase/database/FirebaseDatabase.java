/*
 * Stand-in for Firebase Realtime Database (a Google service, not rebuilt here). The whole
 * database is one in-memory map from path to value.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public final Map<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Firebase, which throws DatabaseException for paths containing '.', '#', '$', '[' or
     * ']', this stub accepts any path.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
