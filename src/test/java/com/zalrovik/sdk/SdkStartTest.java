/*
 * Checks SDK start-up under Robolectric: what the Application does at launch, and ZALROVIK.init
 * against the backend's init endpoint. The init answers are shaped by the backend's initTag,
 * initCode, failing and cut settings. init's callback result is captured in an AtomicReference.
 * True or false means init answered; null while a CustomDialog is showing means it stopped at the
 * dialog. Failures are counted through initfail traces, whose totals grow across every init call
 * within a test.
 */
package com.zalrovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.config.AppInfoConfig;
import com.zalrovik.sdk.dialog.CustomDialog;
import com.zalrovik.sdk.utils.DeviceIdManager;
import com.zalrovik.sdk.utils.ResourceIdUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.AppTestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.backend();
    }

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    @Test
    public void applicationStartReadsConfigsStartsAdjustAndActivates() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the backup host and the backup init URL built from it point at the local backend
        // port.
        assertEquals("http://127.0.0.1:28080/backup/", AppInfoConfig.backup_host);
        assertEquals("http://127.0.0.1:28080/backup/mobile/odc/initVersion.do", YREHost.YF_BACKUP_INIT);
        assertEquals("apptok0drongo", Adjust.config.getAppToken());
        // The Application replaces the default uncaught-exception handler with the SDK's crash
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof com.zalrovik.sdk.crash.CrashHandler);
        // Robolectric has no Play Store, so the install referrer reports unavailable and the app
        // logs that reason.
        assertTrue(ShadowLog.getLogsForTag("LogController").stream()
                .anyMatch(log -> log.msg.contains("Referrer unavailable: Feature not supported")));

        // Activation is sent from a background thread, so its attribution trace is awaited before
        // it is read.
        AppTestSupport.waitFor("activation", () -> !backend.formsTo("/trace/attribution.do").isEmpty());
        assertEquals("activate", backend.formsTo("/trace/attribution.do").get(0).get("event"));
        // After activation the test expects costAmount to be stored as the text "null".
        assertEquals("null", SharedPreferencesSingleton.getInstance(app).getString("costAmount", ""));
        assertFalse(YREAdBean.getGoogleAdId().isEmpty());
        // The Google ad id is expected to double as the device id that DeviceIdManager returns.
        assertEquals(YREAdBean.getGoogleAdId(), DeviceIdManager.getInstance(app).getDeviceIdSync());
    }

    private long initFailReports() {
        // Counts every initfail trace since the backend was reset, so each test's threshold covers
        // all of its init calls.
        return backend.formsTo("/trace/event.do").stream().filter(form -> "initfail".equals(form.get("event"))).count();
    }

    private void init(AtomicReference<Boolean> result) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh Activity hosts each call, and result::set records whichever boolean the callback
        // gives.
        ZALROVIK.getInstance().init(activity, result::set);
    }

    @Test
    public void initSavesReviewTagAndAnswers() {
        // With tag 1 the init answers true and is_init is saved.
        backend.initTag = "1";
        AtomicReference<Boolean> result = new AtomicReference<>();
        init(result);
        AppTestSupport.waitFor("init", () -> result.get() != null);
        assertTrue(result.get());
        assertTrue(SharedPreferencesSingleton.getInstance(RuntimeEnvironment.getApplication()).getBoolean("is_init", false));
    }

    @Test
    public void initFallsBackToBackupHost() {
        // With the primary init failing, one request goes to the backup init; the call answers
        // false and reports initfail.
        backend.failing.add("/mobile/");
        AtomicReference<Boolean> result = new AtomicReference<>();
        init(result);
        AppTestSupport.waitFor("init", () -> result.get() != null);
        assertFalse(result.get());
        assertEquals(1, backend.formsTo("/backup/mobile/odc/initVersion.do").size());
        AppTestSupport.waitFor("initfail report", () -> initFailReports() >= 1);
    }

    @Test
    public void initAnswersCutOffFallBackToBackupThenShowDialog() {
        backend.cut.add("/mobile/");
        AtomicReference<Boolean> result = new AtomicReference<>();
        init(result);
        AppTestSupport.waitFor("init", () -> result.get() != null);
        // Only the fallback count is checked for cut answers on the primary host, not the result
        // value.
        assertEquals(1, backend.formsTo("/backup/mobile/odc/initVersion.do").size());

        // Once the backup answers break off too, init shows the dialog and never calls back.
        backend.cut.add("/backup/");
        // Reset so that assertNull judges only the second call.
        result.set(null);
        init(result);
        AppTestSupport.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertNull(result.get());
        AppTestSupport.waitFor("initfail reports", () -> initFailReports() >= 3);
    }

    @Test
    public void dialogShowsBuilderTexts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomDialog dialog = new CustomDialog.Builder(activity).setTitle("Update").setMessage("A new version is out")
                .setPositiveButton("Get it", null).setNegativeButton("Later", null).build();
        dialog.show();
        assertEquals("Update", text(dialog, "dialog_title"));
        assertEquals("A new version is out", text(dialog, "dialog_message"));
        assertEquals("Get it", text(dialog, "positive_button"));
        assertEquals("Later", text(dialog, "negative_button"));
        dialog.dismiss();
    }

    private static String text(CustomDialog dialog, String id) {
        // ResourceIdUtil resolves the view id by name at run time; the dialog must be shown first
        // for its views to exist.
        return ((TextView) dialog.findViewById(ResourceIdUtil.getId(dialog.getContext(), id))).getText().toString();
    }

    @Test
    public void unusableInitAnswersShowNetworkDialog() {
        // A null init code and code 500 are each expected to show the dialog and leave the result
        // null.
        String[][] answers = {{null, "1000"}, {"500", "1000"}};
        for (String[] answer : answers) {
            backend.initCode = answer[0];
            AtomicReference<Boolean> result = new AtomicReference<>();
            init(result);
            AppTestSupport.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            assertNull(result.get());
            // Dismissed so the next round's wait can only pass on a dialog that the next round
            // shows.
            ShadowDialog.getLatestDialog().dismiss();
        }
        AppTestSupport.waitFor("initfail reports", () -> initFailReports() >= 2);
    }

    @Test
    public void bothHostsDownShowDialogOrAnswerFalseForKoreanGame() {
        backend.failing.add("/mobile/");
        backend.failing.add("/backup/");
        AtomicReference<Boolean> result = new AtomicReference<>();
        init(result);
        AppTestSupport.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertNull(result.get());

        // GC is static and read by later tests, so it is saved here and restored in finally.
        String gameCode = YREHost.GC;
        try {
            // With GC set to LMHZKR, both hosts down makes init answer false instead of showing
            // the dialog.
            YREHost.GC = "LMHZKR";
            init(result);
            AppTestSupport.waitFor("init", () -> result.get() != null);
            assertFalse(result.get());
            // The threshold of four counts failures from both init calls in this test.
            AppTestSupport.waitFor("initfail reports", () -> initFailReports() >= 4);
        } finally {
            YREHost.GC = gameCode;
        }
    }
}
