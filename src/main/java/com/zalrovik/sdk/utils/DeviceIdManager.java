/*
 * Produces one persistent device identifier, trying the Google Advertising ID first, then the
 * Android ID, then a random UUID, and stores the result with its source in SharedPreferences so
 * later requests return it without fetching again. getDeviceId answers from that cache or starts
 * one AsyncTask whose onPostExecute picks the id, caches it and calls every queued callback, while
 * getDeviceIdSync runs the same chain on the calling thread. The singleton holds the application
 * context, the in-flight flag and the callback queue used by the async path. clearCachedDeviceId
 * makes the next request fetch anew, and getAdvertisingId is a separate lookup with no caching.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备ID管理器
 * 功能：
 * 1. 优先获取Google Advertising ID
 * 2. 如果获取失败，回退到Android ID
 * 3. 提供统一的获取接口
 */
public class DeviceIdManager {
    private static final String TAG = "DeviceIdManager";
    /**
     * Source labels are stored next to the id under KEY_ID_SOURCE and handed to callbacks, so
     * callers can tell which fallback produced the id.
     */
    private static final String SOURCE_GOOGLE_AD_ID = "google_ad_id";
    private static final String SOURCE_ANDROID_ID = "android_id";
    private static final String SOURCE_RANDOM_UUID = "random_uuid";
    private static final String PREF_NAME = "device_id_prefs";
    private static final String KEY_DEVICE_ID = "cached_device_id";
    private static final String KEY_ID_SOURCE = "device_id_source";
    /**
     * Advertising ids equal to this constant are rejected by isValidGoogleAdId just like empty
     * ones, which sends the flow on to the Android ID.
     */
    private static final String INVALID_GOOGLE_AD_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile DeviceIdManager instance;
    private Context context;
    /**
     * True from the start of an async fetch until its onPostExecute runs; while it is set, new
     * async requests only join waitingCallbacks.
     */
    private boolean isFetchingGoogleAdId = false;
    private final List<DeviceIdCallback> waitingCallbacks = new ArrayList<>();

    /**
     * Keeps the application context so the singleton does not hold on to an Activity passed in by
     * the first caller.
     */
    private DeviceIdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static DeviceIdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceIdManager.class) {
                if (instance == null) {
                    instance = new DeviceIdManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 设备ID回调接口
     */
    public interface DeviceIdCallback {
        /**
         * source is one of the SOURCE_ constants, or an empty string if a cached id has no stored
         * source.
         */
        void onDeviceIdReceived(String deviceId, String source);
    }

    /**
     * 异步获取设备ID
     * 优先获取Google Advertising ID，失败则获取Android ID
     */
    public void getDeviceId(DeviceIdCallback callback) {
        // 首先检查缓存
        String cachedId = getCachedDeviceId();
        // A cache hit calls the callback synchronously on the caller's thread before returning; a
        // miss delivers the result later through onPostExecute.
        if (!TextUtils.isEmpty(cachedId)) {
            Log.d(TAG, "使用缓存的设备ID: " + cachedId);
            if (callback != null) {
                callback.onDeviceIdReceived(cachedId, getIdSource());
            }
            return;
        }

        // 优先获取Google Advertising ID
        getGoogleAdvertisingIdFirst(callback);
    }

    /**
     * 优先获取Google Advertising ID，失败则回退到Android ID
     */
    private void getGoogleAdvertisingIdFirst(DeviceIdCallback callback) {
        // Every caller waits for the running fetch's result, a second call included. The flag and
        // the waiting list are plain fields, used on the calling thread here and in onPostExecute.
        waitingCallbacks.add(callback);
        if (isFetchingGoogleAdId) {
            Log.d(TAG, "Google Advertising ID正在获取中，等待结果");
            return;
        }

        isFetchingGoogleAdId = true;

        // doInBackground only reports what the Advertising ID client returned; all fallback,
        // caching and callback work happens in onPostExecute on the main thread.
        new AsyncTask<Void, Void, AdvertisingIdResult>() {
            @Override
            protected AdvertisingIdResult doInBackground(Void... voids) {
                try {
                    Log.d(TAG, "开始优先获取Google Advertising ID");
                    AdvertisingIdClient.Info adInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (adInfo != null) {
                        String googleAdId = adInfo.getId();
                        Log.d(TAG, "Google Advertising ID获取结果: " + googleAdId + ", 限制广告跟踪: " + adInfo.isLimitAdTrackingEnabled());

                        if (isValidGoogleAdId(googleAdId)) {
                            return new AdvertisingIdResult(googleAdId, SOURCE_GOOGLE_AD_ID, null);
                        } else {
                            return new AdvertisingIdResult(null, null, "Google Advertising ID无效: " + googleAdId);
                        }
                    } else {
                        return new AdvertisingIdResult(null, null, "Google Advertising ID获取结果为null");
                    }
                } catch (Exception e) {
                    // Any exception from the client becomes an error result, so onPostExecute
                    // always receives a non-null result.
                    Log.e(TAG, "获取Google Advertising ID失败: " + e.getMessage());
                    return new AdvertisingIdResult(null, null, "获取失败: " + e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(AdvertisingIdResult result) {
                // Reset before caching and notifying; because the id is cached before the loop, a
                // callback that calls getDeviceId again is answered from the cache instead of
                // joining waitingCallbacks mid-iteration.
                isFetchingGoogleAdId = false;

                String deviceId;
                String source;

                if (result.deviceId != null) {
                    // Google Advertising ID获取成功
                    deviceId = result.deviceId;
                    source = result.source;
                    Log.d(TAG, "Google Advertising ID获取成功: " + deviceId);
                } else {
                    // Google Advertising ID获取失败，回退到Android ID
                    Log.w(TAG, "Google Advertising ID获取失败，回退到Android ID: " + result.errorMessage);
                    deviceId = getAndroidId();
                    source = SOURCE_ANDROID_ID;

                    // getAndroidId returns null when the value is missing, empty or equal to its
                    // filtered constant, and only then is a random UUID generated.
                    if (isValidDeviceId(deviceId)) {
                        Log.d(TAG, "Android ID获取成功: " + deviceId);
                    } else {
                        // Android ID也获取失败，生成随机UUID
                        Log.w(TAG, "Android ID获取失败，生成随机UUID");
                        deviceId = generateRandomUUID();
                        source = SOURCE_RANDOM_UUID;
                    }
                }

                // 缓存结果
                cacheDeviceId(deviceId, source);
                Log.d(TAG, "最终设备ID: " + deviceId + ", 来源: " + source);

                // Callbacks are notified in the order they were queued; null entries queued by
                // callers without a callback are skipped.
                for (DeviceIdCallback waiting : waitingCallbacks) {
                    if (waiting != null) {
                        waiting.onDeviceIdReceived(deviceId, source);
                    }
                }
                // Emptied after delivery so the next fetch starts with only its own callers.
                waitingCallbacks.clear();
            }
        }.execute();
    }

    /**
     * 获取设备ID（同步版本，不推荐在主线程使用）
     * 优先获取Google Advertising ID
     */
    public String getDeviceIdSync() {
        // 先检查缓存
        String cachedId = getCachedDeviceId();
        if (!TextUtils.isEmpty(cachedId)) {
            Log.d(TAG, "使用缓存的设备ID: " + cachedId);
            // Uses the same cache as the async path, but the stored source is not returned here;
            // getDeviceIdSource reads it.
            return cachedId;
        }

        // 优先获取Google Advertising ID
        String googleAdId = getGoogleAdvertisingIdSync();
        String deviceId;
        String source;

        // getGoogleAdvertisingIdSync returns null for any invalid or failed lookup, so this check
        // alone decides between the ad id and the fallback chain.
        if (isValidGoogleAdId(googleAdId)) {
            deviceId = googleAdId;
            source = SOURCE_GOOGLE_AD_ID;
            Log.d(TAG, "同步获取Google Advertising ID成功: " + deviceId);
        } else {
            // 回退到Android ID
            Log.w(TAG, "同步获取Google Advertising ID失败，回退到Android ID");
            deviceId = getAndroidId();
            source = SOURCE_ANDROID_ID;

            if (!isValidDeviceId(deviceId)) {
                deviceId = generateRandomUUID();
                source = SOURCE_RANDOM_UUID;
            }
        }

        // 缓存结果
        cacheDeviceId(deviceId, source);
        return deviceId;
    }

    /**
     * 获取Google Advertising ID（同步版本）
     */
    private String getGoogleAdvertisingIdSync() {
        try {
            AdvertisingIdClient.Info adInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                String googleAdId = adInfo.getId();
                if (isValidGoogleAdId(googleAdId)) {
                    return googleAdId;
                }
            }
        } catch (Exception e) {
            // Any exception is logged and turned into null, the same result as an invalid id.
            Log.e(TAG, "同步获取Google Advertising ID失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * 获取Android ID
     */
    private String getAndroidId() {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An empty id or one equal to this constant is treated as unavailable and yields null,
            // so callers move on to a random UUID.
            if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                return androidId;
            }
        } catch (Exception e) {
            Log.e(TAG, "获取Android ID失败", e);
        }
        return null;
    }

    /**
     * 生成随机UUID
     */
    private String generateRandomUUID() {
        try {
            return java.util.UUID.randomUUID().toString();
        } catch (Exception e) {
            Log.e(TAG, "生成随机UUID失败", e);
            // 使用时间戳作为最后的备用方案
            return String.valueOf(System.currentTimeMillis()) + "_" + String.valueOf((long)(Math.random() * 1000000));
        }
    }

    /**
     * 验证Google Advertising ID是否有效
     */
    private boolean isValidGoogleAdId(String googleAdId) {
        // Null and empty strings both fail TextUtils.isEmpty.
        return !TextUtils.isEmpty(googleAdId) && !INVALID_GOOGLE_AD_ID.equals(googleAdId);
    }

    /**
     * 验证设备ID是否有效
     */
    private boolean isValidDeviceId(String deviceId) {
        return !TextUtils.isEmpty(deviceId);
    }

    /**
     * 获取缓存的设备ID
     */
    private String getCachedDeviceId() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Defaulting to an empty string lets callers test a miss with TextUtils.isEmpty; read
            // errors also map to an empty string and are handled as a miss.
            return prefs.getString(KEY_DEVICE_ID, "");
        } catch (Exception e) {
            Log.e(TAG, "读取缓存设备ID失败", e);
            return "";
        }
    }

    /**
     * 缓存设备ID
     */
    private void cacheDeviceId(String deviceId, String source) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after this sees the new id.
            prefs.edit()
                    .putString(KEY_DEVICE_ID, deviceId)
                    .putString(KEY_ID_SOURCE, source)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "缓存设备ID失败", e);
        }
    }

    /**
     * 获取ID来源
     */
    private String getIdSource() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_ID_SOURCE, "");
        } catch (Exception e) {
            Log.e(TAG, "读取ID来源失败", e);
            return "";
        }
    }

    /**
     * 清除缓存的设备ID
     */
    public void clearCachedDeviceId() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // After clearing, the next getDeviceId or getDeviceIdSync fetches again; when that
            // result is a random UUID it differs from the old one.
            prefs.edit()
                    .remove(KEY_DEVICE_ID)
                    .remove(KEY_ID_SOURCE)
                    .apply();
            Log.d(TAG, "已清除缓存的设备ID");
        } catch (Exception e) {
            Log.e(TAG, "清除缓存设备ID失败", e);
        }
    }

    /**
     * 获取设备ID来源信息
     */
    public String getDeviceIdSource() {
        // Returns an empty string when nothing is cached or no source was stored.
        return getIdSource();
    }

    /**
     * Advertising ID监听器接口
     */
    public interface AdvertisingIdListener {
        void onAdvertisingIdReceived(String advertisingId, boolean isLimitAdTrackingEnabled);
        void onError(String error);
    }

    /**
     * 获取Google Advertising ID
     */
    public static void getAdvertisingId(Context context, AdvertisingIdListener listener) {
        // Independent of the singleton: no cache, no validation and no fallback; the id is passed
        // on exactly as the client returned it, and the listener, which must be non-null, is
        // called on the main thread.
        new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
            @Override
            protected AdvertisingIdClient.Info doInBackground(Void... params) {
                try {
                    return AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
                // Any exception in doInBackground arrives here as null and becomes onError with a
                // fixed message.
                if (adInfo != null) {
                    listener.onAdvertisingIdReceived(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } else {
                    listener.onError("Failed to get advertising ID");
                }
            }
        }.execute();
    }

    /**
     * Advertising ID结果内部类
     */
    private static class AdvertisingIdResult {
        /**
         * A result holds either deviceId and source with a null errorMessage, or a null deviceId
         * with errorMessage set; onPostExecute branches on deviceId alone.
         */
        String deviceId;
        String source;
        String errorMessage;

        AdvertisingIdResult(String deviceId, String source, String errorMessage) {
            this.deviceId = deviceId;
            this.source = source;
            this.errorMessage = errorMessage;
        }
    }
}
