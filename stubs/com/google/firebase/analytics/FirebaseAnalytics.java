/*
 * Stand-in for Firebase Analytics (a Google service, not rebuilt here). It logs and keeps the
 * logged events in memory.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public final List<String> eventNames = new CopyOnWriteArrayList<>();
    public final List<Bundle> eventParams = new CopyOnWriteArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params);
        Log.i(TAG, "logEvent " + name + " " + params);
    }
}
