package standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import app.girl.game.thrones.R;

import com.obravex.drongo.BDSDKInterface;
import com.obravex.drongo.MainActivity;
import com.zalrovik.sdk.utils.DeviceIdManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** Shared by the tests: the stand-in backend, and waiting for background work to reach the main looper. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static Backend backend() throws Exception {
        Backend backend = Backend.start();
        // Tests add failing and cut paths and mostly never remove them, so the backend is reset
        // for each test.
        backend.reset();
        return backend;
    }

    /** Starts MainActivity as the launcher does, and waits until its WebView has loaded the game. */
    public static MainActivity startGame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the game page", () -> shadowOf(gameView(activity)).getLastLoadedUrl() != null);
        return activity;
    }

    /**
     * Waits for the device id lookup that the Application starts on a background thread while no
     * id is cached, which is in the first test of a run. Left running, its answer is lost and the
     * lookup never answers again, so every test waits for it before it ends.
     */
    public static void finishAppStart() {
        DeviceIdManager ids = DeviceIdManager.getInstance(RuntimeEnvironment.getApplication());
        if (ids.getDeviceIdSource().isEmpty()) {
            waitFor("the device id lookup", () -> !ids.getDeviceIdSource().isEmpty());
        }
    }

    public static WebView gameView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The bridge the game page calls as NativeOcClass. */
    public static BDSDKInterface nativeBridge(MainActivity activity) {
        return (BDSDKInterface) shadowOf(gameView(activity)).getJavascriptInterface("NativeOcClass");
    }

    /**
     * Runs the main looper, its clock moving 50 ms a round, until the condition holds; at most
     * 10 seconds of real time.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Real time bounds the wait, while the looper clock moves only 50 ms per round.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // This gives background threads real time to post their results to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
