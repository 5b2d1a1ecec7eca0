/*
 * Calls the game WebView's client directly to see which resource requests it answers itself and
 * which it returns null for. Requests under the res path are compared against VersionManager. An
 * equal version is served from the local copy; a newer one is downloaded, written to the cache and
 * recorded. Setup clears the backend's request log, so each test counts only its own downloads.
 */
package com.obravex.drongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppTestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientProxyTest {

    /**
     * Base URL of game resources; the path after it is looked up in the version maps, so
     * "res/skin.json" here means bin/res/skin.json.
     */
    private static final String RES = "http://127.0.0.1:28080/res/";

    private Backend backend;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startGame() throws Exception {
        backend = AppTestSupport.backend();
        webView = AppTestSupport.gameView(AppTestSupport.startGame());
        client = shadowOf(webView).getWebViewClient();
        backend.received.clear();
    }

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void sameVersionIsAnsweredFromLocalCopyWithoutDownload() throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(webView, RES + "res/skin.json");
        assertEquals("{\"skin\":\"bundled\"}\n", body(response));
        assertEquals("application/json", response.getMimeType());
        assertTrue(backend.received.isEmpty());
    }

    @Test
    public void newerVersionIsDownloadedCachedAndRecorded() throws Exception {
        // js/game.js is at version 1 locally and 2 remotely. The proxy therefore fetches it once,
        // writes the cache file and raises the local version to "2".
        WebResourceResponse response = client.shouldInterceptRequest(webView, RES + "js/game.js?v=2");
        assertEquals("window.gameVersion = 2;\n", body(response));
        assertEquals("window.gameVersion = 2;\n", HotUpdateTest.read(HotUpdateTest.cacheFile("js/game.js")));
        assertEquals("2", VersionManager.single().localVersions.get("js/game.js"));
        assertEquals(1, backend.formsTo("/res/js/game.js").size());

        // The repeated request now finds equal versions, so the download count stays at one.
        body(client.shouldInterceptRequest(webView, RES + "js/game.js"));
        assertEquals(1, backend.formsTo("/res/js/game.js").size());
    }

    @Test
    public void requestsLeftToWebView() {
        // Null leaves the load to the WebView. That happens for excluded pages, URLs outside res,
        // paths with no manifest entry, failed downloads, and requests made once remoteVersion is
        // -1.
        assertNull(client.shouldInterceptRequest(webView, RES + "index.html"));
        assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1:28080/cdn/other.js"));
        assertNull(client.shouldInterceptRequest(webView, RES + "js/missing.js"));
        backend.failing.add("/res/js/");
        assertNull(client.shouldInterceptRequest(webView, RES + "js/game.js"));
        VersionManager.single().remoteVersion = -1;
        assertNull(client.shouldInterceptRequest(webView, RES + "res/skin.json"));
    }
}
