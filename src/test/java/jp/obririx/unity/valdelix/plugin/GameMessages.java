package jp.obririx.unity.valdelix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the game receives: the lines the UnityPlayer stand-in prints, captured from System.out
 * (still printed), and waits that keep Robolectric's main looper running meanwhile.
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
}
