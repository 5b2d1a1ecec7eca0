/*
 * Bridge object whose @JavascriptInterface methods can be called from web page scripts. It opens
 * links in a Custom Tab, handles a purchase payload by logging it and showing a toast, and returns
 * the stored ad identifier.
 */
package com.obravex.drongo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustThirdPartySharing;

public class GJavascriptInterface {
    private Context context;

    public GJavascriptInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void openBrowser(String url){
        // The URL is parsed as given and opened in a Custom Tab with default styling.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    @JavascriptInterface
    public void event(String json) {

    }

    @JavascriptInterface
    public void payEvent(String json) {

    }

    @JavascriptInterface
    public void googlePay(String json) {
        Log.e("xiaopan",json);
        Toast.makeText(context,"谷歌订单号",Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public String getGAID(){
        Log.e("xiaopan", "getGAID: " );

        // Reads the same AdInfo preferences that AdjustEventImplImpl.saveAdInfo writes; googleId
        // wins, then adid, then an empty string.
        SharedPreferences sp = context.getSharedPreferences("AdInfo",Context.MODE_PRIVATE);
        String adid = sp.getString("googleId", sp.getString("adid", ""));
        Log.e("xiaopan", "getGAID: "+adid );

        return adid;
    }


    /**
     * Not annotated, so page scripts cannot call it; it sends Adjust third-party-sharing options
     * under google_dma with all three flags set to "1".
     */
    public void sendDMA(){
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);

        String eea = "1";
        String adPersonalization = "1";
        String adUserData = "1";

        adjustThirdPartySharing.addGranularOption("google_dma", "eea", eea);
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", adPersonalization);
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", adUserData);

        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }
}
