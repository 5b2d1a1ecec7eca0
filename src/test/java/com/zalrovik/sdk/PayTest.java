/*
 * Drives the in-app purchase flow from the game page to the server under Robolectric. Each test
 * starts the game activity and calls the page bridge's pay action. It then builds YREPayActivity
 * from the intent that the action started and checks what reached the backend: order creation,
 * purchase verification and trace events. It also checks the local pay-result table, dialogs,
 * toasts, and the Adjust and Firebase records. Backend switches such as failing, cut and orderCode
 * are set before pay() so that the order request sees them. Most checks go through
 * AppTestSupport.waitFor because the SDK answers on background threads and posts back to the main
 * looper.
 */
package com.zalrovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obravex.drongo.BDSDKInterface;
import com.obravex.drongo.MainActivity;
import com.zalrovik.sdk.config.AdjustEventConfig;
import com.zalrovik.sdk.dbhelper.PayResultDbHelper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppTestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Each field maps to an intent extra checked in payIntentCarriesOrderInfo: itemCode to ic,
     * passport to uid, serverCode to sc, roleId to ri, roleLevel to rl, tokenParams to tp.
     */
    private static final String PAY_JSON = "{\"itemCode\":\"gem_60\",\"itemName\":\"60 gems\",\"passport\":\"p100\","
            + "\"serverCode\":\"12\",\"roleId\":\"r7\",\"roleLevel\":\"30\",\"tokenParams\":\"tp1\"}";

    private Backend backend;
    private MainActivity game;
    private BDSDKInterface nativeBridge;

    @Before
    public void startGame() throws Exception {
        backend = AppTestSupport.backend();
        game = AppTestSupport.startGame();
        nativeBridge = AppTestSupport.nativeBridge(game);
        // Clearing after start-up means formsTo and traces only see requests made by the test
        // itself, not those sent while the game page loaded.
        backend.received.clear();
    }

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    /** The game page calls NativeOcClass.action("pay", json); the pay activity it starts comes up. */
    private YREPayActivity pay(String json) {
        nativeBridge.action("pay", json);
        // The bridge starts the activity asynchronously, so the wait lets Robolectric record it
        // first. getNextStartedActivity also removes the intent, so a second pay() in the same
        // test sees only its own.
        AppTestSupport.waitFor("pay started", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // setup() runs create, start and resume, which is where the activity sends its order
        // request.
        return Robolectric.buildActivity(YREPayActivity.class, intent).setup().get();
    }

    private List<Map<String, String>> traces(String event) {
        // Gives an empty list when no such event arrived yet, which is why callers poll it with
        // isEmpty or size.
        return backend.formsTo("/trace/event.do").stream().filter(form -> event.equals(form.get("event"))).toList();
    }

    private static boolean unpaidDialogShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matches on the "user canceled" message rather than on any dialog being shown.
        // String.valueOf turns a null message into "null" instead of throwing.
        return dialog != null && dialog.isShowing() && "user canceled".equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /** The first-pay check runs beside the order; its answer stores the flag. */
    private void waitForFirstPayCheck() {
        // Waiting here keeps the check's request from landing in a later test. Tests that preset
        // or clear the flag decide what this wait observes.
        AppTestSupport.waitFor("first pay flag",
                () -> "1".equals(SharedPreferencesSingleton.getInstance(game).getString("first_pay_one", "")));
    }

    private int payRows() {
        // Zero rows means no purchase is queued locally for resending.
        return new PayResultDbHelper(game).getAllPayResults().size();
    }

    @Test
    public void payIntentCarriesOrderInfo() {
        nativeBridge.action("pay", PAY_JSON);
        AppTestSupport.waitFor("pay started", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(YREPayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("gem_60", intent.getStringExtra("ic"));
        assertEquals("p100", intent.getStringExtra("uid"));
        assertEquals("12", intent.getStringExtra("sc"));
        assertEquals("r7", intent.getStringExtra("ri"));
        assertEquals("30", intent.getStringExtra("rl"));
        assertEquals("tp1", intent.getStringExtra("tp"));
    }

    @Test
    public void unpaidGooglePlayShowsErrorDialog() {
        YREPayActivity activity = pay(PAY_JSON);
        AppTestSupport.waitFor("error dialog", () -> unpaidDialogShown());
        waitForFirstPayCheck();
        Map<String, String> order = backend.formsTo("/pay/iapGc/google/init").get(0);
        assertEquals("gem_60", order.get("icd"));
        // The order form's sc is expected as "drongo12", built from serverCode 12 in PAY_JSON.
        assertEquals("drongo12", order.get("sc"));
        assertEquals("p100", order.get("psd"));
        AppTestSupport.waitFor("order trace", () -> !traces("create_order").isEmpty());
        // The SDK's own order id starts with LP; the same id later appears in the verification
        // data and in payment_completed.
        assertEquals("LP", traces("create_order").get(0).get("orderId").substring(0, 2));
        // With no purchase reported by billing, nothing is stored for repay.
        assertEquals(0, payRows());

        // Confirming the error dialog is what closes the pay activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("confirm closes", activity::isFinishing);
    }

    @Test
    public void confirmedPurchaseIsTrackedAndRemoved() throws Exception {
        // The billing client reports this purchase for the next flow, so the verification path
        // runs instead of the unpaid dialog.
        BillingClient.setTestPurchase(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"gem_60\",\"purchaseToken\":\"pt1\",\"purchaseState\":0}", "sig1"));
        // the first-pay check runs beside the order; an earlier check has already said "first pay"
        SharedPreferencesSingleton.getInstance(game).saveString("first_pay_one", "1");
        YREPayActivity activity = pay(PAY_JSON);
        AppTestSupport.waitFor("payment completed", () -> !traces("payment_completed").isEmpty());
        // The callback form carries the purchase signature and the purchase JSON, and that JSON
        // holds the SDK order id.
        Map<String, String> check = backend.formsTo("/pay/iapGc/google/callback").get(0);
        assertEquals("sig1", check.get("sign"));
        assertTrue(check.get("psdata").contains("\"obfuscatedAccountId\":\"LP"));
        Map<String, String> completed = traces("payment_completed").get(0);
        // The test expects 0.99 for gem_60 both here and as the Adjust revenue, in USD.
        assertEquals("0.99", completed.get("amount"));
        assertEquals(traces("create_order").get(0).get("orderId"), completed.get("orderId"));
        // A verified purchase leaves no row behind, and the activity has already finished by the
        // time payment_completed is traced.
        assertEquals(0, payRows());
        assertTrue(activity.isFinishing());
        AdjustEvent revenue = Adjust.events.stream()
                .filter(event -> AdjustEventConfig.ADJUST_PAY_KEY.equals(event.getEventToken())).findFirst().get();
        assertEquals(0.99, revenue.getRevenue(), 0.0);
        assertEquals("USD", revenue.getCurrency());
        // The first-recharge Adjust event fires because first_pay_one was preset to "1" above.
        assertTrue(Adjust.events.stream().anyMatch(event -> AdjustEventConfig.ADJUST_First_recharge_1.equals(event.getEventToken())));
        assertTrue(FirebaseAnalytics.getInstance(game).eventNames.contains("purchase"));
        AppTestSupport.waitFor("first recharge traces", () -> traces("ADJUST_First_recharge_1").size() >= 2);
    }

    @Test
    public void unconfirmedPurchaseIsTriedThreeTimesThenQueuedForRepay() throws Exception {
        // Every verification request fails while this path is in failing.
        backend.failing.add("/pay/iapGc/google/callback");
        BillingClient.setTestPurchase(new Purchase(
                "{\"orderId\":\"GPA.2\",\"productId\":\"gem_60\",\"purchaseToken\":\"pt2\",\"purchaseState\":0}", "sig2"));
        YREPayActivity activity = pay(PAY_JSON);
        AppTestSupport.waitFor("repay", () -> !traces("repay").isEmpty() && !traces("paycallbackfail").isEmpty());
        // Exactly three attempts precede one paycallbackfail trace. The repay trace names the
        // Google order id, and the purchase is kept as one row.
        assertEquals(3, backend.formsTo("/pay/iapGc/google/callback").size());
        assertEquals(1, traces("paycallbackfail").size());
        assertEquals("GPA.2", traces("repay").get(0).get("orderId"));
        assertEquals(1, payRows());
        AppTestSupport.waitFor("finish", activity::isFinishing);

        backend.failing.clear();
        // Resends the stored rows. Now that the backend answers, the fourth callback succeeds and
        // the row is deleted.
        GoogleIabOrdersHandler.start(game);
        AppTestSupport.waitFor("resent", () -> payRows() == 0);
        assertEquals(4, backend.formsTo("/pay/iapGc/google/callback").size());
    }

    @Test
    public void payPageOrderOpensPageWithCallbackBridge() throws Exception {
        // A fixed ANDROID_ID lets the web order's onid be checked below.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        backend.orderCode = "1000";
        // With the primary order request failing, the order goes once to the backup host. Its
        // orderCode 1000 answer opens the web pay page instead of billing.
        backend.failing.add("/pay/iapGc/google/init");
        YREPayActivity activity = pay(PAY_JSON);
        AppTestSupport.waitFor("pay page", () -> activity.mWebView != null);
        assertEquals(1, backend.formsTo("/backup/pay/iapGc/google/init").size());
        assertTrue(shadowOf(activity.mWebView).getLastLoadedUrl().startsWith("http://127.0.0.1:28080/cdn/pay/index.html?orderId=LP"));
        // The page talks back through the JavaScript interface named Callback. Its class is only
        // known at run time, so its methods are called by reflection; setAccessible lets the call
        // through even if the class is not public.
        Object callback = shadowOf(activity.mWebView).getJavascriptInterface("Callback");
        Method commitData = callback.getClass().getMethod("commitData", String.class);
        commitData.setAccessible(true);
        // commitData with ADJUST_AddToCart is expected to produce a create_order trace with
        // orderId W9 and channel card, taken from lunplayOrderId and paymentType.
        commitData.invoke(callback, "{\"eventName\":\"ADJUST_AddToCart\",\"lunplayOrderId\":\"W9\",\"lpoint\":\"60\","
                + "\"channelType\":\"USD\",\"paymentType\":\"card\",\"money\":\"0.99\"}");
        Method payMethod = callback.getClass().getMethod("pay", String.class);
        payMethod.setAccessible(true);
        // An empty pay request starts a web order at inapp/init.do and then billing. With no test
        // purchase set, billing ends in the unpaid dialog.
        payMethod.invoke(callback, "{}");
        AppTestSupport.waitFor("web order and its billing", () -> unpaidDialogShown());
        assertEquals("a1b2c3d4", backend.formsTo("/pay/iapGc/google/inapp/init.do").get(0).get("onid"));
        AppTestSupport.waitFor("cart trace", () -> traces("create_order").stream()
                .anyMatch(form -> "W9".equals(form.get("orderId")) && "card".equals(form.get("channel"))));
        // This flow is also expected to report createorderfail, besides the LP order's
        // create_order trace.
        AppTestSupport.waitFor("createorderfail report", () -> !traces("createorderfail").isEmpty());
        AppTestSupport.waitFor("order trace", () -> traces("create_order").stream().anyMatch(form -> form.get("orderId").startsWith("LP")));
    }

    @Test
    public void refusedOrderShowsMessageAndMissingUidCloses() {
        // Order code 1 makes the activity show the closed toast and finish.
        backend.orderCode = "1";
        YREPayActivity refused = pay(PAY_JSON);
        AppTestSupport.waitFor("refused", refused::isFinishing);
        assertEquals("Purchases are closed", ShadowToast.getTextOfLatestToast());
        waitForFirstPayCheck();

        // With an empty passport the activity finishes during setup, so no wait is needed.
        YREPayActivity noUid = pay(PAY_JSON.replace("p100", ""));
        assertTrue(noUid.isFinishing());

        // order answers that break off on both hosts close the pay page
        backend.orderCode = "9";
        // Answers on both hosts' order paths break off, and the test expects one createorderfail
        // trace per host.
        backend.cut.add("/pay/iapGc/");
        backend.cut.add("/backup/pay/iapGc/");
        // Clearing the flag makes waitForFirstPayCheck wait for this run's check to store it
        // again.
        SharedPreferencesSingleton.getInstance(game).saveString("first_pay_one", "");
        YREPayActivity cutOff = pay(PAY_JSON);
        AppTestSupport.waitFor("cut-off order closes", cutOff::isFinishing);
        AppTestSupport.waitFor("order failure reports", () -> traces("createorderfail").size() >= 2);
        waitForFirstPayCheck();
    }
}
