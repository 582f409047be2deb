package handler;

import android.os.HandlerThread;
import android.os.Process;

/**
 * The one worker thread the clear actions post their work to, started on first use.
 */
public final class HandlerHolder {
    private static HandlerThread sThread;

    private HandlerHolder() {
    }

    /**
     * Synchronized so two first callers cannot both create and start a thread; later calls get
     * that same thread.
     */
    public static synchronized HandlerThread getInstance() {
        if (sThread == null) {
            sThread = new HandlerThread("athena_clear", Process.THREAD_PRIORITY_FOREGROUND);
            sThread.start();
        }
        return sThread;
    }
}
