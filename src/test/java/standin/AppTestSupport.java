package standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;


/** Shared by the tests: the stand-in backend, and waiting for background work to reach the main looper. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static Backend backend() throws Exception {
        Backend backend = Backend.start();
        backend.reset();
        return backend;
    }

    /**
     * Runs the main looper, its clock moving 50 ms a round, until the condition holds; at most
     * 10 seconds of real time.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
