package jp.obririx.unity.valdelix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetwork;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import standin.server.AdServer;

/**
 * What the game receives: the lines the UnityPlayer stand-in prints, captured from System.out
 * (still printed), and waits that keep Robolectric's main looper running meanwhile; also the SDK's
 * activities run as Android would, their results handed to the host, and between tests the end of the SDK's background work and the reset of its statics.
 */
public class GameMessages {
    private static final String PREFIX = "UnitySendMessage ";
    private final List<String> lines = new ArrayList<>();
    private final PrintStream original = System.out;

    public GameMessages() {
        System.setOut(new PrintStream(original, true) {
            @Override
            public void println(String s) {
                super.println(s);
                if (s != null && s.startsWith(PREFIX)) {
                    synchronized (lines) {
                        lines.add(s.substring(PREFIX.length()));
                    }
                }
            }
        });
    }

    public void close() {
        System.setOut(original);
    }

    /** The text of the next message to "object.function", waiting up to 20 s. */
    public String next(String target) {
        String[] found = new String[1];
        waitFor(target, () -> {
            synchronized (lines) {
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).startsWith(target + ": ")) {
                        found[0] = lines.remove(i).substring(target.length() + 2);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** All messages received so far that no next() took. */
    public List<String> rest() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the SDK started for a result from host, created from its intent as Android does. */
    public static Activity started(Activity host, Class<? extends Activity> type) {
        waitFor("an activity", () -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Assert.assertEquals(type.getName(), started.intent.getComponent().getClassName());
        Assert.assertEquals(started.requestCode, started.intent.getIntExtra("requestCode", -1));
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the result of that finished activity to the host, as Android does; returns its request code. */
    public static int finished(Activity host, Activity screen) {
        Assert.assertTrue(screen.isFinishing());
        shadowOf(host).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen.getIntent().getIntExtra("requestCode", -1);
    }

    /**
     * Starts the stand-in ad server on a free port and points the SDK at it. The SDK keeps its state in statics,
     * which outlive one Robolectric test: they are reset, so that each test starts afresh.
     */
    public static AdServer startServer() throws Exception {
        AdServer server = AdServer.start(0, Paths.get("stubs/server-data"));
        System.setProperty("valdelix.api.base", server.baseUrl());
        ValdelixSettings.setContext(null);
        ValdelixSettings.setUserId(null);
        ValdelixSettings.setIsInitialized(false);
        ValdelixSettings.setUdid(null);
        ValdelixSettings.setNewCountryCode(null);
        ValdelixSettings.clearIsLogin();
        ValdelixCache.removeAllCache();
        ValdelixAdViewOwn.clearAllData();
        setStatic(RecommendNetwork.class, "coreInstance", new RecommendNetworkCore());
        setStatic(RewardNetwork.class, "coreInstance", null);
        // request codes: none fixed (-1), the default range
        ValdelixNetwork.setRequestCode(-1);
        ValdelixNetwork.setRequestCodeRange(0x5600, 0x56ff);
        return server;
    }

    /**
     * Stops the stand-in server once the SDK's background work has ended (the resume that follows each initialize,
     * its posts and downloads). Left running, that work would go on into the next test, after its reset and against
     * its server, and what it sent the game would reach that test.
     */
    public static void stopServer(AdServer server) {
        sdkIdle();
        server.stop();
    }

    /**
     * Waits until the SDK has handled every answer it was waiting for: its background work has ended and what
     * it posted to the main looper has run. A check that something did NOT happen comes after this.
     */
    public static void sdkIdle() {
        int[] quietChecks = {0};
        waitFor("the SDK's background work to end", () -> {
            quietChecks[0] = sdkBusy() ? 0 : quietChecks[0] + 1;
            return quietChecks[0] >= 10;
        });
    }

    /** SDK code running on another thread (a request and what its answer starts, a download, a wait), or the advertising-id lookup. */
    private static boolean sdkBusy() {
        if (GoogleAdvertisingId.isProcessingAdId()) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("jp.valdelix.sdk.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
