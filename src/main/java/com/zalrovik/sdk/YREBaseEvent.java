/*
 * Base type for event libraries whose default addEvent only logs and whose lifecycle hooks are
 * empty, so subclasses supply the real tracking. The static instance is set as a side effect of
 * construction and stays null until a subclass object exists.
 */
package com.zalrovik.sdk;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.zalrovik.sdk.utils.LogUtils;

/**
 * 事件库基类，BaseApplication.getBaseEventLib 返回它的实现；最后创建的实例由 getInstance 返回。
 */
public abstract class YREBaseEvent {

    private static YREBaseEvent instance;

    protected YREBaseEvent() {
        instance = this;
    }

    public static YREBaseEvent getInstance() {
        return instance;
    }

    void addEvent(String type, String cid) {
        LogUtils.logInfo("YREBaseEvent addEvent:" + type + " cid:" + cid);
    }

    void addEvent(String type) {
        LogUtils.logInfo("YREBaseEvent addEvent:" + type);
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    /**
     * 上报 Google DMA 授权（三项都为 "1"）
     */
    public void sendDMA() {
        // Passing null as the enabled flag leaves the overall sharing state unset and sends only
        // the granular google_dma options.
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", "1");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", "1");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", "1");
        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }
}
