// Stand-in for androidx core's package-private androidx.core.provider.RequestExecutor: a pool of
// named background threads, a run whose result is handed back on the calling thread's looper, and a
// submit that waits for the result at most the given milliseconds.
package app.font;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class RequestExecutor {

    static ThreadPoolExecutor createExecutor(String threadName, int priority, int keepAliveMs) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveMs, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<>(), runnable -> {
                    Thread thread = new Thread(runnable, threadName);
                    // Unlike androidx, whose threads pass the priority to
                    // Process.setThreadPriority as an Android thread priority, this stub clamps it
                    // into Java's 1 to 10 Thread priority range and sets that.
                    thread.setPriority(Math.min(Thread.MAX_PRIORITY, Math.max(Thread.MIN_PRIORITY, priority)));
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    static <T> void execute(Executor executor, Callable<T> callable, Consumer<T> consumer) {
        Looper looper = Looper.myLooper();
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        executor.execute(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                result = null;
            }
            final T reply = result;
            handler.post(() -> consumer.accept(reply));
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T submitAndWait(ExecutorService executor, Callable<?> callable, int timeoutMs)
            throws InterruptedException {
        Future<?> future = executor.submit(callable);
        try {
            return (T) future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }
}
