/*
 * Exposes native calls to the page loaded in a WebView: the package name, a feature switch, and an
 * action dispatcher. The dispatcher routes string commands to an SDK for login, event tracking,
 * payment and complaints, or opens a URL in a custom tab. Methods marked @JavascriptInterface are
 * invoked from the page on a background thread, so every SDK or view call in action is posted to
 * the activity's UI thread. Login results flow back into the page by evaluating a
 * loginSuccess(...) script in the same WebView. Several branches strip surrounding double quotes
 * from their arguments before use.
 */
package com.obravex.drongo;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.zalrovik.sdk.ZALROVIK;
import com.zalrovik.sdk.bean.YRELoginBean;

import org.json.JSONException;
import org.json.JSONObject;

public class BDSDKInterface {

  private static final String TAG = "BDSDKInterface";
  private WebView webView;
  private MainActivity context;

  /**
   * Both references are held for the object's lifetime: the WebView receives login scripts, and
   * the activity supplies the context and the UI thread.
   */
  public BDSDKInterface(WebView webView, MainActivity context) {
    this.webView = webView;
    this.context = context;
  }

  /** 获取应用包名 */
  @JavascriptInterface
  public String getPackageName() {
    return context.getPackageName();
  }

  /** 开关判断，客服返回 false */
  @JavascriptInterface
  public boolean Switch(String type) {
    // 如果字符串以双引号开头和结尾，则移除
    if (type.startsWith("\"") && type.endsWith("\"")) {
      // Removes exactly one outer pair of quotes, so "\"kefu\"" becomes kefu while inner quotes
      // are kept.
      type = type.substring(1, type.length() - 1);
    }
    // 判断是否是客服
    if (type.equals("kefu")) {
      // Only the exact value kefu, after quote stripping, yields false. Any other string,
      // including an empty one, returns true.
      return false;
    } else {
      return true;
    }
  }

  /** 分发事件 */
  @JavascriptInterface
  public void action(String type, String msg) {
    Log.d(TAG, "action: " + type);
    Log.d(TAG, "action: " + msg);
    // Matching is exact and case-sensitive, so "Store Complaint" needs its space and capitals.
    // Unknown types fall through to the default branch and do nothing.
    switch (type) {
      case "login":
        context.runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // Runs on the UI thread. onLoginError has no body, so a failed login produces no
                // call back into the page.
                ZALROVIK.getInstance()
                    .login(
                        context,
                        new ZALROVIK.YFSDKLoginCallBack() {
                          @Override
                          public void onLoginSuccess(YRELoginBean loginBean) {

                            JSONObject json = new JSONObject();
                            JSONObject gameInfo = new JSONObject();
                            try {
                              gameInfo.put("sitecode", loginBean.getScd());
                              gameInfo.put("passport", loginBean.getUid());
                              gameInfo.put("t", loginBean.getT());
                              gameInfo.put("ck", loginBean.getCk());
                              // The page receives the fixed code 1406 and showVideo "true", with
                              // the session fields nested under toGameInfo. If a put fails, the
                              // partly filled object is still sent.
                              json.put("code", "1406");
                              json.put("showVideo", "true");
                              json.put("toGameInfo", gameInfo);
                            } catch (JSONException e) {
                              e.printStackTrace();
                            }

                            String jsCode = "loginSuccess(" + json.toString() + ");";
                            Log.d(TAG, "onSuccess: " + jsCode);

                            // The script is posted to the UI thread, where evaluateJavascript must
                            // run, instead of relying on the thread the SDK callback arrives on.
                            context.runOnUiThread(
                                new Runnable() {
                                  @Override
                                  public void run() {
                                    // 在UI线程中执行JS
                                    webView.evaluateJavascript(jsCode, null);
                                  }
                                });
                          }

                          @Override
                          public void onLoginError() {}
                        });
              }
            });

        break;
      case "report":
        context.runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // The event name is msg with one pair of outer quotes removed.
                String eventName = getString(msg);
                Log.e("Event", "==================cp 传过来的事件名称:" + msg);
                ZALROVIK.getInstance().trackEvent(context, eventName);
              }
            });
        break;
      case "openWindow":
        context.runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                String tempMsg = msg;
                // 如果msg以双引号开头和结尾，去掉双引号
                if (msg.startsWith("\"") && msg.endsWith("\"")) {
                  // For example, "\"abc\"" becomes abc. If the result is empty, it is logged and
                  // no tab opens.
                  tempMsg = msg.substring(1, msg.length() - 1);
                }
                if (TextUtils.isEmpty(tempMsg)) {
                  Log.e("Event", "==================openWindow url is empty");
                  return;
                }

                CustomTabsIntent builder = new CustomTabsIntent.Builder().build();
                // Launches from the static MainActivity.mainActivity rather than the stored
                // context.
                builder.launchUrl(MainActivity.mainActivity, Uri.parse(tempMsg));
              }
            });
        break;
      case "pay":
        context.runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // msg must be a JSON object containing every key read below. Invalid JSON or any
                  // missing key throws, which is printed and skips the payment call entirely.
                  JSONObject jsonObject = new JSONObject(msg);
                  String itemCode = jsonObject.getString("itemCode");
                  String itemName = jsonObject.getString("itemName");
                  String passport = jsonObject.getString("passport");
                  String serverCode = jsonObject.getString("serverCode");
                  String roleName = jsonObject.getString("itemName");
                  String roleId = jsonObject.getString("roleId");
                  String roleLevel = jsonObject.getString("roleLevel");
                  String token = jsonObject.getString("tokenParams");
                  // tokenParams is passed as the token argument. onPayFinished has no body, so the
                  // page is not notified when payment ends.
                  ZALROVIK.getInstance()
                      .pay(
                          context,
                          itemCode,
                          itemName,
                          passport,
                          serverCode,
                          roleName,
                          roleId,
                          roleLevel,
                          token,
                          new ZALROVIK.YFSDKPayCallBack() {
                            @Override
                            public void onPayFinished() {}
                          });

                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });
        break;
      case "Store Complaint":
        context.runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                ZALROVIK.getInstance().openComplaint(context);
              }
            });
        break;
      default:
        break;
    }
  }

  /**
   * Returns msg unchanged unless it both starts and ends with a double quote.
   */
  private String getString(String msg) {
    // 如果字符串以双引号开头和结尾，则移除
    if (msg.startsWith("\"") && msg.endsWith("\"")) {
      msg = msg.substring(1, msg.length() - 1);
    }
    return msg;
  }
}
