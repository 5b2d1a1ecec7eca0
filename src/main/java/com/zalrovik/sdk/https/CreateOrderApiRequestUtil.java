/*
 * Sends an order-creation POST with OkHttp and gives the caller the response as a JSON string, or
 * null on failure. executeRequest checks its arguments and starts the primary attempt through
 * executePostRequest. A failed primary attempt (network error, non-2xx status or unreadable body)
 * sends the same body once more, to the backup URL, through retryWithBackupUrl. handleResponse
 * turns a readable body into the callback result, and logFailure logs and reports each failure.
 * The URL from buildFullUrl appears only in logs and reports; the request itself goes to the bare
 * URL.
 */
package com.zalrovik.sdk.https;

import android.content.Context;

import com.zalrovik.sdk.SDKTrackEvent;
import com.zalrovik.sdk.constant.Constant;
import com.zalrovik.sdk.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderApiRequestUtil {

    private static final String LOG_PREFIX = "CreateOrder";

    /**
     * Runs on OkHttp's background callback thread, except when the argument check fails; then it
     * runs on the caller's thread.
     */
    public interface CreateOrderCallback {
        void onCreateOrderResult(String result);
    }

    /**
     * A null or empty backupUrl is accepted here. It is checked only after the primary attempt
     * fails, and then the result is null.
     */
    public static void executeRequest(Context context, String primaryUrl, String backupUrl, OkHttpClient client, RequestBody requestBody, CreateOrderCallback callback) {
        if (context == null || client == null || callback == null || primaryUrl == null || primaryUrl.isEmpty()) {
            LogUtils.logError(LOG_PREFIX + " Invalid parameters: context, client, callback, or primaryUrl is null/empty");
            if (callback != null) {
                callback.onCreateOrderResult(null);
            }
            return;
        }

        // buildFullUrl writes the body into a buffer, and the body is written again when sent and
        // again for a backup. So requestBody must be one that can be written more than once.
        String fullUrl = buildFullUrl(primaryUrl, requestBody);
        LogUtils.logInfo(LOG_PREFIX + " Primary URL: " + fullUrl);
        executePostRequest(context, primaryUrl, fullUrl, requestBody, client, callback, true, backupUrl);
    }

    /**
     * isPrimary decides what a failure does: true retries on backupUrl, false ends with null. The
     * backup call passes false and a null backupUrl, so there is never a second retry.
     */
    private static void executePostRequest(Context context, String url, String fullUrl, RequestBody requestBody, OkHttpClient client, CreateOrderCallback callback, boolean isPrimary, String backupUrl) {
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status counts as a failure without the body being read.
                if (!response.isSuccessful()) {
                    logFailure(context, fullUrl, new IOException("HTTP error: " + response.code()), LOG_PREFIX);
                    if (isPrimary) {
                        retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                    } else {
                        callback.onCreateOrderResult(null);
                    }
                    return;
                }
                // A body that breaks off while read is handled like a network failure.
                try {
                    handleResponse(context, fullUrl, response, callback);
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(context, fullUrl, e, LOG_PREFIX);
                if (isPrimary) {
                    retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                } else {
                    callback.onCreateOrderResult(null);
                }
            }
        });
    }

    private static void retryWithBackupUrl(Context context, String backupUrl, RequestBody requestBody, OkHttpClient client, CreateOrderCallback callback) {
        if (backupUrl == null || backupUrl.isEmpty()) {
            LogUtils.logError(LOG_PREFIX + " Backup URL is null or empty");
            callback.onCreateOrderResult(null);
            return;
        }

        String fullUrl = buildFullUrl(backupUrl, requestBody);
        LogUtils.logInfo(LOG_PREFIX + " Backup URL: " + fullUrl);
        executePostRequest(context, backupUrl, fullUrl, requestBody, client, callback, false, null);
    }

    /**
     * The try-with-resources closes the body on every path. Passing the text through JSONObject
     * re-serialises it, so a body that is not a JSON object (such as an array or an HTML error
     * page) gives null. An IOException from body.string() goes to the caller's catch, which treats
     * it as a network failure.
     */
    private static void handleResponse(Context context, String fullUrl, Response response, CreateOrderCallback callback) throws IOException {
        try (ResponseBody body = response.body()) {
            if (body == null) {
                logFailure(context, fullUrl, new IOException("Response body is null"), LOG_PREFIX);
                callback.onCreateOrderResult(null);
                return;
            }
            String result = body.string();
            try {
                JSONObject jsonResult = new JSONObject(result);
                callback.onCreateOrderResult(jsonResult.toString());
            } catch (JSONException e) {
                logFailure(context, fullUrl, e, LOG_PREFIX);
                callback.onCreateOrderResult(null);
            }
        }
    }

    /**
     * The same message goes to the local log and to the CREATEORDERFAIL report.
     */
    private static void logFailure(Context context, String fullUrl, Exception e, String prefix) {
        String message = String.format("%s \n Full URL: %s\nException: %s\nStackTrace: %s",
                prefix, fullUrl, e.toString(), getStackTrace(e));
        LogUtils.logError(message);
        SDKTrackEvent.reportLog(context, message, Constant.CREATEORDERFAIL);
    }

    private static String getStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
            return sw.toString();
        }
    }

    /**
     * Used for logging only. Example: the form body a=1&b=x%20y is not JSON, so the result is
     * url?a=1&b=x y. A body {"a":1} parses as JSON and gives the URL, a newline, a label line and
     * the object indented by two spaces.
     */
    private static String buildFullUrl(String url, RequestBody requestBody) {
        if (requestBody == null) {
            LogUtils.logError(LOG_PREFIX + " RequestBody is null for URL: " + url);
            return url;
        }
        try {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            String rawParams = buffer.readUtf8();
            String decodedParams = URLDecoder.decode(rawParams, StandardCharsets.UTF_8.name());
            try {
                JSONObject paramsJson = new JSONObject(rawParams);
                return String.format("%s\nParameters (JSON):\n%s", url, paramsJson.toString(2));
            } catch (JSONException e) {
                return String.format("%s?%s", url, decodedParams);
            }
        } catch (IOException e) {
            // A failed body write falls back to the bare URL, and the request still goes ahead.
            LogUtils.logError(LOG_PREFIX + " Failed to build full URL: " + e.getMessage());
            return url;
        }
    }
}
