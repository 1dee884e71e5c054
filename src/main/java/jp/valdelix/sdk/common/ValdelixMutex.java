/*
 * Polls a condition without blocking for long. WaitFor runs the first check at once on the calling
 * thread. While check returns false and the deadline has not passed, the same Runnable is
 * rescheduled every 20 ms on one shared daemon thread. onFinish is called exactly once: true on
 * success, false at the deadline.
 */
package jp.valdelix.sdk.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 条件待ち。呼び出し元のスレッドは止めず、条件が満たされるまで別スレッドで確かめ直します。
 * 同じ lock（null 以外）の check と onFinish は同時には走りません。待つ上限はシステムプロパティ
 * valdelix.wait.timeout（ミリ秒、既定 30000）です。
 */
public class ValdelixMutex {

    private static final long POLL_INTERVAL_MS = 20;

    private static final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ValdelixMutex");
        t.setDaemon(true);
        return t;
    });

    public static void WaitFor(Object lock, ValdelixMutexCheckHandler handler) {
        // The deadline is fixed once per call; e.g. a 30000 ms timeout started at t=1000 gives up
        // at the first check at or after t=31000.
        final long deadline = System.currentTimeMillis() + Long.getLong("valdelix.wait.timeout", 30000L);
        new Runnable() {
            @Override
            public void run() {
                // With a null lock, each call synchronizes on its own Runnable, so only a non-null
                // lock serializes checks across separate calls.
                synchronized (lock != null ? lock : this) {
                    boolean ready = handler.check();
                    if (ready || System.currentTimeMillis() >= deadline) {
                        handler.onFinish(ready);
                        return;
                    }
                }
                poller.schedule(this, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
        }.run();
    }
}
