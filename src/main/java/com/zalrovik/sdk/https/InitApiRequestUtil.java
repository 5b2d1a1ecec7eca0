/*
 * Posts an init request and tells the caller, through InitCallback, whether the server marked the
 * app as initialised; it also saves that flag to shared preferences. executeRequest checks the
 * primary URL and enqueues the call. Network errors, non-2xx statuses and empty bodies then move
 * on to retryWithBackupUrl, which tries the backup once. A successful, non-empty primary body, or
 * any backup body, goes to handleResponse on the main looper. A failure that is not retried either
 * reports false or, unless YREHost.GC equals "LMHZKR", shows a network-failure dialog instead of
 * calling back. Every failure log carries the static printUrl, which printRequestBodyParameters
 * sets before each attempt.
 */
package com.zalrovik.sdk.https;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zalrovik.sdk.SDKTrackEvent;
import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.constant.Constant;
import com.zalrovik.sdk.dialog.CustomDialog;
import com.zalrovik.sdk.utils.LogUtils;
import com.zalrovik.sdk.utils.ResourceIdUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONObject;

public class InitApiRequestUtil {

    /**
     * One value for the whole class: each attempt replaces it, so overlapping requests share it.
     * If printing fails, it keeps the previous value, which is null before the first success.
     */
    private static String printUrl;

    /**
     * Receives the saved is_init flag on success and false on failures handled without the dialog.
     * On the dialog path it is not called at all.
     */
    public interface InitCallback {
        void onInitResult(boolean isInit);
    }

    /**
     * callback is used without a null check. An invalid primary URL reports false at once and does
     * not try the backup.
     */
    public static void executeRequest(Context context, String primaryUrl, String backupUrl, RequestBody requestBody, OkHttpClient client, InitCallback callback) {
        // Runs before validation so that even the invalid-URL log below has a URL to show.
        printRequestBodyParameters(primaryUrl, requestBody);
        if (!isValidUrl(primaryUrl)) {
            logFailure(context, printUrl, new IOException("Invalid primary URL"), "init");
            callback.onInitResult(false);
            return;
        }

        Request request = new Request.Builder()
                .url(primaryUrl)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, because the posted handler runs on
                // the main looper where network reads are not allowed. A failed read is a failure.
                String responseBody;
                try {
                    responseBody = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // An error status goes to the backup even when the body has content.
                if (!response.isSuccessful()) {
                    logFailure(context, printUrl, new IOException("HTTP error: " + response.code()), "init");
                    retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                    return;
                }

                if (responseBody.isEmpty()) {
                    logFailure(context, printUrl, new IOException("Empty response body"), "init");
                    retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                    return;
                }

                // 使用 Handler 确保在主线程执行
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // Only transport errors, error statuses and empty bodies retry. A wrong
                        // code or unparsable JSON from the primary ends inside handleResponse with
                        // false or the dialog, and the backup is not tried.
                        handleResponse(context, printUrl, responseBody, callback);
                    } catch (IOException e) {
                        logFailure(context, printUrl, e, "init");
                        retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(context, printUrl, e, "init");
                retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
            }
        });
    }

    /**
     * Printing again points printUrl at the backup for later logs. Unlike the primary path, the
     * backup response goes to handleResponse whatever its status.
     */
    private static void retryWithBackupUrl(Context context, String backupUrl, RequestBody requestBody, OkHttpClient client, InitCallback callback) {
        if (backupUrl == null || backupUrl.isEmpty()) {
            logFailure(context, printUrl, new IOException("Invalid backup URL"), "init retry");
            callback.onInitResult(false);
            return;
        }

        Request backupRequest = new Request.Builder()
                .url(backupUrl)
                .post(requestBody)
                .build();
        printRequestBodyParameters(backupUrl, requestBody);
        client.newCall(backupRequest).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody;
                try {
                    responseBody = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // 使用 Handler 确保在主线程执行
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        handleResponse(context, backupUrl, responseBody, callback);
                    } catch (IOException e) {
                        logFailure(context, printUrl, e, "init retry");
                        if (YREHost.GC.equals("LMHZKR")) {
                            callback.onInitResult(false);
                        } else {
                            showDialog(context);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(context, printUrl, e, "init retry");
                if (YREHost.GC.equals("LMHZKR")) {
                    callback.onInitResult(false);
                } else {
                    showDialog(context);
                }
            }
        });
    }

    /**
     * Examples: {"code":"1000","tag":"1"} saves is_init true and reports true. {"code":"1000"}
     * uses the default tag "0" and saves false. {"code":"2000"}, or a body with no code, is logged
     * and takes the false-or-dialog path. Because code is read with getString, a numeric 1000 also
     * matches "1000". Any parse error is caught below and treated like a wrong code.
     */
    private static void handleResponse(Context context, String url, String responseBody, InitCallback callback) throws IOException {
        if (responseBody.isEmpty()) {
            logFailure(context, printUrl, new IOException("Empty response body"), "init");
            callback.onInitResult(false);
            return;
        }

        try {
            JSONObject jsonResult = new JSONObject(responseBody);
            if (!jsonResult.has("code")) {
                logFailure(context, printUrl, new IOException("Response missing 'code' field"), "init");
                if (YREHost.GC.equals("LMHZKR")) {
                    callback.onInitResult(false);
                } else {
                    showDialog(context);
                }
                return;
            }

            String code = jsonResult.getString("code");
            if ("1000".equals(code)) {
                String tag = jsonResult.optString("tag", "0");
                boolean isInit = "1".equals(tag);
                // Saved before the callback runs, so a caller that reads is_init inside the
                // callback sees this result.
                SharedPreferencesSingleton.getInstance(context).saveBoolean("is_init", isInit);
                callback.onInitResult(isInit);
            } else {
                logFailure(context, printUrl, new IOException("Invalid response code: " + code), "init");
                if (YREHost.GC.equals("LMHZKR")) {
                    callback.onInitResult(false);
                } else {
                    showDialog(context);
                }
            }
        } catch (Exception e) {
            logFailure(context, printUrl, new IOException("Failed to parse response: " + e.getMessage()), "init");
            if (YREHost.GC.equals("LMHZKR")) {
                callback.onInitResult(false);
            } else {
                showDialog(context);
            }
        }
    }

    /**
     * Logs at info level and reports with the INITFAIL event type.
     */
    private static void logFailure(Context context, String url, Exception e, String prefix) {
        String stackTrace;
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        stackTrace = sw.toString();
        String message = String.format("%s \nURL: %s\nException: %s\nStackTrace: %s", prefix, url, e.toString(), stackTrace);
        LogUtils.logInfo(message);
        SDKTrackEvent.reportLog(context, message, Constant.INITFAIL);
    }

    /**
     * The body is appended as raw text, not URL-decoded, e.g. url?a=1&b=x%20y. Any exception is
     * swallowed here, a null requestBody included.
     */
    private static void printRequestBodyParameters(String url, RequestBody requestBody) {
        try {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            printUrl = url + "?" + buffer.readUtf8();
            LogUtils.logInfo("lunpplay init url: " + printUrl);
        } catch (Exception e) {
            LogUtils.logInfo("Failed to print request body: " + e.getMessage());
        }
    }

    /**
     * context must be an Activity: it is cast to one to reach runOnUiThread, and any other Context
     * throws ClassCastException. Both buttons have empty listeners, and nothing here calls the
     * init callback.
     */
    public static void showDialog(Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CustomDialog.Builder(context)
                        .setTitle(context.getString(ResourceIdUtil.getStringId(context, "text_kind_tips")))
                        .setMessage(context.getString(ResourceIdUtil.getStringId(context, "text_network_failure")))
                        .setPositiveButton(context.getString(ResourceIdUtil.getStringId(context, "text_sure")), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        })
                        .setNegativeButton(context.getString(ResourceIdUtil.getStringId(context, "text_cancel")), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).build().show();
            }
        });
    }

    private static boolean isValidUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            new URL(url).toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
