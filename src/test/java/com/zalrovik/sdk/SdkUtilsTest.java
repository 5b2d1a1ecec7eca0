/*
 * Checks SDK helpers directly under Robolectric, each test driving one helper and reading back its
 * result. Covered are the crash handler's save, report and hand-on chain, and which keys the local
 * pay-result store inserts and deletes by. Also covered are utm_source parsing, AES decryption
 * with a short key, and the device id fallback and cache. The rest covers install referrer without
 * a store, and the ping utility's output parsing and failure reporting. Server reports are read
 * from trace/event.do forms, and reported() matches apperror events by message text.
 */
package com.zalrovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.zalrovik.sdk.bean.PayResult;
import com.zalrovik.sdk.crash.CrashHandler;
import com.zalrovik.sdk.dbhelper.PayResultDbHelper;
import com.zalrovik.sdk.referrer.InstallReferrerUtil;
import com.zalrovik.sdk.utils.AesDecryptUtil;
import com.zalrovik.sdk.utils.DeviceIdManager;
import com.zalrovik.sdk.utils.PingUtility;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.AppTestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean reported(Backend backend, String text) {
        return backend.formsTo("/trace/event.do").stream()
                .anyMatch(form -> "apperror".equals(form.get("event")) && form.get("msg").contains(text));
    }

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    @Test
    public void crashIsSavedReportedAndHandedOn() throws Exception {
        Backend backend = AppTestSupport.backend();
        // The handler is a singleton kept in a private static field named instance. The test saves
        // it so that finally can put it back.
        Field instance = CrashHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object appInstance = instance.get(null);
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Must run before init below, so that the new handler captures this lambda as the handler
        // it hands crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            // Clearing the field makes getInstance build a fresh handler instead of returning the
            // one installed at start-up.
            instance.set(null, null);
            CrashHandler.getInstance(app).init();
            IllegalStateException crash = new IllegalStateException("sdk boom");
            // Calling the now-default handler should save one crash- file under cache/crash
            // holding the message. It should also report an apperror trace and pass the same
            // throwable to the lambda.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn.get(0));
            File[] logs = new File(app.getCacheDir(), "crash").listFiles();
            assertEquals(1, logs.length);
            assertTrue(logs[0].getName().startsWith("crash-"));
            assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("sdk boom"));
            AppTestSupport.waitFor("crash report", () -> reported(backend, "App crashes \njava.lang.IllegalStateException: sdk boom"));

            backend.received.clear();
            // A file without the crash- prefix checks what the resend and clearing do with other
            // files.
            new File(app.getCacheDir(), "crash/other.txt").createNewFile();
            CrashHandler.checkAndReportLogs(app);
            AppTestSupport.waitFor("stored report", () -> reported(backend, "sdk boom"));
            CrashHandler.clearCrashLogs(app);
            // After clearing, only other.txt remains, so clearCrashLogs deletes the crash file and
            // leaves the other file.
            assertEquals(1, new File(app.getCacheDir(), "crash").listFiles().length);
        } finally {
            // Restores both the singleton and the default handler so later tests see the start-up
            // state.
            instance.set(null, appInstance);
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    private static PayResult payResult(String cno, String orderId) {
        // Only cno and the Google order id vary; they are the keys the store matches rows by.
        return new PayResult(null, "gem_60", "p100", "r7", "DRONGO", cno, orderId, "{}", "sig", "", "n");
    }

    @Test
    public void payResultsNeedAKeyAndAreDeletedByCnoThenOrderId() {
        PayResultDbHelper db = new PayResultDbHelper(app);
        // A result with both keys empty is refused with -1.
        assertEquals(-1, db.insertNewPayResult(payResult("", "")));
        assertTrue(db.insertNewPayResult(payResult("LP1", "GPA.1")) > 0);
        assertTrue(db.insertNewPayResult(payResult("", "GPA.2")) > 0);
        assertTrue(db.exists("LP1"));
        // Matching by cno deletes the LP1 row, though the given orderId GPA.2 belongs to the other
        // row. So the GPA.2 row with an empty cno remains.
        assertEquals(1, db.deletePayResult(payResult("LP1", "GPA.2")));
        assertEquals("GPA.2", db.getAllPayResults().get(0).getIabOrderId());
        // With cno null the delete falls back to the order id.
        assertEquals(1, db.deletePayResult(payResult(null, "GPA.2")));
        assertTrue(db.getAllPayResults().isEmpty());
    }

    @Test
    public void utmSourceFromQueryOrUrl() {
        // Accepts a bare query string or a full URL; no utm_source gives "Not found", and null
        // gives the parse error text.
        assertEquals("ads", BaseApplication.getUtmSource("utm_source=ads&utm_medium=cpc"));
        assertEquals("web", BaseApplication.getUtmSource("https://example.org/p?utm_source=web"));
        assertEquals("Not found", BaseApplication.getUtmSource("utm_medium=cpc"));
        assertEquals("Error parsing query string", BaseApplication.getUtmSource(null));
    }

    @Test
    public void aesDecryptsWithShortKeyPaddedByZeros() throws Exception {
        byte[] key = new byte[16];
        // Copies the 5 bytes of "short" into a 16-byte key whose rest stays zero, matching the
        // padding that decrypt applies to short keys.
        System.arraycopy("short".getBytes(StandardCharsets.UTF_8), 0, key, 0, 5);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        String encrypted = Base64.encodeToString(cipher.doFinal("secret text".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        assertEquals("secret text", AesDecryptUtil.decrypt("short", encrypted));
        try {
            // A wrong key makes decrypt throw with the util's failure prefix. fail() throws an
            // Error, which catch (Exception) does not swallow.
            AesDecryptUtil.decrypt("another key", encrypted);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("解密失败"));
        }
    }

    @Test
    public void deviceIdFallsBackToAndroidIdThenUuidAndIsCached() {
        DeviceIdManager manager = DeviceIdManager.getInstance(app);
        manager.clearCachedDeviceId();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // With a readable ANDROID_ID, that value becomes the id and the source is android_id.
        assertEquals("a1b2c3d4", manager.getDeviceIdSync());
        assertEquals("android_id", manager.getDeviceIdSource());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The cached id wins over the changed setting until the cache is cleared.
        assertEquals("a1b2c3d4", manager.getDeviceIdSync());
        manager.clearCachedDeviceId();
        // After clearing, this ANDROID_ID value is not used, and a random UUID is used instead.
        assertNotEquals("9774d56d682e549c", manager.getDeviceIdSync());
        assertEquals("random_uuid", manager.getDeviceIdSource());

        // two callers before the lookup ends both hear back
        manager.clearCachedDeviceId();
        List<String> answers = new ArrayList<>();
        // Both requests come before the lookup ends; each should be answered, and with the same
        // id.
        manager.getDeviceId((id, source) -> answers.add(id));
        manager.getDeviceId((id, source) -> answers.add(id));
        AppTestSupport.waitFor("both device id answers", () -> answers.size() == 2);
        assertEquals(answers.get(0), answers.get(1));
    }

    @Test
    public void installReferrerUnavailableWithoutStore() {
        AtomicReference<String> unavailable = new AtomicReference<>();
        new InstallReferrerUtil(app).fetchInstallReferrer(new InstallReferrerUtil.ReferrerCallback() {
            @Override
            public void onReferrerSuccess(String referrer) {
                fail();
            }

            @Override
            public void onReferrerFailed(String error) {
                fail();
            }

            @Override
            public void onReferrerUnavailable(String reason) {
                unavailable.set(reason);
            }
        });
        // Checked right after the call, so the unavailable answer arrives before
        // fetchInstallReferrer returns.
        assertEquals("Feature not supported (e.g., non-Play Store install)", unavailable.get());
    }

    @Test
    public void pingParsesStatisticsAndReportsLoss() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        PingUtility ping = new PingUtility(app, analytics);
        Locale locale = Locale.getDefault();
        // The locale is changed for the pings and restored in finally so later tests keep the
        // default one.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Two packets to localhost should log the command, a parse with 2 sent and 2 received
            // at 0% loss, and an RTT line.
            ping.pingDomain("127.0.0.1", 2);
            // The bad host with count 0 is expected to be reported as DNS_FAILURE with
            // packet_count 4, and to log a ping_error analytics event.
            ping.pingDomain("-bad", 0);
            ping.shutdown();
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(ShadowLog.getLogsForTag("PingUtility").stream()
                .anyMatch(log -> log.msg.equals("执行命令: ping -c 2 -s 64 -i 0.5 -W 2 127.0.0.1")));
        assertTrue(ShadowLog.getLogsForTag("PingUtility").stream()
                .anyMatch(log -> log.msg.equals("解析成功: 发送=2, 接收=2, 丢包率=0%")));
        assertTrue(ShadowLog.getLogsForTag("PingUtility").stream().anyMatch(log -> log.msg.startsWith("解析RTT: min=")));
        Map<?, ?> reported = (Map<?, ?>) FirebaseDatabase.getInstance().values.values().stream()
                .filter(value -> "-bad".equals(((Map<?, ?>) value).get("domain"))).findFirst().get();
        assertEquals("DNS_FAILURE", reported.get("error_type"));
        assertEquals(4, reported.get("packet_count"));
        assertTrue(analytics.eventNames.contains("ping_error"));
        // A successful ping writes nothing to the database.
        assertTrue(FirebaseDatabase.getInstance().values.values().stream()
                .noneMatch(value -> "127.0.0.1".equals(((Map<?, ?>) value).get("domain"))));
    }
}
