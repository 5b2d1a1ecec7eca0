/*
 * Starts the game activity under Robolectric against the local backend. It checks the WebView
 * setup, the page chosen from the SDK init answer, the language of the back-press toast, and the
 * writing of local versions to the manifest. Tests share MainActivity.mainActivity and the
 * VersionManager singleton, so each one ends with finishAppStart.
 */
package com.obravex.drongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obravex.drongo.utils.FileSaveTask;
import com.obravex.drongo.utils.GJavascriptInterface;
import com.obravex.drongo.utils.SimpleCallBackData;
import com.zalrovik.sdk.YREHost;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.AppTestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Query appended to every game page URL, carrying the package name and the OS.
     */
    private static final String QUERY = "?packageName=app.girl.game.thrones&os=android";

    private WebView start() {
        return AppTestSupport.gameView(AppTestSupport.startGame());
    }

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    @Test
    public void startSetsUpWebViewAndLoadsGameAfterHotUpdate() throws Exception {
        Backend backend = AppTestSupport.backend();
        WebView webView = start();
        // After hot update the WebView loads index.html from the local server, with the query
        // added.
        assertEquals("http://127.0.0.1:28080/res/index.html" + QUERY, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("injectedObject") instanceof GJavascriptInterface);
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeOcClass") instanceof BDSDKInterface);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof WebViewClientProxy);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof WebChromeClientProxy);
        // index.html is in the proxy's exclusion set, which is why the proxy leaves that request
        // to the WebView.
        assertTrue(WebViewClientProxy.exclude.contains("index.html"));
        assertEquals(1, backend.formsTo("/res/version.txt").size());
        // A start sends exactly one version fetch, and the SDK init form carries the game code as
        // gc.
        assertEquals("DRONGO", backend.formsTo("/odc/initVersion.do").get(0).get("gc"));
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(log -> log.msg.equals("onResume")));
    }

    @Test
    public void reviewTagLoadsLocalEntryAndLaterCompletionReloads() throws Exception {
        // An init tag of "1" from the backend makes the start load audit.html instead of
        // index.html.
        AppTestSupport.backend().initTag = "1";
        WebView webView = start();
        assertEquals("http://127.0.0.1:28080/res/audit.html" + QUERY, shadowOf(webView).getLastLoadedUrl());

        // A complete callback after start reloads the current page rather than loading a new URL,
        // so the last URL stays audit.html.
        MainActivity.mainActivity.simpleCallBackHandler(new SimpleCallBackData("complete", 1f));
        AppTestSupport.waitFor("reload", () -> shadowOf(webView).getReloadInvocations() == 1);
        assertEquals("http://127.0.0.1:28080/res/audit.html" + QUERY, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void firstBackPressShowsToastInGameLanguage() throws Exception {
        AppTestSupport.backend();
        start();
        String lang = YREHost.LANG;
        try {
            // The first press only shows the exit hint; with the default LANG that hint is in
            // English.
            MainActivity.mainActivity.onBackPressed();
            assertEquals("To exit the app, press the back button again.", ShadowToast.getTextOfLatestToast());
            YREHost.LANG = "KR";
            // A fresh start with LANG set to KR shows the KR hint instead. LANG is static, so the
            // finally block restores it for other tests.
            AppTestSupport.startGame().onBackPressed();
            assertEquals("앱을 종료하려면 뒤로가기 버튼을 다시 누르세요.", ShadowToast.getTextOfLatestToast());
        } finally {
            YREHost.LANG = lang;
        }
    }

    @Test
    public void saveToLocalWritesLocalVersionsAsManifestLines() throws Exception {
        AppTestSupport.backend();
        start();
        java.io.File manifest = HotUpdateTest.cacheFile("manifest.txt");
        manifest.delete();
        // Clearing localVersions and adding one entry makes the output fixed. It is one line:
        // version, path, a trailing space, then the newline.
        VersionManager.single().localVersions.clear();
        VersionManager.single().putVersion("js/game.js", "7", VersionManager.single().localVersions);
        VersionManager.single().save2Local();
        // save2Local writes asynchronously, so the test polls the log for its success message
        // before reading the file.
        AppTestSupport.waitFor("manifest saved", () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("写入版本信息成功！")));
        assertEquals("7 js/game.js \n", HotUpdateTest.read(manifest));
        assertNotNull(MainActivity.mainActivity);

        AtomicReference<SimpleCallBackData> saved = new AtomicReference<>();
        FileSaveTask task = new FileSaveTask();
        task.loadCallBack = data -> saved.set((SimpleCallBackData) data);
        // Used directly, FileSaveTask reports through loadCallBack with a SimpleCallBackData of
        // the complete type.
        task.save(manifest, VersionManager.single().localVersions);
        AppTestSupport.waitFor("save reported", () -> saved.get() != null);
        assertEquals(SimpleCallBackData.TYPE_COMPLETE, saved.get().type);
    }
}
