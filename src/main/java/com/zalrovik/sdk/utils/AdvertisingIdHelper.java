/*
 * Fetches the advertising ID and the limit-ad-tracking flag on a background thread with AsyncTask
 * and passes them, or an error, to the listener on the main thread.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdHelper {

    public interface AdvertisingIdListener {
        void onAdvertisingIdReceived(String advertisingId, boolean isLimitAdTrackingEnabled);
        void onError(String error);
    }

    public static void getAdvertisingId(Context context, AdvertisingIdListener listener) {
        // getAdvertisingIdInfo blocks, so it runs in doInBackground; onPostExecute then delivers
        // the result on the UI thread.
        new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
            @Override
            protected AdvertisingIdClient.Info doInBackground(Void... voids) {
                try {
                    return AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception becomes null, which onPostExecute turns into onError with a
                    // fixed message, losing the original cause.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AdvertisingIdClient.Info advertisingIdInfo) {
                if (advertisingIdInfo != null) {
                    // The listener is called without a null check, so callers must pass one.
                    listener.onAdvertisingIdReceived(advertisingIdInfo.getId(),
                            advertisingIdInfo.isLimitAdTrackingEnabled());
                } else {
                    listener.onError("Failed to get advertising ID");
                }
            }
        }.execute();
    }
}
