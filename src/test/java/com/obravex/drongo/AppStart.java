package com.obravex.drongo;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppTestSupport;
import standin.Backend;

/**
 * The start command, not a test (surefire leaves it out by name): Robolectric plays the device,
 * the manifest's Application and MainActivity start against the stand-in backend, and once the
 * hot update and SDK init are done it prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Runs the whole start through AppTestSupport and only prints. It asserts nothing, so a
     * changed start still passes here.
     */
    @Test
    public void start() throws Exception {
        Backend backend = AppTestSupport.backend();
        MainActivity activity = AppTestSupport.startGame();
        WebView webView = AppTestSupport.gameView(activity);
        VersionManager versions = VersionManager.single();
        System.out.println("== hot update: local version " + versions.localVersion + ", remote version "
                + versions.remoteVersion + ", remote files " + versions.remoteVersions);
        // is_init in the zalrovik_sdk preferences is read as the review-mode flag that SDK init
        // stored.
        System.out.println("== SDK init answered by " + backend.formsTo("/odc/initVersion.do").size()
                + " request(s); review mode (is_init): " + activity.getSharedPreferences("zalrovik_sdk", 0).getBoolean("is_init", false));
        System.out.println("== game WebView loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
