/*
 * Checks the app's crash handler under Robolectric. At start it must sit behind the SDK's crash
 * handler, which passes crashes on to it. Called directly, it must append each stack trace to the
 * cached crash log and then pass the throwable to the current default handler. The test swaps in a
 * collecting default handler and puts the installed one back afterwards.
 */
package com.obravex.drongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    @Test
    public void uncaughtExceptionAppendsStackTraceToCrashLogThenHandsOn() throws Exception {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // the application put this handler behind the SDK's, which hands crashes on to it
        Field behindSdk = com.zalrovik.sdk.crash.CrashHandler.class.getDeclaredField("defaultHandler");
        behindSdk.setAccessible(true);
        assertTrue(behindSdk.get(installed) instanceof CrashHandler);
        List<Throwable> handedOn = new ArrayList<>();
        // This is set before the handler is built in the next step, so whatever the handler passes
        // on lands in this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            CrashHandler handler = new CrashHandler(RuntimeEnvironment.getApplication());
            IllegalStateException crash = new IllegalStateException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);
            // A second crash shows the log is appended to and not overwritten: the first trace
            // still opens the file.
            handler.uncaughtException(Thread.currentThread(), new IllegalArgumentException("again"));
            String log = HotUpdateTest.read(HotUpdateTest.cacheFile("Log/crashLog.txt"));
            assertTrue(log.startsWith("java.lang.IllegalStateException: boom"));
            assertTrue(log.contains("java.lang.IllegalArgumentException: again"));
            assertSame(crash, handedOn.get(0));
            assertEquals(2, handedOn.size());
        } finally {
            // Putting the installed handler back keeps the app's handler chain in place for later
            // tests in the same run.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }
}
