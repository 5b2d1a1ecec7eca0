/*
 * Fetches init data with a GET to a primary URL and then, on failure, to a backup URL, and gives
 * the caller the response as a JSON string or null. The primary attempt retries on a network
 * error, a non-2xx status or an exception while handling the response. The backup attempt has no
 * further fallback and parses its body whatever the status. handleResponse turns the body into the
 * callback result, and logFailure logs and reports problems under INITFAIL.
 */
package com.zalrovik.sdk.https;

import android.content.Context;

import com.zalrovik.sdk.SDKTrackEvent;
import com.zalrovik.sdk.constant.Constant;
import com.zalrovik.sdk.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class InitcdnsApiRequestUtil {

    public interface InitCallback {
        void onInitResult(String result);
    }

    /**
     * No URL check is made here: OkHttp's Request.Builder throws on a null or malformed primaryUrl
     * on the caller's thread, before anything is enqueued.
     */
    public static void executeRequest(Context context, String primaryUrl, String backupUrl, OkHttpClient client, InitCallback callback) {
        LogUtils.logInfo("lunpplay cdn  url: " + primaryUrl);
        Request request = new Request.Builder()
                .url(primaryUrl)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        logFailure(context, primaryUrl, new IOException("HTTP error: " + response.code()), "init");
                        // Closed here because handleResponse, which reads and closes the body, is
                        // skipped on this path.
                        response.close();
                        retryWithBackupUrl(context, backupUrl, client, callback);
                        return;
                    }

                    handleResponse(context, primaryUrl, response, callback);
                } catch (Exception e) {
                    logFailure(context, primaryUrl, new IOException("HTTP error: " + response.code()), "init");
                    retryWithBackupUrl(context, backupUrl, client, callback);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(context, primaryUrl, e, "init");
                retryWithBackupUrl(context, backupUrl, client, callback);
            }
        });
    }

    private static void retryWithBackupUrl(Context context, String backupUrl, OkHttpClient client, InitCallback callback) {
        LogUtils.logInfo("lunpplay url: " + backupUrl);
        Request backupRequest = new Request.Builder()
                .url(backupUrl)
                .get()
                .build();

        client.newCall(backupRequest).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx backup response is still parsed; an error page that is not JSON gives
                // null. A body that breaks off while read is handled like a network failure.
                try {
                    handleResponse(context, backupUrl, response, callback);
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(context, backupUrl, e, "init retry");
                callback.onInitResult(null);
                e.printStackTrace();
            }
        });
    }

    /**
     * body.string() reads the whole body and closes it. A body that is not a JSON object, such as
     * plain text or an array, gives null, and on the primary attempt this does not try the backup.
     */
    private static void handleResponse(Context context, String url, Response response, InitCallback callback) throws IOException {
        ResponseBody body = response.body();
        if (body != null) {
            String result = body.string();
            String json;
            try {
                JSONObject jsonResult = new JSONObject(result);
                json = jsonResult.toString();
            } catch (Exception e) {
                logFailure(context, url, e, "init");
                json = null;
            }
            callback.onInitResult(json);
        } else {
            // The null-body case is reported directly, with no stack trace, instead of through
            // logFailure.
            String message = String.format("init \n %s\nException: Response body is null", url);
            SDKTrackEvent.reportLog(context, message, Constant.INITFAIL);
            callback.onInitResult(null);
        }
    }

    private static void logFailure(Context context, String url, Exception e, String prefix) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        String message = String.format("%s \n %s\nException: %s\nStackTrace: %s", prefix, url, e.toString(), stackTrace);
        LogUtils.logInfo(message);
        SDKTrackEvent.reportLog(context, message, Constant.INITFAIL);
    }
}
