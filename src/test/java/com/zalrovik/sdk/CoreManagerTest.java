/*
 * Exercises the SDK's CoreManager and the page's native bridge after the game has started against
 * the local backend. It covers event reporting, complaint and help pages, feature switches, form
 * posts and account deletion. Browser pages are checked through the ACTION_VIEW intents the
 * activity starts. Backend calls are checked through the forms the backend records per path, after
 * waiting for the asynchronous answers. Setup clears the started activities so each test sees only
 * its own.
 */
package com.zalrovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.obravex.drongo.BDSDKInterface;
import com.obravex.drongo.MainActivity;
import com.zalrovik.sdk.config.AdjustEventConfig;
import com.zalrovik.sdk.utils.CoreManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppTestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class CoreManagerTest {

    private Backend backend;
    private MainActivity game;
    private BDSDKInterface nativeBridge;

    @Before
    public void startGame() throws Exception {
        backend = AppTestSupport.backend();
        game = AppTestSupport.startGame();
        nativeBridge = AppTestSupport.nativeBridge(game);
        shadowOf(game).clearNextStartedActivities();
    }

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    /**
     * Waits until the activity has started something, takes it, and requires a view intent, which
     * is what opening a page in the browser gives.
     */
    private Intent nextBrowserIntent() {
        AppTestSupport.waitFor("browser", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /**
     * Collects one request outcome. A failure is stored as text beginning with "failure", so null
     * means no answer has arrived yet.
     */
    private static final class Answer implements CoreManager.RequestResultListener {
        final AtomicReference<String> data = new AtomicReference<>();

        @Override
        public void onSuccess(String result) {
            data.set(result);
        }

        @Override
        public void onFailure(Exception e) {
            data.set("failure " + e);
        }
    }

    /**
     * Waits for the answer, requires the backend success code 1000 in it, and returns the first
     * form posted to the path.
     */
    private Map<String, String> answered(Answer answer, String path) {
        AppTestSupport.waitFor(path, () -> answer.data.get() != null);
        assertTrue(answer.data.get(), answer.data.get().contains("\"code\":\"1000\""));
        return backend.formsTo(path).get(0);
    }

    @Test
    public void reportTracksAdjustTokenAndBackendTrace() {
        // The bridge gets its argument as a JSON string, hence the quotes. A report sends both an
        // Adjust event and a backend trace.
        nativeBridge.action("report", "\"ADJUST_start_game\"");
        AppTestSupport.waitFor("trace", () -> backend.formsTo("/tracesdk/trace/event.do").stream()
                .anyMatch(form -> "ADJUST_start_game".equals(form.get("event"))));
        // The Adjust token comes from AdjustEventConfig under the same name as the reported event,
        // and it must not be empty.
        assertEquals(AdjustEventConfig.ADJUST_start_game, Adjust.events.get(Adjust.events.size() - 1).getEventToken());
        assertFalse(AdjustEventConfig.ADJUST_start_game.isEmpty());
    }

    @Test
    public void complaintOpensPageInPortrait() throws Exception {
        SharedPreferencesSingleton.getInstance(game).saveString("passport", "p100");
        nativeBridge.action("Store Complaint", "");
        Uri page = nextBrowserIntent().getData();
        // The ip parameter depends on the machine, so it is read back and checked against this
        // host's interfaces rather than fixed.
        String ip = page.getQueryParameter("ip");
        assertEquals("http://127.0.0.1:28080/complaint/index.html?passport=p100&lang=EN&os=android&gamecode=DRONGO"
                + "&ip=" + ip + "&packageName=app.girl.game.thrones", page.toString());
        // No Wi-Fi here: the address is this machine's own IPv4.
        InetAddress address = InetAddress.getByName(ip);
        assertTrue(ip, address instanceof Inet4Address && !address.isLoopbackAddress()
                && NetworkInterface.getByInetAddress(address) != null);
        // Opening the complaint page also switches the activity to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());

        nativeBridge.action("openWindow", "\"http://127.0.0.1:28080/news\"");
        assertEquals("http://127.0.0.1:28080/news", nextBrowserIntent().getDataString());
    }

    @Test
    public void switchTurnsOffOnlyCustomerService() {
        // Switch accepts the name quoted or bare. "kefu" reads as off, while another name such as
        // "shop" reads as on.
        assertFalse(nativeBridge.Switch("\"kefu\""));
        assertFalse(nativeBridge.Switch("kefu"));
        assertTrue(nativeBridge.Switch("\"shop\""));
    }

    @Test
    public void formsPostedToBackend() {
        Answer login = new Answer();
        CoreManager.getInstance().login(game, game.getPackageName(), "onid1", login);
        Map<String, String> loginForm = answered(login, "/login/login/v3/logininit");
        // Login posts version v1.3 and the site code DRONGOANDROID.
        assertEquals("v1.3", loginForm.get("version"));
        assertEquals("DRONGOANDROID", loginForm.get("scd"));

        Answer storage = new Answer();
        CoreManager.getInstance().checkPayStorage(game.getPackageName(), "u1", "p100", "gem_60", "007",
                "desc", "r7", "30", "tp1", "tag", storage);
        // Only the arrival of an answer is awaited here, not a success code; the posted form is
        // checked instead.
        AppTestSupport.waitFor("storage", () -> storage.data.get() != null);
        assertEquals("drongo7", backend.formsTo("/pay/iapGc/google/init").get(0).get("sc"));
        assertEquals("u1", backend.formsTo("/pay/iapGc/google/init").get(0).get("onid"));

        Answer role = new Answer();
        CoreManager.getInstance().sendRoleMessage("p100", "s1", "Server 1", "r7", "Hero", "30", role);
        assertEquals("s1", answered(role, "/role/log.do").get("serverCode"));

        Answer firstPay = new Answer();
        CoreManager.getInstance().checkPayISFrist("p100", firstPay);
        assertEquals("p100", answered(firstPay, "/apps/pay/payInfo.do").get("passport"));
        // For this passport the backend answer marks first_pay_one as "1".
        assertTrue(firstPay.data.get().contains("\"first_pay_one\":\"1\""));

        // A cut path makes the request fail, which reaches the listener through onFailure.
        backend.cut.add("/apps/pay/payInfo.do");
        Answer cutOff = new Answer();
        CoreManager.getInstance().checkPayISFrist("p100", cutOff);
        AppTestSupport.waitFor("cut-off answer", () -> cutOff.data.get() != null);
        assertTrue(cutOff.data.get(), cutOff.data.get().startsWith("failure"));
    }

    @Test
    public void accountDeletionAsksFirst() {
        CoreManager.getInstance().delUserCache(game);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the confirmation dialog sends no deletion request.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.waitFor("cancel", () -> !dialog.isShowing());
        assertTrue(backend.formsTo("/delUserCache.do").isEmpty());

        // the backend refuses this deletion, so the app does not exit
        backend.failing.add("/login/login/delUserCache.do");
        SharedPreferencesSingleton.getInstance(game).saveString("passport", "p100");
        CoreManager.getInstance().delUserCache(game);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming posts the deletion form with the passport saved just before.
        AppTestSupport.waitFor("deletion posted", () -> !backend.formsTo("/delUserCache.do").isEmpty());
        assertEquals("p100", backend.formsTo("/delUserCache.do").get(0).get("passport"));
    }

    @Test
    public void helpAndCommunityOpenTheirPages() {
        CoreManager.getInstance().openCommunity(game);
        assertEquals("http://127.0.0.1:28080/community/index.html", nextBrowserIntent().getDataString());

        // The help page URL carries sc made from the lowercase game code followed by the given
        // "12".
        CoreManager.getInstance().aiHelp(game, "s1", "12", "Hero", "30");
        String help = nextBrowserIntent().getDataString();
        assertTrue(help.startsWith("http://127.0.0.1:28080/cdn/customer_service/index.html?"));
        assertTrue(help.contains("sc=drongo12"));

        String gameCode = YREHost.GC;
        try {
            // With GC set to ENJXMCG, aiHelp first shows a dialog and starts nothing. The page
            // opens only after the positive button, with gc in its URL. GC is static, so the
            // finally block restores it.
            YREHost.GC = "ENJXMCG";
            CoreManager.getInstance().aiHelp(game, "s1", "12", "Hero", "30");
            assertNull(shadowOf(game).peekNextStartedActivity());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(nextBrowserIntent().getDataString().contains("gc=ENJXMCG"));
        } finally {
            YREHost.GC = gameCode;
        }
    }
}
