/*
 * One Runnable on the shared background thread's looper logs a sample and queues itself again, so
 * a single start keeps it going until stop removes it. The instance is built lazily under a class
 * lock.
 */
package debug;

import android.os.Handler;

import com.android.internal.os.BackgroundThread;

import app.helper.PerfServiceHelper;
import app.util2.Logger;

/**
 * Logs the kernel's kmalloc usage once a minute while started. Debug builds only (DebugSwitch).
 */
public class DebugMonitor {
    private static final String TAG = "DebugMonitor";
    private static final long INTERVAL_MS = 60_000L;
    private static volatile DebugMonitor instance;

    private final Handler handler = new Handler(BackgroundThread.get().getLooper());
    private final Runnable sample = new Runnable() {
        @Override
        public void run() {
            Logger.debugAssert(TAG, "kmalloc used: " + PerfServiceHelper.getKmallocUsed());
            // Posting only after the log line makes the minute count from the end of each sample.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public static DebugMonitor getInstance() {
        if (instance == null) {
            synchronized (DebugMonitor.class) {
                if (instance == null) {
                    instance = new DebugMonitor();
                }
            }
        }
        return instance;
    }

    public void start() {
        // Removing any queued sample first keeps repeated starts from running two loops at once.
        handler.removeCallbacks(sample);
        handler.post(sample);
    }

    public void stop() {
        handler.removeCallbacks(sample);
    }
}
