/*
 * Builds form-encoded tracking events and posts them with one shared OkHttp client. Every event
 * starts from baseForm (game code, package, OS, language, ad ids, event name) and then adds its
 * own fields, with passport and role fields taken from SharedPreferencesSingleton for game events.
 * send posts to YF_TRACK_EVENT with YF_BACKUP_TRACK_EVENT as fallback, while activate posts to
 * YF_TRACK_ATTRIBUTION_EVENT with no fallback. Requests are enqueued asynchronously and their
 * outcome is only logged.
 */
package com.zalrovik.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.constant.Constant;
import com.zalrovik.sdk.utils.DeviceInfoUtil;
import com.zalrovik.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 后台埋点：每个事件以表单发到 YF_TRACK_EVENT，失败时再发一次备用地址。
 */
public class SDKTrackEvent {

    /**
     * One client is shared by all events so connections are pooled; both timeouts are 30 seconds.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Keys read from SharedPreferencesSingleton and sent unchanged as form field names; keys never
     * saved are sent as empty strings.
     */
    private static final String[] ATTRIBUTION_KEYS = {"creative", "trackerToken", "network", "trackerName",
            "campaign", "adgroup", "costCurrency", "fbInstallReferrer", "clickLabel", "costType", "costAmount"};

    /**
     * 激活：上报 Adjust 归因信息
     */
    public static void activate(Context context) {
        FormBody.Builder form = baseForm(context, "activate");
        SharedPreferencesSingleton sp = SharedPreferencesSingleton.getInstance(context);
        for (String key : ATTRIBUTION_KEYS) {
            add(form, key, sp.getString(key, ""));
        }
        // No backup URL is passed, so a failed attribution post is logged once and not retried.
        post(YREHost.YF_TRACK_ATTRIBUTION_EVENT, null, form.build());
    }

    public static void trackCallFirstLogin(Context context) {
        send(baseForm(context, "call_first_login"));
    }

    public static void trackEventLogin(Context context, String userName, String loginSource) {
        FormBody.Builder form = baseForm(context, "login");
        add(form, Constant.PASSPORT, userName);
        add(form, "loginSource", loginSource);
        send(form);
    }

    public static void trackEventRegister(Context context, String userName, String loginSource) {
        FormBody.Builder form = baseForm(context, "register");
        add(form, Constant.PASSPORT, userName);
        add(form, "loginSource", loginSource);
        send(form);
    }

    public static void trackGamaeEvent(Context context, String eventName) {
        FormBody.Builder form = baseForm(context, eventName);
        // The passport comes from stored preferences, so it is empty until something saves
        // Constant.PASSPORT.
        add(form, Constant.PASSPORT, stored(context, Constant.PASSPORT));
        send(form);
    }

    public static void trackGamaeRoleEvent(Context context, String eventName) {
        FormBody.Builder form = baseForm(context, eventName);
        add(form, Constant.PASSPORT, stored(context, Constant.PASSPORT));
        // Each role field is read from preferences; any that was never saved is sent as an empty
        // string.
        add(form, Constant.SERVERCODE, stored(context, Constant.SERVERCODE));
        add(form, Constant.ROLEID, stored(context, Constant.ROLEID));
        add(form, Constant.ROLELEVEL, stored(context, Constant.ROLELEVEL));
        send(form);
    }

    public static void trackUseRetentiont(Context context) {
        FormBody.Builder form = baseForm(context, "user_retention");
        add(form, Constant.PASSPORT, stored(context, Constant.PASSPORT));
        send(form);
    }

    public static void trackEventCreateOrder(Context context, String passport, String serverCode, String roleId,
                                             String roleLevel, String itemName, String orderId, String productId,
                                             String revenue, String lpoint, String currency, String channel) {
        // orderForm supplies passport, server, role and item fields; create_order then appends
        // revenue, lpoint, currency and channel.
        FormBody.Builder form = orderForm(context, "create_order", passport, serverCode, roleId, roleLevel,
                itemName, orderId, productId);
        add(form, "revenue", revenue);
        add(form, "lpoint", lpoint);
        add(form, "currency", currency);
        add(form, "channel", channel);
        send(form);
    }

    public static void trackEventPaymentCompleted(Context context, String passport, String serverCode, String roleId,
                                                  String roleLevel, String itemName, String orderId, String productId,
                                                  String amount, String lpoint) {
        // payment_completed reports amount where create_order reports revenue, and it omits
        // currency and channel.
        FormBody.Builder form = orderForm(context, "payment_completed", passport, serverCode, roleId, roleLevel,
                itemName, orderId, productId);
        add(form, "amount", amount);
        add(form, "lpoint", lpoint);
        send(form);
    }

    /**
     * 服务器始终没有确认的支付，交给后台补单
     */
    public static void trackRepay(Context context, String pck, String passport, String serverCode, String roleId,
                                  Purchase purchase) {
        FormBody.Builder form = baseForm(context, Constant.REPAY);
        add(form, "ealPck", pck);
        add(form, Constant.PASSPORT, passport);
        add(form, Constant.SERVERCODE, serverCode);
        add(form, Constant.ROLEID, roleId);
        add(form, "orderId", purchase.getOrderId());
        // psdata and sign carry the purchase's original JSON and its signature unchanged.
        add(form, "psdata", purchase.getOriginalJson());
        add(form, "sign", purchase.getSignature());
        send(form);
    }

    /**
     * 失败与崩溃日志，type 为 Constant 里的失败名称
     */
    public static void reportLog(Context context, String msg, String type) {
        FormBody.Builder form = baseForm(context, type);
        add(form, "msg", msg);
        // Device details are attached as a JSON string from DeviceInfoUtil.
        add(form, "device", DeviceInfoUtil.getDeviceInfoJson());
        send(form);
    }

    /**
     * Common fields for every event; the ad ids are empty strings until YREAdBean has been set.
     */
    private static FormBody.Builder baseForm(Context context, String eventName) {
        FormBody.Builder form = new FormBody.Builder();
        add(form, "gc", YREHost.GC);
        add(form, "pck", context.getPackageName());
        add(form, "os", "android");
        add(form, "lang", YREHost.LANG);
        add(form, "adid", YREAdBean.getAdid());
        add(form, "googleAdid", YREAdBean.getGoogleAdId());
        add(form, "event", eventName);
        return form;
    }

    private static FormBody.Builder orderForm(Context context, String eventName, String passport, String serverCode,
                                              String roleId, String roleLevel, String itemName, String orderId,
                                              String productId) {
        FormBody.Builder form = baseForm(context, eventName);
        add(form, Constant.PASSPORT, passport);
        add(form, Constant.SERVERCODE, serverCode);
        add(form, Constant.ROLEID, roleId);
        add(form, Constant.ROLELEVEL, roleLevel);
        add(form, "itemName", itemName);
        add(form, "orderId", orderId);
        add(form, "productId", productId);
        return form;
    }

    /**
     * Keys never saved read as empty strings.
     */
    private static String stored(Context context, String key) {
        return SharedPreferencesSingleton.getInstance(context).getString(key, "");
    }

    private static void add(FormBody.Builder form, String key, String value) {
        // Null and empty values both become an empty string, so every key is always present with a
        // non-null value.
        form.add(key, TextUtils.isEmpty(value) ? "" : value);
    }

    private static void send(FormBody.Builder form) {
        // Ordinary events get a single fallback attempt at the backup host.
        post(YREHost.YF_TRACK_EVENT, YREHost.YF_BACKUP_TRACK_EVENT, form.build());
    }

    /**
     * Fallback happens at most once, because the retry passes a null backup URL. Example: the
     * primary times out, which is logged and reposted to the backup; the backup then returns 500,
     * which is logged and stops there.
     */
    private static void post(String url, String backupUrl, FormBody body) {
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                retry(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, so it is closed first; the status code is still
                // available after closing.
                response.close();
                // Non-2xx statuses are handled like network failures.
                if (!response.isSuccessful()) {
                    retry("HTTP error: " + response.code());
                }
            }

            private void retry(String reason) {
                LogUtils.logError("track event failed: " + url + " " + reason);
                if (!TextUtils.isEmpty(backupUrl)) {
                    // The already built FormBody is reused for the backup request; its fields are
                    // held in memory, so it can be written a second time.
                    post(backupUrl, null, body);
                }
            }
        });
    }
}
