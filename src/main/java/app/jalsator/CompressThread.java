/*
 * Lazily starts one named handler thread and hands out a Handler bound to its looper. getHandler
 * takes the class lock, so only the first caller starts the thread, builds the handler and moves
 * the thread into group 0; every later caller gets that same handler.
 */
package app.jalsator;

import android.os.Handler;
import android.os.HandlerExecutor;
import android.os.HandlerThread;
import android.os.Process;

/**
 * 压缩进程的线程。
 */
public final class CompressThread extends HandlerThread {
    private static CompressThread instance;
    private static Handler handler;

    private CompressThread() {
        super("athena_jalsator");
    }

    /**
     * Callers must hold the class lock, as getHandler does, so two threads can't each start a
     * thread.
     */
    private static void ensureStarted() {
        if (instance == null) {
            instance = new CompressThread();
            instance.start();
            handler = new Handler(instance.getLooper());
            // Applies to the new handler thread's tid, known once its looper is ready.
            Process.setThreadGroupAndCpuset(instance.getThreadId(), 0);

            new HandlerExecutor(handler);
        }
    }

    public static Handler getHandler() {
        synchronized (CompressThread.class) {
            ensureStarted();
            return handler;
        }
    }
}
