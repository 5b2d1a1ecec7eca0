/*
 * Runs one payment session: order parameters come from the launching intent, the backend is asked
 * through CoreManager how to pay, and the answer either loads a returned web page into a WebView
 * or starts a Google Play purchase. A page loaded here can call back through the "Callback"
 * JavaScript bridge to start a Google Play purchase, report a cart event or close the screen. A
 * finished purchase is saved locally, then sent to the backend up to three times, one second
 * apart. When that succeeds, the local record is deleted, tracking events go out and the game's
 * pay callback fires.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrovik.sdk.bean.PayResult;
import com.zalrovik.sdk.dbhelper.PayResultDbHelper;
import com.zalrovik.sdk.utils.CoreManager;
import com.zalrovik.sdk.utils.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle drives the flow: onCreate reads the extras and calls pay(false), and
 * onChromeResult can start pay(true) later. Most order fields are static, so they keep their
 * values until the next intent's extras overwrite them.
 */
public class YREPayActivity extends YREBaseActivity {
    private static String googlePlay = "Google Play";
    /**
     * Holds the parsed response of the latest pay request; it is replaced on each successful
     * response.
     */
    private static JSONObject jsonObject;
    private Activity mActivity;
    private static String uid;
    private static String ic;
    private static String sc;
    private static String in;
    private static String ri;
    private static String rl;
    private static String icd;
    private static String productId;
    private static String mUrl;
    private static String mData;
    /**
     * Written in onPause and read in onResume to decide whether returning to this screen should
     * close it.
     */
    private static boolean mIsShowed;
    public WebView mWebView;
    /**
     * The purchase record saved before backend verification; it is deleted only when verification
     * returns code "1".
     */
    private PayResult mPayResult;
    private String mOrderId;
    private static String lpoint;
    private static String tp;

    private PayResultDbHelper payResultDbHelper = null;
    private AlertDialog mConfirm;
    String successCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Created before pay runs, because callbackGooglePay writes to it once a purchase
        // completes.
        payResultDbHelper = new PayResultDbHelper(getApplicationContext());
        Intent intent = getIntent();
        // Extras must be read before pay, since pay closes the activity at once when uid is empty.
        getPayInfo(intent);
        pay(false);
    }

    /**
     * A missing key returns null, and that null still overwrites the static field. A null intent
     * or bundle leaves the values from the previous session in place.
     */
    private void getPayInfo(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                 ic = bundle.getString("ic");
                 in = bundle.getString("in");
                uid = bundle.getString("uid");
                sc = bundle.getString("sc");
                // adjust类型事件参数
                 icd = bundle.getString("icd");
                 ri = bundle.getString("ri");
                rl = bundle.getString("rl");
                tp = bundle.getString("tp");
            }
        }
    }

    @Override
    protected void onChromeResult(String content) {
        // Storing the content makes mData non-empty, which stops onResume from finishing the
        // activity.
        mData = content;
        super.onChromeResult(content);
        JSONObject json;
        try {
            json = new JSONObject(content);
            // The two keys are checked independently, so a payload with both starts a web-type pay
            // request and also finishes the activity. Malformed JSON shows a toast and finishes.
            if (json.has("isGooglePay")) {
                pay(true);
            }
            if (json.has("type")) {
                mActivity.finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showTs(this, e.toString());
            mActivity.finish();
        }
    }
    /**
     * Sends two backend requests back to back: the pay request, and the first-payment check whose
     * answer is used later by attemptGooglePayRequest. The flag only changes the type sent, "web"
     * instead of an empty string.
     */
    private void pay(boolean isWebToOpenGooglePay) {
        if (TextUtils.isEmpty(uid)){
            if (mActivity!=null&&!mActivity.isFinishing()){
                mActivity.finish();
            }
            return;
        }
        String type = "";
        if (isWebToOpenGooglePay) {
            type = "web";
        }
        // The progress dialog shown here is dismissed on every outcome of the pay request, because
        // both onSuccess and onFailure call disDialog.
        showDialog();
        CoreManager.getInstance().pay(mActivity, getPackageName(), getAndroidID(YREPayActivity.this), uid,ic,  sc,icd,ri,rl,tp, type, new CoreManager.RequestResultListener() {
            @Override
            public void onSuccess(String result) {
                runOnUiThread(()->{
                    disDialog();
                    try {
                        jsonObject = new JSONObject(result);
                        String code = jsonObject.getString("code");
                        LogUtils.logInfo("==================jsonObject:" + jsonObject.toString());
                        // Code "1000" opens the returned URL, or closes when there is none. Code
                        // "9" starts Google Play billing, code "1" shows the server message, and
                        // any other code also reports the message to Crashlytics before closing.
                        if (code.equals("1000")) {
                            if (jsonObject.has("returnUrl")) {
                                // The URL is held in a local variable and passed straight to
                                // initWB.
                                String mUrl = jsonObject.getString("returnUrl");
                                initWB(mUrl);
                            } else
                                mActivity.finish();
                        } else if ("9".equals(code)) {
                            // googlePay throws JSONException when orderId, productId, lpoint or
                            // usd is missing. The catch below then shows the error and finishes.
                            googlePay(jsonObject);
                            mOrderId = jsonObject.getString("orderId");
                            productId = jsonObject.getString("productId");
                        } else if ("1".equals(code)) {
                            String msg = jsonObject.getString("msg");
                            showTs(mActivity, msg);
                            mActivity.finish();
                        } else {
                            String msg = jsonObject.getString("msg");
                            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(msg));
                            showTs(mActivity, msg);
                            mActivity.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showTs(mActivity, e.toString());
                        mActivity.finish();
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                runOnUiThread(() -> {
                    disDialog();
                    mActivity.finish();
                });
            }
        });

        try {
            // On code "1000" the first_pay_one value is stored in shared preferences, where
            // attemptGooglePayRequest checks it for "1". Failures are ignored, so the previously
            // stored value stays.
            CoreManager.getInstance().checkPayISFrist(uid, new CoreManager.RequestResultListener() {
                @Override
                public void onSuccess(String result) {
                    runOnUiThread(() -> {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String code = jsonObject.getString("code");
                            if (code.equals("1000")) {
                                String firstPayOne = jsonObject.getString("first_pay_one");
                                SharedPreferencesSingleton.getInstance(YREPayActivity.this).saveString("first_pay_one", firstPayOne);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    });
                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing keeps it from outliving the destroyed window.
        if (mConfirm != null && mConfirm.isShowing()) {
            mConfirm.dismiss();
        }
    }

    /**
     * Hides any loaded page so the billing flow is not drawn over it. It then reads the order
     * fields, sends a create-order tracking event with "Google Play" as both the channel
     * arguments, and launches billing. Success goes to callbackGooglePay, cancel finishes, and
     * failure shows a blocking dialog.
     */
    private void googlePay(JSONObject result) throws JSONException {
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }
        mOrderId = result.getString("orderId");
        productId = result.getString("productId");
        // adjust 1：创建订单事件
        lpoint = result.getString("lpoint");
        String usd = result.getString("usd");
        SDKTrackEvent.trackEventCreateOrder(YREPayActivity.this, uid, sc, ri, rl,
                icd, mOrderId, productId, usd, lpoint, googlePlay, googlePlay);

        CoreManager.getInstance().googlePay(YREPayActivity.this, mOrderId, productId, new CoreManager.GooglePayListener() {
            @Override
            public void onSuccess(Purchase purchase) {
                callbackGooglePay(purchase);
            }

            @Override
            public void onFailure(String throwable) {
                // The failure is handled on the main looper because an AlertDialog must be built
                // on the UI thread.
                if (!isFinishing())
                    new Handler(Looper.getMainLooper())
                            .post(() -> {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException(throwable));
                                AlertDialog.Builder builder = new AlertDialog.Builder(YREPayActivity.this)
                                        .setCancelable(false);

                                // Any earlier confirm dialog is closed first, so at most one is
                                // showing.
                                if (mConfirm != null && mConfirm.isShowing())
                                    mConfirm.dismiss();

                                // Checked again inside the posted task, because the activity can
                                // start finishing between the post and the run.
                                if (isFinishing()) return;
                                // The dialog cannot be cancelled, so the confirm button is the
                                // only way out, and it closes the activity.
                                mConfirm = builder.setPositiveButton("confirm", (dialog, which) -> {
                                            mActivity.finish();
                                        })
                                        .setMessage(throwable)
                                        .show();

                            });
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    /**
     * Saves the purchase with status "n" before any network call, so the record remains in the
     * database if verification never succeeds. If the save throws, verification still goes ahead.
     */
    private void callbackGooglePay(Purchase purchase) {
        showDialog();
        mPayResult = new PayResult(
                getApplicationContext(),
                productId,
                uid,
                ri,
                YREHost.GC,
                mOrderId,
                purchase.getOrderId(),
                purchase.getOriginalJson(),
                purchase.getSignature(),
                "",
                "n"
                );
        // 保存支付记录，然后调用 attemptGooglePayRequest 方法继续走流程
        try {
            payResultDbHelper.insertNewPayResult(mPayResult);
            LogUtils.logInfo("rd pay result is locally saved");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts at attempt 1 of 3.
        attemptGooglePayRequest(purchase, 1, 3);
    }


    /**
     * Each retry is posted to the main looper one second after a failure. Example: attempt 1
     * fails, attempt 2 runs after 1 s, attempt 3 fails, and the activity finishes. The failure
     * report and repay tracking are sent only when currentAttempt equals 3, which is the last
     * attempt for the 3 passed in by callbackGooglePay.
     */
    private void attemptGooglePayRequest(Purchase purchase, int currentAttempt, int maxAttempts) {
        LogUtils.logInfo("=====================执行了：" + currentAttempt + "次");
        CoreManager.getInstance().callbackGooglePay(getPackageName(), purchase.getSignature(), purchase.getOriginalJson(), sc, uid, ri, new CoreManager.RequestResultListener() {
            @Override
            public void onSuccess(String result) {
                runOnUiThread(() -> {
                    disDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        LogUtils.logInfo("支付成功：=" + jsonObject.toString());
                        // Only code "1" counts as verified. Any other code, or an exception while
                        // parsing, counts as a failed attempt.
                        if (jsonObject.getString("code").equals("1")) {
                            payResultDbHelper.deletePayResult(mPayResult);
                            String first_pay_one = SharedPreferencesSingleton.getInstance(YREPayActivity.this).getString("first_pay_one", "");
                            // The first-recharge event goes to both trackers only when the stored
                            // flag is exactly "1"; an absent flag reads as "".
                            if (first_pay_one.equals("1")) {
                                ZALROVIK.getInstance().trackEvent(YREPayActivity.this, "ADJUST_First_recharge_1");
                                SDKTrackEvent.trackGamaeRoleEvent(YREPayActivity.this, "ADJUST_First_recharge_1");
                            }
                            String amount = jsonObject.getString("amount");
                            String lpOrderId = jsonObject.getString("lpOrderId");
                            // adjust
                            AdjustEvent adjustEvent = new AdjustEvent(AdjustName.getStringKeyMap().get("ADJUST_PAY_KEY"));
                            // Using the backend order id as the deduplication id lets Adjust drop
                            // repeat reports of the same order.
                            adjustEvent.setDeduplicationId(lpOrderId);
                            // A non-numeric amount throws NumberFormatException, which the catch
                            // block below handles.
                            adjustEvent.setRevenue(Double.parseDouble(amount), "USD");

                            // finish only schedules the close, so the tracking calls and the game
                            // callback below still run in this block.
                            mActivity.finish();
                            Adjust.trackEvent(adjustEvent);

                            /*推送到firebase*/
                            FirebaseTrackingApi.trackPay(YREPayActivity.this, productId, icd, adjustEvent.getRevenue().toString(), adjustEvent.getCurrency());

                            ZALROVIK.getInstance().getYFSDKPayCallBack().onPaySuccess();
                            /* 上报支付成功事件到后台*/
                            SDKTrackEvent.trackEventPaymentCompleted(YREPayActivity.this, uid, sc, ri, SharedPreferencesSingleton.getInstance(YREPayActivity.this).getString("rolelevel", ""), icd, lpOrderId, productId, amount, lpoint);

                        } else {
                            // A non-"1" code is reported and its message shown. Like an exception,
                            // it is retried until maxAttempts is reached.
                            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(jsonObject.getString("msg")));
                            showTs(mActivity, jsonObject.getString("msg"));
                            if (currentAttempt < maxAttempts) {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    attemptGooglePayRequest(purchase, currentAttempt + 1, maxAttempts);
                                }, 1000); // 延迟1秒
                            } else {
                                mActivity.finish(); // 所有尝试都失败，关闭活动
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        showTs(mActivity, e.toString());
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String stackTrace = sw.toString();
                        if (currentAttempt == 3) {
                            SDKTrackEvent.reportLog(YREPayActivity.this, "paycallbackfail " + "\n" +
                                    CoreManager.requestUrl + "\n" +
                                    "Exception: " + purchase.getSignature() + "\n" +
                                    ",OriginalJson:" + purchase.getOriginalJson() + "\n" +
                                    e.toString() + "\n" + "StackTrace: " + stackTrace, "paycallbackfail");

                            SDKTrackEvent.trackRepay(YREPayActivity.this, getPackageName(), uid, sc, ri, purchase);
                        }
                        if (currentAttempt < maxAttempts) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                attemptGooglePayRequest(purchase, currentAttempt + 1, maxAttempts);
                            }, 1000); // 延迟1秒
                        } else {
                            mActivity.finish(); // 所有尝试都失败，关闭活动
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                // Unlike onSuccess, this body is not moved onto the UI thread first. Only the
                // delayed retry and the final close run on the main looper.
                FirebaseCrashlytics.getInstance().recordException(e);
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String stackTrace = sw.toString();

                if (currentAttempt == 3) {
                    SDKTrackEvent.reportLog(YREPayActivity.this,"paycallbackfail " + "\n" +
                            CoreManager.requestUrl +"\n"+
                            "Exception: " + purchase.getSignature()+"\n"+
                            ",OriginalJson:" + purchase.getOriginalJson()+"\n"+
                            e.toString() + "\n" + "StackTrace: " + stackTrace,"paycallbackfail");
                    SDKTrackEvent.trackRepay(YREPayActivity.this, getPackageName(), uid, sc, ri, purchase);
                }
                if (currentAttempt < maxAttempts) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        attemptGooglePayRequest(purchase, currentAttempt + 1, maxAttempts);
                    }, 1000); // 延迟1秒
                } else {
                    // The progress dialog stays up through the retries and is dismissed only after
                    // the last failed attempt.
                    runOnUiThread(() -> {
                        disDialog();
                        mActivity.finish(); // 所有尝试都失败，关闭活动
                    });
                }
            }
        });
    }



    class WebViewJsInterface {
        // 请求谷歌支付
        @JavascriptInterface
        public void payCallback(String json) {
            // The json argument is not read; both payCallback and pay go through the same
            // debounced request.
            webCallGooglePay();
        }

        // 请求支付
        @JavascriptInterface
        public void pay(String json) {
            LogUtils.logInfo("=============pay=========================");
            webCallGooglePay();
        }

        @JavascriptInterface
        public void commitData(String createOrderData) {
            LogUtils.logInfo("=============createOrderData:" + createOrderData);
            try {
                JSONObject jo = new JSONObject(createOrderData);
                String eventName = jo.getString("eventName");
                if(eventName.equals("ADJUST_AddToCart")){
                    String lunplayOrderId = jo.getString("lunplayOrderId");
                    String product_id = jo.getString("lpoint");
                    String currency = jo.getString("channelType");
                    String channel = jo.getString("paymentType");
                    String revenue = jo.getString("money");
                    // adjust 1：创建订单事件
                    SDKTrackEvent.trackEventCreateOrder(YREPayActivity.this,uid,sc,ri,rl, icd,lunplayOrderId, ic,revenue, product_id,currency,channel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void closeWebView(String null1) {
            LogUtils.logInfo("===================================closeWebView:"+null1);
            if (!mActivity.isFinishing())
            mActivity.finish();
        }

        @JavascriptInterface
        public void closeWebView() {
            LogUtils.logInfo("===================================closeWebView:");
            if (!mActivity.isFinishing())
            mActivity.finish();
        }

        @JavascriptInterface
        public void close() {
            if (!mActivity.isFinishing())
                mActivity.finish();
        }
    }

    /**
     * Static debounce flag shared by all calls to webCallGooglePay.
     */
    private static boolean isRequesting = false;

    public void webCallGooglePay() {
        // The flag clears 1500 ms after it is set, whatever the request's result. Example: calls
        // at 0 ms and 800 ms send one request, while a call at 1600 ms sends another.
        if (isRequesting) return;
        isRequesting = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> isRequesting = false, 1500);
        CoreManager.getInstance().webCallGooglePay(getPackageName(), getAndroidID(YREPayActivity.this), uid, ic, sc,icd, ri, rl,tp, new CoreManager.RequestResultListener() {
            @Override
            public void onSuccess(String data) {
                runOnUiThread(()->{
                    try {
                        // The response is handed to googlePay as-is. Missing order fields throw,
                        // and the activity then closes.
                        googlePay(new JSONObject(data));
                    }catch (Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        showTs(mActivity, e.toString());
                        mActivity.finish();
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Any request failure closes the payment screen without a message.
                mActivity.finish();
            }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mIsShowed becomes true only when mUrl holds a value at pause time.
        mIsShowed = mUrl != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When mIsShowed is set and no chrome result has arrived, coming back to this screen
        // closes it.
        if (mIsShowed && TextUtils.isEmpty(mData)) {
            mActivity.finish();
        }
    }

    /**
     * Swaps the content view for a full-screen WebView. The bridge is added before loadUrl so the
     * page's scripts can reach it from the first load.
     */
    private void initWB(String url) {
        mWebView = new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mWebView);
        WebViewJsInterface jsInterface = new WebViewJsInterface();
        mWebView.addJavascriptInterface(jsInterface, "Callback");
        mWebView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        mWebView.setVerticalScrollBarEnabled(false);//垂直不显示小方块
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // 初始化webview
        WebSettings webViewSettings = mWebView.getSettings();
        // 设置是否启用web页面上的javascript代码
        webViewSettings.setJavaScriptEnabled(true);
        // Window opening and multiple windows are allowed so that page scripts can open new
        // windows.
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置这个对话允许使用Window特性
        webViewSettings.setSupportMultipleWindows(true);
        // 开启缩放支持
        webViewSettings.setSupportZoom(true);
        // 开启内置缩放控件
        webViewSettings.setBuiltInZoomControls(true);
        // Pinch zoom keeps working while the on-screen zoom buttons stay hidden.
        webViewSettings.setDisplayZoomControls(false);
        //设置可以访问文件
        webViewSettings.setAllowFileAccess(true);
        //支持DOM存储功能
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setGeolocationEnabled(true);
        // 自适应屏幕
        webViewSettings.setLoadWithOverviewMode(true);
        // Wide viewport with overview mode makes the page fit the screen width.
        webViewSettings.setUseWideViewPort(true);

        // Fixed at 100 so the system font scale does not resize the page text.
        webViewSettings.setTextZoom(100);
        webViewSettings.setMediaPlaybackRequiresUserGesture(false);
        // Pages loaded from file URLs may not read other files or other origins.
        webViewSettings.setAllowFileAccessFromFileURLs(false);
        webViewSettings.setAllowUniversalAccessFromFileURLs(false);
        // Under compatibility mode the platform decides which insecure subresources an HTTPS page
        // may still load.
        webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        mWebView.loadUrl(url);
    }

}
