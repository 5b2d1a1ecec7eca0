/*
 * WebChromeClient that, when built with isDebug true, logs each page console message with its
 * source and line to logcat, then leaves handling to the default implementation.
 */
package com.obravex.drongo;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class WebChromeClientProxy extends WebChromeClient {
    private static final String TAG = "WebChromeClientProxy";
    private final boolean isDebug;

    /**
     * @param isDebug 为 true 时输出网页的控制台日志
     */
    public WebChromeClientProxy(boolean isDebug) {
        this.isDebug = isDebug;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (isDebug) {
            // Format is 'message -- source:line', for example 'ready -- game.js:12'.
            Log.d(TAG, consoleMessage.message() + " -- " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
        }
        return super.onConsoleMessage(consoleMessage);
    }
}
