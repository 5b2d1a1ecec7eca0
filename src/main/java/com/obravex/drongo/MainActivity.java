/*
 * Hosts a full-screen WebView shell. onCreate reads entry URLs from assets/config.json, sets up
 * the window and the WebView with two JavaScript bridges, registers file names in
 * WebViewClientProxy.exclude, and starts a hot update with itself as the callback. When the update
 * reports complete, the SDK is initialised and its result chooses the first page: the local entry
 * on success and the remote entry on failure. Later completions reload the current page instead.
 * The static mainActivity field is assigned early in onCreate because getConfig and both bridges
 * read it. Exiting requires a second back press within two seconds, which also saves the version.
 */
package com.obravex.drongo;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.girl.game.thrones.R;

import com.obravex.drongo.hotUpdate.HotUpdate;
import com.obravex.drongo.utils.GJavascriptInterface;
import com.obravex.drongo.utils.SimpleCallBack;
import com.obravex.drongo.utils.SimpleCallBackData;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.ZALROVIK;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SimpleCallBack {
    /**
     * Other classes reach assets, cache paths and the UI thread through this field, so it must be
     * set before they run.
     */
    public static MainActivity mainActivity;

    private static final String TAG = "MainActivity";
    public boolean isIntercept = true;// 是否拦截请求
    public String webServer = "";// 远程入口
    public String localResPath = "";// 本地资源入口
    public String remotePath = "";// 资源服务器地址
    public String assetRoot = "bin";// 入口资源目录名称
    public boolean isDebug = true;// 是否isDebug
    private int yreHost;

    private WebView webView;

    /**
     * Stays true until the first page load. After that, update completions reload instead of
     * loading a URL.
     */
    private boolean isInit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 调试支持
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // 主单例
        mainActivity = this;
        // If config.json is missing or lacks a key, any field not yet read keeps its empty
        // default, because the exception is only printed.
        try {
            JSONObject jsonObject = new JSONObject(getConfig());
            webServer = jsonObject.getString("main");
            remotePath = jsonObject.getString("remoteResPath");
            localResPath = jsonObject.getString("localResPath");
            Log.w(TAG, "远程入口:" + webServer + " 资源服务器地址：" + remotePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "初始化Window");
        // Must run before the WebView setup, because __initWindow inflates the layout that
        // contains the webView id.
        __initWindow();
        Log.d(TAG, "初始化WebView");
        __initWebView();
        // 初始化白名单
        __initExcludeList();



        // The callback is registered before update starts so that the completion can reach
        // simpleCallBackHandler.
        HotUpdate.single().updatedCallBack = this;

        // 热跟新
        HotUpdate.single().update();

    }

    /**
     * 初始化白名单
     */
    private void __initExcludeList() {
        // Adds six entry file names to the shared static collection WebViewClientProxy.exclude.
        WebViewClientProxy.exclude.add("index.html");
        WebViewClientProxy.exclude.add("style-mobile.css");
        WebViewClientProxy.exclude.add("style-desktop.css");
        WebViewClientProxy.exclude.add("main.js");
        WebViewClientProxy.exclude.add("favicon.ico");
        WebViewClientProxy.exclude.add("loadingBg.js");
    }

    @Override
    public void simpleCallBackHandler(Object data) {
        // The payload is cast to SimpleCallBackData, and a null payload is ignored.
        SimpleCallBackData callBackData = (SimpleCallBackData) data;
        if (callBackData == null) {
            return;
        }
        // 热更新完成

        if (callBackData.type == "complete") {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            // SDK init runs on each complete notification, and its boolean result chooses between
            // the local and remote entries.
            ZALROVIK.getInstance().init(MainActivity.this, new ZALROVIK.YFSDKInitCallBack() {
                @Override
                public void onInitResult(boolean success) {
                    // 在这里处理结果，例如更新UI
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Log.d("MainActivity", "热跟新完毕！");
                                if(isInit){
                                    // Query parameters are appended. For example, localResPath
                                    // index.html and package p.q give
                                    // index.html?packageName=p.q&os=android.
                                    webView.loadUrl(localResPath + "?packageName=" + getPackageName() + "&os=android");
                                    isInit = false;
                                }else{
                                    webView.reload();
                                }

                            } else {
                                Log.d("MainActivity", "热跟新完毕！");
                                if(isInit){
                                    String url = webServer + "?packageName=" + getPackageName() + "&os=android";
                                    webView.loadUrl(url);
                                    isInit = false;
                                }else{
                                    webView.reload();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 初始化Window
     */
    private void __initWindow() {
        // Must come before setContentView, which is why this method starts with it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 应用布局
        setContentView(R.layout.activity_main);
        // Sticky immersive mode lets system bars that are swiped in hide again by themselves.
        this.hideSystemUI();
    }

    public void hideSystemUI() {
        this.getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void __initWebView() {

        // webView就是WebView对象
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView = findViewById(R.id.webView);
        webView.getSettings().setMixedContentMode(0);

        webView.getSettings().setBlockNetworkImage(false);

        webView.setWebViewClient(new WebViewClientProxy());
        // The page sees GJavascriptInterface as injectedObject and BDSDKInterface under the name
        // NativeOcClass. Both receive mainActivity, which is set earlier in onCreate.
        webView.addJavascriptInterface(
                new GJavascriptInterface(MainActivity.mainActivity), "injectedObject");
        webView.addJavascriptInterface(new BDSDKInterface(webView, MainActivity.mainActivity), "NativeOcClass");
        // WebView启用JavaScript和DOM Storage
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 异步执行 JavaScript
        webView.evaluateJavascript(
                "window['complaint'] = 1; "
                        + "window['gradeLv'] = 16;",
                new ValueCallback<String>() {
                    // The flag script runs during setup, before any URL is loaded by this class,
                    // and its result is only logged.
                    @Override
                    public void onReceiveValue(String result) {
                        // 这里，result 包含了在 JavaScript 中执行的 return 语句的返回值
                        Log.d("WebView", "JS 执行结果: " + result);
                    }
                });
        webView.setWebChromeClient(new WebChromeClientProxy(true));
        // 启用一些常用的 WebSettings 标志

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // 启用自适应
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);

        // 禁用缓存和滚动条
        webView.clearCache(true);
        // Together with clearCache(true) just above, this makes each load bypass the WebView HTTP
        // cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    // 记录点击时间
    private long lastClickTime = 0;

    public void onBackPressed() {
        // 两次返回间隔小于 2000 毫秒则退出应用
        if (lastClickTime <= 0) {
            if ("KR".equals(YREHost.LANG)) {
                Toast.makeText(this, "앱을 종료하려면 뒤로가기 버튼을 다시 누르세요.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        this, "To exit the app, press the back button again.", Toast.LENGTH_SHORT)
                        .show();
            }
            // lastClickTime starts at 0, so this branch only arms the timer on the first press of
            // an instance.
            lastClickTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastClickTime < 2000) {
            // 保存版本号
            VersionManager.single().save2Local();

            // Exit happens only when the second press comes within 2000 ms: presses at t and
            // t+1500 exit, while a press at t+2500 takes the else branch and re-arms. The version
            // is saved before the process ends.
            System.exit(0);
        } else {
            // This re-arm prompt is always English, unlike the first prompt, which follows
            // YREHost.LANG.
            Toast.makeText(this, "To exit the app, press the back button again.", Toast.LENGTH_SHORT)
                    .show();
            lastClickTime = System.currentTimeMillis();
        }
    }

    // 读取Assets下的配置文件
    private String getConfig() {
        // Reads assets/config.json line by line and joins the lines without separators. On
        // failure, the text read so far is returned, and an empty result makes the JSON parse in
        // onCreate fail.
        AssetManager assetMgr = MainActivity.mainActivity.getAssets();
        StringBuilder sb = new StringBuilder();
        try {
            InputStream inputStream = assetMgr.open("config.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
