package com.obravex.drongo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.girl.game.thrones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppTestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsGameAfterHotUpdate() throws Exception {
        Backend backend = AppTestSupport.backend();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        AppTestSupport.waitFor("game url", () -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:28080/res/index.html?packageName=app.girl.game.thrones&os=android",
                shadowOf(webView).getLastLoadedUrl());
    }
}
