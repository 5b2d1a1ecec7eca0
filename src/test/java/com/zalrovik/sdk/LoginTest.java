/*
 * Follows SDK login from the game's native bridge, through the login activity's WebView, to the
 * result delivered back to the game page. Tests call the login page's JavaScript bridge methods by
 * reflection, as the page would. They check the login page URL, the JavaScript run in the game
 * WebView, saved preferences, Adjust and Firebase events, and the backend's trace forms. Review
 * mode, a bad result and a result arriving off the main thread are covered too.
 */
package com.zalrovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obravex.drongo.MainActivity;
import com.zalrovik.sdk.bean.YRELoginBean;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppTestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The login result as the page sends it; %s lets a test add fields to ggi, such as dataType
     * new.
     */
    private static final String LOGIN_JSON = "{\"ggi\":{\"uid\":\"p100\",\"t\":\"1700000000\",\"scd\":\"DRONGOANDROID\","
            + "\"ck\":\"ck9\",\"loginSource\":\"guest\"%s},\"cci\":{\"uid\":\"u1\",\"token\":\"tk1\",\"time\":\"1700000000\"}}";

    private Backend backend;
    private MainActivity game;
    private WebView gameView;

    @Before
    public void startGame() throws Exception {
        backend = AppTestSupport.backend();
        game = AppTestSupport.startGame();
        gameView = AppTestSupport.gameView(game);
    }

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    /** The game page calls NativeOcClass.action("login"); the login activity it starts comes up. */
    private YRELoginActivity openLogin() {
        AppTestSupport.nativeBridge(game).action("login", "");
        AppTestSupport.waitFor("login started", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(YRELoginActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is run through the full lifecycle, so the activity builds its WebView
        // and bridge.
        return Robolectric.buildActivity(YRELoginActivity.class, intent).setup().get();
    }

    /**
     * Finds a declared method of the WebAndroidBridge object by name and argument count and
     * invokes it. Where overloads share a count, the first match that getDeclaredMethods lists is
     * used.
     */
    static Object bridge(YRELoginActivity login, String method, Object... args) throws Exception {
        Object bridge = shadowOf(login.mWebView).getJavascriptInterface("WebAndroidBridge");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private boolean tracked(String event) {
        return backend.formsTo("/trace/event.do").stream().anyMatch(form -> event.equals(form.get("event")));
    }

    private static boolean adjusted(String token) {
        return Adjust.events.stream().map(AdjustEvent::getEventToken).anyMatch(token::equals);
    }

    @Test
    public void loginPageResultReachesGame() throws Exception {
        YRELoginActivity login = openLogin();
        assertTrue(shadowOf(login.mWebView).getLastLoadedUrl().startsWith(
                "http://127.0.0.1:28080/cdn/gc_file/webLogin/loginAds/index.html?isIPGame=Y&siteCode=DRONGOANDROID"));
        // Opening login on a first launch tracks call_first_login and records the Adjust
        // login-call event.
        AppTestSupport.waitFor("first login trace", () -> tracked("call_first_login"));
        assertTrue(adjusted("ADJUST_CALL_LOGIN_KEY"));

        // With dataType new, the game receives code 1406 and showVideo true, and both register and
        // login are traced.
        bridge(login, "chhCallRole", String.format(LOGIN_JSON, ",\"dataType\":\"new\""));
        AppTestSupport.waitFor("loginSuccess", () -> shadowOf(gameView).getLastEvaluatedJavascript().startsWith("loginSuccess"));
        // toGameInfo takes sitecode from ggi's scd and passport from ggi's uid.
        assertEquals("loginSuccess({\"code\":\"1406\",\"showVideo\":\"true\",\"toGameInfo\":{\"sitecode\":\"DRONGOANDROID\","
                + "\"passport\":\"p100\",\"t\":\"1700000000\",\"ck\":\"ck9\"}});", shadowOf(gameView).getLastEvaluatedJavascript());
        assertTrue(login.isFinishing());
        // The ggi uid is saved as passport and the cci token as token.
        assertEquals("p100", SharedPreferencesSingleton.getInstance(game).getString("passport", ""));
        assertEquals("tk1", SharedPreferencesSingleton.getInstance(game).getString("token", ""));
        AppTestSupport.waitFor("login traces", () -> tracked("register") && tracked("login"));
        Map<String, String> loginForm = backend.formsTo("/trace/event.do").stream()
                .filter(form -> "login".equals(form.get("event"))).findFirst().get();
        assertEquals("p100", loginForm.get("passport"));
        assertEquals("guest", loginForm.get("loginSource"));
    }

    @Test
    public void resultFromBridgeThreadIsDeliveredOnMainThread() throws Exception {
        AtomicReference<Boolean> onMainThread = new AtomicReference<>();
        // Login is started straight through the SDK entry, so the callback can record which thread
        // it runs on.
        ZALROVIK.getInstance().login(game, new ZALROVIK.YFSDKLoginCallBack() {
            @Override
            public void onLoginSuccess(YRELoginBean loginBean) {
                onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onLoginError() {
            }
        });
        YRELoginActivity login = Robolectric.buildActivity(YRELoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The WebView calls its JavaScript bridge on a thread of its own.
        Thread bridgeThread = new Thread(() -> {
            try {
                bridge(login, "chhCallRole", String.format(LOGIN_JSON, ""));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // join ensures the bridge call has returned before waiting. The callback must still arrive
        // through the main looper.
        bridgeThread.start();
        bridgeThread.join();
        AppTestSupport.waitFor("login result", () -> onMainThread.get() != null);
        assertTrue(onMainThread.get());
        AppTestSupport.waitFor("login trace", () -> tracked("login"));
    }

    @Test
    public void reviewModeLoadsLocalPageAndBadResultFails() throws Exception {
        // is_init true selects the audit login page, and FirstLaunch false keeps call_first_login
        // from being tracked.
        SharedPreferencesSingleton.getInstance(game).saveBoolean("is_init", true);
        SharedPreferencesSingleton.getInstance(game).saveBoolean("FirstLaunch", false);
        YRELoginActivity login = openLogin();
        assertTrue(shadowOf(login.mWebView).getLastLoadedUrl().startsWith(
                "http://127.0.0.1:28080/cdn/gc_file/auditLogin/index.html?isIPGame=Y&isStyle=4"));

        // A result that is not JSON closes the activity, shows the network error toast and tracks
        // loginfail.
        bridge(login, "chhCallRole", "not json");
        AppTestSupport.waitFor("login failure", login::isFinishing);
        assertEquals("If the network is abnormal, please contact customer service", ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitFor("loginfail report", () -> tracked("loginfail"));
        assertTrue(!tracked("call_first_login"));
    }

    @Test
    public void pageEventsAreTracked() throws Exception {
        YRELoginActivity login = openLogin();
        // The page events are called in turn. Register success must produce the Adjust register
        // event and a Firebase sign_up. The register page must produce a click_register trace, and
        // retention must produce an Adjust event and a trace.
        bridge(login, "registerSuccess");
        bridge(login, "openRegisterPage");
        bridge(login, "userRetention", "");
        bridge(login, "chhCallFb");
        assertTrue(adjusted("ADJUST_register"));
        assertTrue(adjusted("ADJUST_user_retention"));
        assertTrue(FirebaseAnalytics.getInstance(login).eventNames.contains("sign_up"));
        AppTestSupport.waitFor("page traces", () -> tracked("ADJUST_click_register") && tracked("user_retention")
                && tracked("call_first_login"));
    }
}
