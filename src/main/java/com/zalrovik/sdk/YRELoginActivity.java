/*
 * Shows a full-screen WebView login page and turns the page's JavaScript calls into SDK login
 * results. onCreate hides the system bars, then login picks one of two URLs by the stored
 * "is_init" flag, and setWebView builds the WebView with a WebAndroidBridge exposed as
 * "WebAndroidBridge". The page drives the flow: chhCallRole passes login JSON, saveLoginInfo
 * stores it and builds a YRELoginBean, and notifySuccess or notifyError reports to the callback
 * from ZALROVIK.getInstance() and finishes. chhCallFb runs Facebook login, whose result returns
 * through onActivityResult and is pushed back into the page.
 */
package com.zalrovik.sdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.bean.YRELoginBean;
import com.zalrovik.sdk.constant.Constant;
import com.zalrovik.sdk.utils.CoreManager;
import com.zalrovik.sdk.utils.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调起登录窗口 加载登录h5，并获取登录返回参数
 */
public class YRELoginActivity extends YREBaseActivity {

    /**
     * Replaced by a new instance on each setWebView call; the Facebook Graph callback also reads
     * it to push the token into the current page.
     */
    public WebView mWebView;
    /**
     * Stays null until the page calls chhCallFb; onActivityResult forwards results only once it is
     * set.
     */
    private CallbackManager mCallbackManager;
    private static final String TAG = YRELoginActivity.class.getSimpleName();
    int count;


    /**
     * Cleared in onChromeResult and onDestroy; both check for null and isShowing first, so a
     * missing or hidden dialog is left alone.
     */
    private AlertDialog mLoginTip;

    private String mUrl;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 28 the content may draw into a short-edge display cutout; from API 30 the
        // insets controller hides the status and navigation bars, and on 28–29 the legacy
        // immersive flags do the same. Below API 28 the window is left as is.
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
                window.getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
        // Runs on every onCreate, so a recreated activity builds a fresh WebView and reloads the
        // login page.
        login();

    }


    /**
     * 登录
     */
    private void login() {
        // When "is_init" is true, the YF_ANDROID_LOCAL page is loaded with isStyle=4 and the adid;
        // otherwise the YF_ANDROID_LOGIN page is loaded.
        boolean isInit = SharedPreferencesSingleton.getInstance(this).getBoolean("is_init", false);
        if (isInit) {
            // siteCode is GC with "ANDROID" appended: for GC "ABC" the query holds
            // siteCode=ABCANDROID and gameCode=ABC.
            String url = YREHost.YF_ANDROID_LOCAL + "isIPGame=Y&isStyle=4&siteCode=" +
                    YREHost.GC + "ANDROID" + "&os=android" + "&googleAdid=" + YREAdBean.getGoogleAdId() + "&adid="
                    + YREAdBean.getAdid() + "&language=" + YREHost.LANG + "&gameCode=" + YREHost.GC + "&onid=" + YREAdBean.getGoogleAdId()
                    + "&packageName=" + getPackageName();
            LogUtils.logInfo("loginUrl:" + url);
            chromeBrowserLoad(url);
        } else {
            //正常走登录页面逻辑
            final boolean firstLaunch = SharedPreferencesSingleton.getInstance(this).getBoolean("FirstLaunch", true);
            if (firstLaunch) {
                YREBaseEvent.getInstance().addEvent(AdjustName.ADJUST_CALL_LOGIN_KEY,"");
                SDKTrackEvent.trackCallFirstLogin(this);
                SharedPreferencesSingleton.getInstance(this).saveBoolean("FirstLaunch", false);
            }
            // isnofacebook is "1" only when GC equals "FZHFEN"; for any other code the parameter
            // is still sent, but with an empty value.
            String url = YREHost.YF_ANDROID_LOGIN + "isIPGame=Y&siteCode=" +
                    YREHost.GC + "ANDROID" + "&os=android" + "&language=" + YREHost.LANG + "&gameCode=" + YREHost.GC + "&onid=" + YREAdBean.getGoogleAdId()
                    + "&packageName=" + getPackageName() + "&isnofacebook=" + ((YREHost.GC.equals("FZHFEN")) ? "1" : "");
            LogUtils.logInfo("loginUrl:" + url);
            chromeBrowserLoad(url);
        }
    }


    /**
     * Both login URLs go through this one entry point, which builds the WebView and loads the URL.
     */
    protected void chromeBrowserLoad(String url) {
        setWebView(url);
    }

    /**
     * Records the exception in Crashlytics and reports the request URL, message and full stack
     * trace under Constant.LOGINFAIL. It then posts the toast, dialog close, onLoginError callback
     * and finish to the UI thread, so callers can run on any thread.
     */
    private void notifyError(Exception exception) {
        FirebaseCrashlytics.getInstance().recordException(exception);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        String stackTraceResult = sw.toString();
        SDKTrackEvent.reportLog(this,"login \n"+CoreManager.requestUrl+"\nException: " + exception.toString() + "\nStackTrace: " + stackTraceResult, Constant.LOGINFAIL);
        runOnUiThread(() -> {
            //登录失败
            Toast.makeText(this, "If the network is abnormal, please contact customer service", Toast.LENGTH_LONG).show();
            disDialog();
            ZALROVIK.getInstance().getYFSDKLoginCallBack().onLoginError();
            finish();
        });
    }

    /**
     * A null bean is what saveLoginInfo returns when the JSON can't be parsed, so it is sent down
     * the error path. On success the Crashlytics user id is set to the bean's uid before the
     * callback runs and the activity finishes.
     */
    private void notifySuccess(YRELoginBean loginBean) {
        if (loginBean == null) {
            notifyError(new RuntimeException("The login information is empty"));
            return;
        }
        //登录成功埋点
        YREBaseEvent.getInstance().addEvent(AdjustName.ADJUST_LOGIN_KEY,"");
        FirebaseCrashlytics.getInstance().setUserId(loginBean.getUid());
        ZALROVIK.getInstance().getYFSDKLoginCallBack().onLoginSuccess(loginBean);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK delivers onSuccess, onCancel or onError only after the activity result
        // has been handed to its CallbackManager.
        super.onActivityResult(requestCode, resultCode, data);
        if (this.mCallbackManager != null) {
            this.mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * The result string is ignored; the only effect is closing any login dialog that is showing.
     */
    @Override
    protected void onChromeResult(String result) {
        //关闭登录提示框
        if (mLoginTip != null && mLoginTip.isShowing()) {
            mLoginTip.dismiss();
            mLoginTip = null;
        }
    }

    /**
     * FirebaseTrackingApi.trackLogin runs before parsing, so it fires even when the JSON turns out
     * to be invalid.
     */
    private YRELoginBean saveLoginInfo(String loginJson) {
        FirebaseTrackingApi.trackLogin(this);
        YRELoginBean loginBean = null;
        try {
            JSONObject loginJsonObj = new JSONObject(loginJson);
            LogUtils.logInfo("login reqoseon:" + loginJson);
            // getJSONObject throws when "ggi" or "cci" is missing, so the catch leaves loginBean
            // null. Inside them optString gives "" for any missing key, so absent fields are
            // stored as empty strings rather than failing.
            JSONObject ggiJson = loginJsonObj.getJSONObject("ggi");
            JSONObject cciJson = loginJsonObj.getJSONObject("cci");
            //保存登录返回信息
            String uid = cciJson.optString("uid");
            String token = cciJson.optString("token");
            String time = cciJson.optString("time");
            String uick = cciJson.optString("uick");
            SharedPreferencesSingleton.getInstance(this).saveString("uid", uid);
            SharedPreferencesSingleton.getInstance(this).saveString("token", token);
            SharedPreferencesSingleton.getInstance(this).saveString("time", time);
            // The ggi uid is saved as "passport", apart from the cci uid stored under "uid".
            SharedPreferencesSingleton.getInstance(this).saveString("passport", ggiJson.optString("uid"));
            SharedPreferencesSingleton.getInstance(this).saveString("siteCode", ggiJson.optString("scd"));//站點代碼

            SharedPreferencesSingleton.getInstance(this).saveString("time", time);
            SharedPreferencesSingleton.getInstance(this).saveString("uick", uick);
            String loginSource, userName;
            // An empty or missing dataType records only a login event; any other value records a
            // register event followed by a login event, with the same uid and loginSource.
            if (TextUtils.isEmpty(ggiJson.optString("dataType"))) {
                // userName 即 ggiJson的uid值
                userName = ggiJson.optString("uid");
                loginSource = ggiJson.optString("loginSource");
                SDKTrackEvent.trackEventLogin(this, userName, loginSource);  //登录事件埋点
            } else {
                userName = ggiJson.optString("uid");
                loginSource = ggiJson.optString("loginSource");
                SDKTrackEvent.trackEventRegister(this, userName, loginSource);  //注册事件埋点
                SDKTrackEvent.trackEventLogin(this, userName, loginSource);
            }
            mUrl = null;
            // The bean takes only ggi fields, in the order uid, t, scd, ck.
            loginBean = new YRELoginBean(ggiJson.optString("uid"), ggiJson.optString("t"), ggiJson.optString("scd"), ggiJson.optString("ck"));
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return loginBean;
    }

    /**
     * 关闭Activity时关闭登录提示框
     */
    @Override
    protected void onDestroy() {
        // Closes any login dialog still showing when the activity is destroyed.
        super.onDestroy();
        //关闭登录提示框
        if (mLoginTip != null && mLoginTip.isShowing()) {
            mLoginTip.dismiss();
            mLoginTip = null;
        }
    }

    /**
     * Each call creates a new WebView and sets it as the whole content view, replacing any earlier
     * one.
     */
    private void setWebView(String url) {
        // Remote debugging of the page is switched on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        mWebView = new WebView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(layoutParams);
        setContentView(mWebView);
        // The bridge is added before loadUrl, so the page's scripts can reach it as soon as they
        // run.
        mWebView.addJavascriptInterface(new WebAndroidBridge(), "WebAndroidBridge");
        mWebView.setHorizontalScrollBarEnabled(false); //水平不显示滚动条  true: 显示
        mWebView.setVerticalScrollBarEnabled(false); //垂直不显示滚动条
        mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        WebSettings webSettings = mWebView.getSettings();
        // LOAD_NO_CACHE together with clearCache(true) makes each load fetch the login page from
        // the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.clearCache(true);
        webSettings.setJavaScriptEnabled(true);//WebView启用JavaScript
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webSettings.setSupportMultipleWindows(true); // 支持多窗口
        webSettings.setSupportZoom(true);  //支持缩放
        webSettings.setBuiltInZoomControls(true); //启用内置缩放控件
        webSettings.setDisplayZoomControls(false);  //隐藏缩放按钮
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadWithOverviewMode(true); //设置加载进来的页面自适应手机屏幕
        webSettings.setUseWideViewPort(true); // 支持viewport
        webSettings.setTextZoom(100); //设置在WebView内容的文本缩放百分比。 默认值是100，使用75到150之间的值有意义。
        // 当 HTML5 video 标签属性设置为 autoplay 时，如果这个属性设置为 false 的话，视频将不会自动被播放，需要用户手动触发播放。
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Compatibility mode lets an https page load some http subresources, such as images, but
        // not others.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // On ACTION_DOWN, puts the screen size and touch point into a JSON object and logs the
        // point; returning false lets the WebView still handle the touch.
        mWebView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float rx = event.getX();
                float ry = event.getY();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;  // 屏幕宽度（像素）
                int screenHeight = metrics.heightPixels;  // 屏幕高度（像素）
                JSONObject positionInfo = new JSONObject();
                try {
                    positionInfo.put("screenWidth", screenWidth);
                    positionInfo.put("screenHeight", screenHeight);
                    positionInfo.put("x", rx);
                    positionInfo.put("y", ry);
                    Log.d(TAG, "WebView onTouchEvent : " + rx + " " + ry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        });
        mWebView.loadUrl(url);

    }

    private class WebAndroidBridge {
        private WebAndroidBridge() {
        }

        @JavascriptInterface
        public void Callback(String str) {
            LogUtils.logInfo(TAG + "-JSCallback Callback: " + str);
        }


        @JavascriptInterface
        public void registerSuccess() {
            Log.d(TAG + "-JSCallback", "registerSuccess");
            YREBaseEvent.getInstance().addEvent(AdjustName.ADJUST_register,"event");
            FirebaseTrackingApi.trackRegister(YRELoginActivity.this);
        }

        @JavascriptInterface
        public void openRegisterPage() {
            Log.d(TAG + "-JSCallback", "openRegisterPage");
            SDKTrackEvent.trackGamaeEvent(YRELoginActivity.this, "ADJUST_click_register");
        }

        @JavascriptInterface
        public void loginCallback(String str) {
            Log.d(TAG + "-JSCallback", "loginSuccess: " + str);
        }

        @JavascriptInterface
        public void chhCallRole(String str) {
            Log.d(TAG + "-JSCallback", "chhCallRole");
            // Parsing and saving run on the bridge thread; only the callback and finish are posted
            // to the UI thread.
            YRELoginBean loginBean = saveLoginInfo(str);
            runOnUiThread(() -> notifySuccess(loginBean));
        }


        @JavascriptInterface
        public void chhCallFb() {
            // A still-valid token is logged out first, so each call runs a new Facebook login.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                LoginManager.getInstance().logOut();
            }
            // A new CallbackManager is made for each call and kept in the field, so that
            // onActivityResult can forward the login result to it.
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken accessToken = loginResult.getAccessToken();
                            // Asks the Graph API for id and name. If the response has JSON, the
                            // page function FacebookForAndroid gets the token and the name, or the
                            // user id when the name is empty; with no JSON the page hears nothing.
                            GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                    (jsonObject, response) -> {
                                        JSONObject jsonObject1 = response.getJSONObject();
                                        if (jsonObject1 != null) {
                                            String loginName = jsonObject1.optString("name", null);
                                            LogUtils.logInfo(
                                                    "accessToken:" + accessToken.getToken() + ",loginName:" + loginName + ",userId:" +
                                                            accessToken.getUserId());
                                            mWebView.loadUrl(
                                                    "javascript:FacebookForAndroid('" + accessToken.getToken() + "','" + (
                                                            TextUtils.isEmpty(
                                                                    loginName) ? accessToken.getUserId() :
                                                                    loginName) + "')");
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException error) {
                            FirebaseCrashlytics.getInstance().recordException(error);
                        }
                    });
            // The callback is registered before login starts, so the result has a handler when it
            // comes back.
            LoginManager.getInstance().logInWithReadPermissions(YRELoginActivity.this, Arrays.asList("public_profile", "email"));
        }

        @JavascriptInterface
        public void userRetention(String str){
            Log.d(TAG + "-JSCallback", "userRetention");
            YREBaseEvent.getInstance().addEvent(AdjustName.ADJUST_user_retention,"user_retention");
            SDKTrackEvent.trackUseRetentiont(YRELoginActivity.this);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Does the same logging as the WebView listener for touches the activity itself receives,
        // then lets the default handling run.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float rx = event.getX();
            float ry = event.getY();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;  // 屏幕宽度（像素）
            int screenHeight = metrics.heightPixels;  // 屏幕高度（像素）
            JSONObject positionInfo = new JSONObject();
            try {
                positionInfo.put("screenWidth", screenWidth);
                positionInfo.put("screenHeight", screenHeight);
                positionInfo.put("x", rx);
                positionInfo.put("y", ry);
                Log.d(TAG, "onTouchEvent: " + rx + " " + ry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The empty body means the back key does not close the login screen; in the code shown, it
     * closes only through finish in notifySuccess or notifyError.
     */
    @Override
    public void onBackPressed() {
    }
}
