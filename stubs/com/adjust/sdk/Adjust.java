/*
 * Stand-in for the Adjust SDK (an ad attribution service, not rebuilt here). It keeps the
 * config, events and third-party sharing options it is given in memory and logs them; the
 * attribution is read once with empty fields and there is no Adjust device id.
 */
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    private static final String TAG = "Adjust";

    public static AdjustConfig config;
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static final List<AdjustThirdPartySharing> thirdPartySharings = new CopyOnWriteArrayList<>();

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "initSdk appToken=" + adjustConfig.getAppToken() + " environment=" + adjustConfig.getEnvironment());
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
        Log.i(TAG, "trackEvent " + event);
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        thirdPartySharings.add(sharing);
        Log.i(TAG, "trackThirdPartySharing " + sharing);
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        // Every field is always empty here; the real Adjust SDK delivers the attribution that
        // Adjust's servers assigned.
        new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionRead(new AdjustAttribution()));
    }

    public static void getAdid(OnAdidReadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdidRead(null));
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }
}
