/*
 * Connects to the install referrer service through InstallReferrerClient, reads the referrer
 * string once setup succeeds, and reports the result through the stored ReferrerCallback as
 * success, failure or unavailable. fetchInstallReferrer stores the callback, resets the shared
 * retry counter and opens a connection. The setup listener routes each response code to a handler,
 * and the retryable cases call startConnection again while retryCount stays under MAX_RETRY_COUNT.
 * Handlers that end a fetch call releaseClient, which ends the connection and nulls the client, so
 * the next fetch builds a fresh one.
 */
package com.zalrovik.sdk.referrer;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * 安装推荐来源（Install Referrer）工具类
 */
public class InstallReferrerUtil {
    private static final String TAG = "InstallReferrerUtil";
    private final Context context;
    /**
     * Null before the first fetch and again after releaseClient; fetchInstallReferrer builds a new
     * one whenever it is null.
     */
    private InstallReferrerClient referrerClient;
    /**
     * Replaced on each fetch and cleared by cleanup; every handler checks it for null, so events
     * arriving after cleanup are only logged.
     */
    private ReferrerCallback callback;
    /**
     * Shared by the service-unavailable path and both disconnect paths, so retries of different
     * kinds count against one budget per fetch.
     */
    private int retryCount = 0;
    private static final int MAX_RETRY_COUNT = 3; // 最大重试次数
    
    public interface ReferrerCallback {
        void onReferrerSuccess(String referrer);
        void onReferrerFailed(String error);
        void onReferrerUnavailable(String reason);
    }
    
    public InstallReferrerUtil(Context context) {
        // The client is built from the application context rather than the caller's, which may be
        // an Activity.
        this.context = context.getApplicationContext();
    }
    
    /**
     * 获取安装推荐来源
     * 
     * @param callback 回调接口
     */
    public void fetchInstallReferrer(ReferrerCallback callback) {
        this.callback = callback;
        // Reset so each new fetch gets the full retry budget, even if an earlier fetch used it up.
        retryCount = 0;
        
        // 避免重复创建client
        if (referrerClient == null) {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
        }
        
        startConnection();
    }
    
    private void startConnection() {
        // The listener's disconnect path increments before calling here: from retryCount 0 it
        // reconnects at 1 and 2, and at 3 this guard reports failure, so no fourth connection is
        // opened.
        if (retryCount >= MAX_RETRY_COUNT) {
            handleFailure("Max retry count reached: " + MAX_RETRY_COUNT);
            return;
        }
        
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // 按响应码分别处理
                switch (responseCode) {
                    // Only OK goes on to read the referrer; FEATURE_NOT_SUPPORTED and
                    // DEVELOPER_ERROR end the fetch at once, while SERVICE_UNAVAILABLE and
                    // SERVICE_DISCONNECTED are retried.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        handleSuccess();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        handleFeatureNotSupported();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        handleDeveloperError();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        handleServiceUnavailable();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                        handleServiceDisconnected();
                        break;
                    default:
                        handleFailure("Unknown response code: " + responseCode);
                        break;
                }
            }
            
            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Fires when an established connection drops, separately from the setup response
                // codes; it retries only while a callback is still registered, so after cleanup it
                // goes straight to handleFailure.
                Log.w(TAG, "Install Referrer service disconnected");
                
                // 实现重试机制
                if (callback != null && retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    Log.d(TAG, "Retrying connection, attempt: " + retryCount);
                    startConnection();
                } else {
                    handleFailure("Service disconnected after max retries");
                }
            }
        });
    }
    
    private void handleSuccess() {
        try {
            // Throws if the connection can no longer serve the request; the catch turns that into
            // onReferrerFailed.
            ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
            
            String referrer = referrerDetails.getInstallReferrer();
            long referrerClickTimestamp = referrerDetails.getReferrerClickTimestampSeconds();
            long installBeginTimestamp = referrerDetails.getInstallBeginTimestampSeconds();
            
            Log.d(TAG, "Referrer: " + referrer);
            Log.d(TAG, "Click Timestamp: " + referrerClickTimestamp);
            Log.d(TAG, "Install Timestamp: " + installBeginTimestamp);
            
            // 验证referrer是否有效
            if (referrer != null && !referrer.isEmpty()) {
                sendToAnalytics(referrer);
                
                if (callback != null) {
                    callback.onReferrerSuccess(referrer);
                }
            } else {
                if (callback != null) {
                    callback.onReferrerUnavailable("Referrer is empty or null");
                }
            }
            
        } catch (Exception e) {
            // Exceptions thrown by the callback itself are also caught here and reported through
            // onReferrerFailed.
            handleFailure("Error retrieving referrer: " + e.getMessage());
        } finally {
            // Runs on every path, even after handleFailure has already released; releaseClient
            // checks for null, so the second call does nothing.
            releaseClient();
        }
    }
    
    private void handleServiceUnavailable() {
        Log.e(TAG, "Install Referrer service unavailable");
        
        // 针对服务不可用的情况进行重试
        retryCount++;
        // Increments before the check: from 0, counts 1 and 2 reconnect and 3 ends the fetch,
        // giving three setup attempts in all.
        if (retryCount < MAX_RETRY_COUNT) {
            Log.d(TAG, "Retrying connection, attempt: " + retryCount);
            startConnection();
        } else {
            // Running out of retries here is reported through onReferrerUnavailable, while the
            // disconnect path below reports onReferrerFailed.
            if (callback != null) {
                callback.onReferrerUnavailable("Service unavailable after " + MAX_RETRY_COUNT + " retries");
            }
        }
    }
    
    private void handleFeatureNotSupported() {
        Log.e(TAG, "Install Referrer feature not supported on this device");
        if (callback != null) {
            callback.onReferrerUnavailable("Feature not supported (e.g., non-Play Store install)");
        }
        releaseClient();
    }
    
    private void handleServiceDisconnected() {
        Log.w(TAG, "Install Referrer service disconnected during setup");
        
        // 实现重试机制
        retryCount++;
        // Same counting as the unavailable path: reconnects at 1 and 2 and gives up at 3.
        if (retryCount < MAX_RETRY_COUNT) {
            Log.d(TAG, "Retrying connection, attempt: " + retryCount);
            startConnection();
        } else {
            if (callback != null) {
                callback.onReferrerFailed("Service disconnected after max retries");
            }
        }
    }
    
    private void handleDeveloperError() {
        Log.e(TAG, "Developer error in Install Referrer setup");
        if (callback != null) {
            callback.onReferrerFailed("Developer error, check implementation");
        }
        releaseClient();
    }
    
    /**
     * Shared ending for errors: logs, reports through onReferrerFailed when a callback is set, and
     * ends the connection.
     */
    private void handleFailure(String error) {
        Log.e(TAG, error);
        if (callback != null) {
            callback.onReferrerFailed(error);
        }
        releaseClient();
    }
    
    private void sendToAnalytics(String referrer) {
        // 目前仅记录日志；只有在获取到有效的referrer数据时才会调用此方法
        Log.d(TAG, "Sending referrer to analytics: " + referrer);
    }
    
    private void releaseClient() {
        // The null check lets repeated calls return without effect, and nulling the field makes
        // the next fetch build a new client.
        if (referrerClient != null) {
            referrerClient.endConnection();
            referrerClient = null;
        }
    }
    
    public void cleanup() {
        // With the callback cleared, any listener event still pending is only logged and reaches
        // no one.
        releaseClient();
        callback = null;
    }
}
