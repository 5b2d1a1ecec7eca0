/*
 * Builds and sends the SDK's HTTP calls to its backend and opens its web pages in Custom Tabs. A
 * lazily created singleton holds one OkHttpClient that every request shares. Most request methods
 * fill an OkHttp form body from their arguments plus static values read from YREHost and
 * YREAdBean. They log the endpoint through printRequestBodyParameters and hand the request to
 * execute, which runs it asynchronously and passes the raw response text or an exception to a
 * RequestResultListener. Initialization and pay's order creation go instead through helper classes
 * that are given both a main and a backup URL, and Google Play purchases are delegated to
 * YREGooglePay.
 */
package com.zalrovik.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.billingclient.api.Purchase;
import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.YREGooglePay;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.YREPayActivity;
import com.zalrovik.sdk.ZALROVIK;
import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.https.CreateOrderApiRequestUtil;
import com.zalrovik.sdk.https.InitApiRequestUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-user state of its own: identity comes from arguments, shared preferences or static
 * host fields, so methods can be called in any order once the host values are set.
 */
public class CoreManager {

    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static CoreManager instance;
    /**
     * One client for all calls, so they share its connection pool, timeouts and retry setting.
     */
    private final OkHttpClient client;

    /**
     * Private so that instances come only from getInstance; the 60-second limits apply separately
     * to connecting, reading and writing.
     */
    private CoreManager() {
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)//链接超时时间
                .readTimeout(60, TimeUnit.SECONDS)//读取超时时间
                .writeTimeout(60, TimeUnit.SECONDS)//写超时时间
                .retryOnConnectionFailure(true)//使用默认重试系统
                .build();
    }

    /**
     * Synchronized so two threads calling at once cannot each build a CoreManager with its own
     * client.
     */
    public static synchronized CoreManager getInstance() {
        if (null == instance) {
            instance = new CoreManager();
        }
        return instance;
    }

    /**
     * Turns a purely numeric server code into the lower-cased game code followed by that number.
     * For example, with GC "ABC", "007" becomes "abc7", since parseInt drops leading zeros. Input
     * that does not parse, such as "s5", a null value or a number beyond int range, throws inside
     * the try and is returned unchanged.
     */
    private String serverCodeCheck(String serverCode) {
        try {
            int scInt = Integer.parseInt(serverCode);
            serverCode = YREHost.GC.toLowerCase() + scInt;
        } catch (Exception e) {

        }
        return serverCode;
    }

    /**
     * SDK初始化
     */
    public void init(Context context, ZALROVIK.YFSDKInitCallBack yfsdkInitCallBack) {
        FormBody body = new FormBody.Builder()
                .add("gc", YREHost.GC)
                .add("pck", context.getPackageName())
                .add("os", "android")
                .add("pckv", "" + DeviceInfoUtil.getLongVersionCode(context))
                .build();

        // The helper receives both the main and the backup init URL plus the shared client; how it
        // falls back between them is decided there.
        InitApiRequestUtil.executeRequest(context, YREHost.YF_INIT, YREHost.YF_BACKUP_INIT, body, client, new InitApiRequestUtil.InitCallback() {
            @Override
            public void onInitResult(boolean isSuccess) {
                yfsdkInitCallBack.onInitResult(isSuccess);
            }
        });
    }

    /**
     * The protocol version depends on whether GC contains the literal "FHZTCG": it is "v1.2" when
     * it does and "v1.3" otherwise. The response text goes to the listener unparsed.
     */
    public void login(Context context, final String pck, String onid, RequestResultListener requestResultListener) {
        String version = "";
        if (YREHost.GC.contains("FHZTCG")) {
            version = "v1.2";
        } else {
            version = "v1.3";
        }
        // The ad-id fields are run through TextUtils.isEmpty so that a null id is sent as an empty
        // string, because FormBody.Builder does not accept null values.
        FormBody body = new FormBody.Builder()
                .add("uid", "")
                .add("token", "")
                .add("gc", YREHost.GC)
                .add("scd", YREHost.GC + "ANDROID")
                .add("time", "")
                .add("pck", pck)
                .add("ealPck", pck)
                .add("os", "android")
                .add("cdn", YREHost.CDN.replace("https://", "").replace("/", ""))
                .add("lang", YREHost.LANG)
                .add("onid", onid)
                .add("version", version)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid()) ? "" : YREAdBean.getAdid())
                .build();
        // The same form body is both posted and written out by printRequestBodyParameters, which
        // reads it into a separate buffer.
        final Request request = new Request.Builder()
                .url(YREHost.YF_LOGIN)
                .post(body)
                .build();
        printRequestBodyParameters(YREHost.YF_LOGIN, body);
        execute(request, "login", requestResultListener);
    }

    /**
     * Creates an order through CreateOrderApiRequestUtil, which is handed the main and backup pay
     * URLs. The package field uses INTERNAL_PACKAGE when set, while ealPck always carries the real
     * package. A null itemTag is sent as the text "null" because of the string concatenation in
     * the tag field.
     */
    public void pay(Context context, final String pck, String androidId, String passport, String icd, String serverCode,
                    String desc, String roleId, String level, String token,
                    String itemTag, final RequestResultListener requestResultListener) {
        FormBody body = new FormBody.Builder()
                .add("psd", passport)
                .add("icd", icd)
                .add("scd", YREHost.GC + "ANDROID")
                .add("gc", YREHost.GC)
                .add("sc", serverCodeCheck(serverCode))
                .add("pck", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ? pck : YREHost.INTERNAL_PACKAGE)
                .add("ealPck", pck)
                .add("roleid", roleId)
                .add("os", "android")
                .add("pt", "")
                .add("lang", YREHost.LANG)
                .add("did", YREAdBean.getGoogleAdId())
                .add("cdn", YREHost.CDN.replace("https://", "").replace("/", ""))
                .add("onid", YREAdBean.getGoogleAdId())
                .add("desc", desc)
                .add("version", "v1.5")
                .add("token", token)
                .add("level", level)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid()) ? "" : YREAdBean.getAdid())
                .add("tag", "" + itemTag)
                .add("itemTag", pck)
                .add("third", "1")
                .add("packageType", "LMHZTT".equals(YREHost.GC) ? "apk" : "googleplay")
                .add("payswitch", "1")
                .build();
        // Unlike checkPayStorage, this path goes through the helper rather than execute, so the
        // backup URL can be used.
        CreateOrderApiRequestUtil.executeRequest(context, YREHost.YF_PAY, YREHost.YF_BACK_UP_PAY, client, body, new CreateOrderApiRequestUtil.CreateOrderCallback() {
            @Override
            public void onCreateOrderResult(String result) {
                // A null result becomes onFailure. Any exception thrown by the listener itself is
                // caught and printed here, so it does not reach the helper.
                try {
                    if (result != null) {
                        requestResultListener.onSuccess(result);
                    } else {
                        requestResultListener.onFailure(new RuntimeException("CreateOrder responseBody is null"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds almost the same body as pay, but onid carries the given androidId. It posts straight
     * to YF_PAY through execute, without the backup URL.
     */
    public void checkPayStorage(final String pck, String androidId, String passport, String icd, String serverCode,
                                String desc, String roleId, String level, String token,
                                String itemTag, RequestResultListener requestResultListener) {
        FormBody body = new FormBody.Builder()
                .add("psd", passport)
                .add("icd", icd)
                .add("scd", YREHost.GC + "ANDROID")
                .add("gc", YREHost.GC)
                .add("sc", serverCodeCheck(serverCode))
                .add("pck", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ? pck : YREHost.INTERNAL_PACKAGE)
                .add("ealPck", pck)
                .add("roleid", roleId)
                .add("os", "android")
                .add("pt", "")
                .add("lang", YREHost.LANG)
                .add("did", YREAdBean.getGoogleAdId())
                .add("cdn", YREHost.CDN.replace("https://", "").replace("/", ""))
                .add("onid", androidId)
                .add("desc", desc)
                .add("version", "v1.5")
                .add("token", token)
                .add("level", level)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid()) ? "" : YREAdBean.getAdid())
                .add("tag", "" + itemTag)
                .add("itemTag", pck)
                .add("third", "1")
                .add("packageType", "LMHZTT".equals(YREHost.GC)?"apk" : "googleplay")
                .add("payswitch", "1")
                .build();
        // Only the main pay URL is used here.
        final Request request = new Request.Builder()
                .url(YREHost.YF_PAY)
                .post(body)
                .build();
        printRequestBodyParameters(YREHost.YF_PAY, body);
        // The "pay" label only appears in the failure message when the response has no body.
        execute(request, "pay", requestResultListener);
    }

    /**
     * Google支付
     */
    public void googlePay(Context context, String orderId, String productId, final GooglePayListener listener) {
        YREGooglePay.getInstance((YREPayActivity) context).startBilling(productId, orderId, new YREGooglePay.GPPurchasesListener() {

            @Override
            public void onSuccess(Purchase purchase) {
                listener.onSuccess(purchase);
            }

            @Override
            public void onFailed(String message) {
                listener.onFailure(message);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    /**
     * Sends role details with camel-case field names instead of the short codes used by the pay
     * calls. The server code is sent as given, without serverCodeCheck.
     */
    public void sendRoleMessage(String passport, String serverCode, String serverName, String roleId, String roleName, String roleLevel, RequestResultListener requestResultListener) {
        FormBody body = new FormBody.Builder()
                .add("passport", passport)
                .add("serverCode", serverCode)
                .add("scd", YREHost.GC + "ANDROID")
                .add("gameCode", YREHost.GC)
                .add("serverName", serverName)
                .add("roleId", roleId)
                .add("roleName", roleName)
                .add("os", "android")
                .add("roleLevel", roleLevel)
                .build();
        final Request request = new Request.Builder()
                .url(YREHost.YF_REPOST_ROLE)
                .post(body)
                .build();
        printRequestBodyParameters(YREHost.YF_REPOST_ROLE, body);
        // The label passed to execute is used only in the null-body failure message.
        execute(request, "webCallGooglePay", requestResultListener);
    }

    /**
     * Asks the user to confirm before anything is sent. Cancel only closes the dialog, and Sure
     * calls delUserCacheMessager. The context must be able to host an AppCompat dialog.
     */
    public void delUserCache(Context context) {
        new AlertDialog.Builder(context).setMessage("Are you sure you want to delete your account? This operation cannot be undone and all related data (including game progress, settings, etc.) will be permanently deleted.").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request is sent before dismiss, and its result arrives later on a background
                // thread.
                delUserCacheMessager(context);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Reads the stored passport, site code, time and check value from shared preferences, with ""
     * for any missing key, and posts them with the current language. It can be called directly,
     * which skips the confirmation dialog.
     */
    public void delUserCacheMessager(Context context) {
        FormBody body = new FormBody.Builder()
                .add("passport", SharedPreferencesSingleton.getInstance(context).getString("passport", ""))
                .add("siteCode", SharedPreferencesSingleton.getInstance(context).getString("siteCode", ""))
                .add("t", SharedPreferencesSingleton.getInstance(context).getString("time", ""))
                .add("ck", SharedPreferencesSingleton.getInstance(context).getString("uick", ""))
                .add("language", YREHost.LANG)
                .build();
        final Request request = new Request.Builder()
                .url(YREHost.YF_REPOST_DELUSERCACHE)
                .post(body)
                .build();
        printRequestBodyParameters(YREHost.YF_REPOST_DELUSERCACHE, body);
        // Uses its own callback instead of execute because there is no listener: the result is
        // acted on here.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logInfo("=================删除账户失败============");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        // getString accepts a numeric or string "code". If the key is missing or
                        // the text is not JSON, a JSONException is thrown and only printed.
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        if (jsonObject.getString("code").equals("1000")) {
                            // A code of "1000" ends the whole app process at once, from the
                            // network thread.
                            System.exit(0);
                        } else {
                            LogUtils.logInfo("=================删除账户失败============");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.logInfo("=================删除账户失败============");
                }
            }
        });
    }

    /**
     * Builds the create-order body for the web payment flow, with protocol "v1.4", an empty tag
     * and no third, packageType or payswitch fields. It posts to YF_PAY_CREATE_ORDER through
     * execute.
     */
    public void webCallGooglePay(String pck, String androidId, String passport, String icd, String serverCode,
                                 String desc, String roleId, String level, String token,
                                 RequestResultListener requestResultListener) {
        FormBody body = new FormBody.Builder()
                .add("psd", passport)
                .add("icd", icd)
                .add("scd", YREHost.GC + "ANDROID")
                .add("gc", YREHost.GC)
                .add("sc", serverCodeCheck(serverCode))
                .add("pck", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ? pck : YREHost.INTERNAL_PACKAGE)
                .add("ealPck", pck)
                .add("roleid", roleId)
                .add("os", "android")
                .add("did", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                .add("pt", "")
                .add("lang", YREHost.LANG)
                .add("cdn", YREHost.CDN.replace("https://", "").replace("/", ""))
                .add("onid", androidId)
                .add("desc", desc)
                .add("version", "v1.4")
                .add("token", token)
                .add("level", level)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid()) ? "" : YREAdBean.getAdid())
                .add("tag", "")
                .add("itemTag", pck)
                .build();
        final Request request = new Request.Builder()
                .url(YREHost.YF_PAY_CREATE_ORDER)
                .post(body)
                .build();
        printRequestBodyParameters(YREHost.YF_PAY_CREATE_ORDER, body);
        execute(request, "webCallGooglePay", requestResultListener);
    }

    /**
     * Reports a finished purchase to the backend, with the purchase data as psdata and its
     * signature as sign. serverCode is sent twice, as serverCode and sc, and both times without
     * serverCodeCheck.
     */
    public void callbackGooglePay(String pck, String signature, String billingResult, String serverCode, String userId, String roleId, RequestResultListener requestResultListener) {
        FormBody body = new FormBody.Builder()
                .add("psdata", billingResult)
                .add("sign", signature)
                .add("gc", YREHost.GC)
                .add("pck", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ? pck : YREHost.INTERNAL_PACKAGE)
                .add("ealPck", pck)
                .add("os", "android")
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid()) ? "" : YREAdBean.getAdid())
                .add("lang", YREHost.LANG)
                .add("serverCode", serverCode)
                .add("rid", roleId)
                .add("sc", serverCode)
                .add("uid", userId)
                .build();
        final Request request = new Request.Builder()
                .url(YREHost.YF_CALLBACK)
                .post(body)
                .build();
        printRequestBodyParameters(YREHost.YF_CALLBACK, body);
        execute(request, "callbackGooglePay", requestResultListener);
    }

    /**
     * Sends only the passport and the game code, and the reply reaches the listener as raw text.
     */
    public void checkPayISFrist(String passport, RequestResultListener requestResultListener) {
        FormBody body = new FormBody.Builder()
                .add("passport", passport)
                .add("gameCode", YREHost.GC)
                .build();
        final Request request = new Request.Builder()
                .url(YREHost.YF_CHECK_IS_PAY_FRIST)
                .post(body)
                .build();
        printRequestBodyParameters(YREHost.YF_CHECK_IS_PAY_FRIST, body);
        execute(request, "checkPayISFrist", requestResultListener);
    }

    /**
     * Does nothing except log when YF_SERVER_URL is empty. Otherwise it builds a query from the
     * map through urlJoint and opens it in a Custom Tab. The sc value comes from userId passed
     * through serverCodeCheck, and ri carries userName.
     */
    public void aiHelp(Context context, String serverId, String userId, String userName, String level) {
        if (TextUtils.isEmpty(YREHost.YF_SERVER_URL)) {
            LogUtils.logInfo("============YF_SERVER_URL is null============");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("gc", YREHost.GC);
        map.put("lang", YREHost.LANG);
        map.put("os", "android");
        map.put("ps", serverId);
        map.put("pn", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ? context.getPackageName() : YREHost.INTERNAL_PACKAGE);
        map.put("ealPck", context.getPackageName());
        map.put("sc", serverCodeCheck(userId));
        map.put("ri", userName);
        map.put("rl", level);
        // The URL is built before any dialog appears, so the positive button opens the URL
        // captured at this moment.
        String url = urlJoint(YREHost.YF_SERVER_URL, map).trim();
        // Only when GC equals "ENJXMCG" does the user see a data-collection notice first, and only
        // Sure opens the page. For every other game code the tab opens at once.
        if (YREHost.GC.equals("ENJXMCG")) {
            new AlertDialog.Builder(context).setMessage("This feature may collect your image data. The data will be stored on our servers and used to optimize the user experience. The data will not be shared with third parties without your consent.").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    customTabsIntent.launchUrl(context, Uri.parse(url));
                    dialog.dismiss();
                }
            }).show();
        } else {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
        }
    }

    /**
     * Opens the configured community URL as it is, with no parameters, and logs and returns when
     * it is empty.
     */
    public void openCommunity(Context context) {
        if (TextUtils.isEmpty(YREHost.YF_COMMUNITY_URL)) {
            LogUtils.logInfo("============YF_COMMUNITY_URL is null============");
            return;
        }
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(YREHost.YF_COMMUNITY_URL));
    }

    /**
     * Forces the activity to portrait before launching, and nothing here restores the earlier
     * orientation. The stored passport, or "" if none is stored, is appended to the query along
     * with language, game code, IP and package name.
     */
    public void openComplaint(Activity activity) {
        if (TextUtils.isEmpty(YREHost.YF_COMPLAINT_URL)) {
            LogUtils.logInfo("============YF_COMPLAINT_URL is null============");
            return;
        }
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        String passport = SharedPreferencesSingleton.getInstance(activity).getString("passport", "");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Values are appended as they are here, unlike urlJoint, which runs each value through
        // Uri.encode.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(YREHost.YF_COMPLAINT_URL);
        stringBuilder.append("?passport=" + passport);
        stringBuilder.append("&lang=").append(YREHost.LANG);
        stringBuilder.append("&os=android&gamecode=");
        stringBuilder.append(YREHost.GC);
        stringBuilder.append("&ip=").append(IPAddressUtils.getIPAddress(activity));
        stringBuilder.append("&packageName=").append(activity.getPackageName());

        customTabsIntent.launchUrl(activity, Uri.parse(stringBuilder.toString()));
    }

    /**
     * Set by every printRequestBodyParameters call to the last endpoint plus its encoded form
     * parameters, so it holds only the most recent request. It is written without synchronization
     * from whichever thread builds the request.
     */
    public static String  requestUrl;

    /**
     * Queues the call on OkHttp's dispatcher, so both listener methods run on a background thread,
     * not the UI thread. The HTTP status is not checked: any response with a body, including error
     * statuses, goes to onSuccess.
     */
    private void execute(Request request, final String functionName, final RequestResultListener requestResultListener) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors, timeouts and cancellations arrive here as IOException.
                requestResultListener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // string() reads and closes the body; a read that fails is a failure too.
                    String data;
                    try {
                        data = responseBody.string();
                    } catch (IOException e) {
                        requestResultListener.onFailure(e);
                        return;
                    }
                    requestResultListener.onSuccess(data);
                } else {
                    // The functionName label exists only to say which call got a response without
                    // a body.
                    requestResultListener.onFailure(new RuntimeException(functionName + " responseBody is null"));
                }
            }
        });
    }

    /**
     * url拼接
     */
    private String urlJoint(String apiUrl, Map<String, String> requestMap) {

        // '?'
        if (!apiUrl.contains("?")) {
            apiUrl = apiUrl + "?";
        }
        StringBuilder builder = new StringBuilder(apiUrl);
        // '&'
        int index = 0;

        // A null or empty map leaves just the base URL, ending in the added "?".
        if (null != requestMap && !requestMap.isEmpty()) {
            // HashMap iteration order is unspecified, so parameter order in the URL may differ
            // between runs; values are URL-encoded.
            for (String key : requestMap.keySet()) {
                if (index != 0) builder.append("&");
                builder.append(key);
                builder.append("=");
                builder.append(Uri.encode(requestMap.get(key)));
                index++;
            }
        }
        apiUrl = builder.toString();
        return apiUrl;
    }


    /**
     * Serializes the form body into an okio Buffer to get its URL-encoded text, such as
     * "gc=X&os=android". It stores that text in requestUrl and logs only the endpoint. Any error
     * while writing is printed and ignored, so the request itself is still sent.
     */
    private void printRequestBodyParameters(String url, RequestBody requestBody) {
        try {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            String params = buffer.readUtf8();
            requestUrl = url + "?" + params;
            // Parameters carry tokens and passports, so only the endpoint is logged
            LogUtils.logInfo("lunpplay url: " + url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * onSuccess gets the response body exactly as text. onFailure gets an IOException from the
     * network or a RuntimeException when there was no body.
     */
    public interface RequestResultListener {
        void onSuccess(String data);

        void onFailure(Exception e);
    }

    /**
     * 谷歌支付回调
     */
    public interface GooglePayListener {

        void onSuccess(Purchase purchase);

        void onFailure(String message);

        void onCancel();
    }


}
