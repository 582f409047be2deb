/*
 * Holds one process-wide connection to the DeepThinker SDK. The first getInstance call builds an
 * OplusDeepThinkerManager and a ClientConnection. The connection runs on a five-thread pool and a
 * dedicated HandlerThread, and the manager fetches its remote bridge from that connection.
 */
package app.helper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.oplus.deepthinker.sdk.app.ClientConnection;
import com.oplus.deepthinker.sdk.app.OplusDeepThinkerManager;
import com.oplus.deepthinker.sdk.app.ServiceStateObserver;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DeepThinkerClient {
    private static volatile DeepThinkerClient instance;
    private OplusDeepThinkerManager deepThinkerManager = null;
    private ClientConnection clientConnection = null;

    /**
     * Runs once, under the class lock in getInstance; the Context passed on that first call is the
     * one the manager and connection keep.
     */
    private DeepThinkerClient(Context context) {
        deepThinkerManager = new OplusDeepThinkerManager(context);
        // Core and maximum size are both five, so the pool stays at five threads and extra tasks
        // wait in the unbounded queue; the zero keep-alive has no effect.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), new NamedThreadFactory());
        HandlerThread bgThread = new HandlerThread("athena-deepthinker-sdk-inner");
        // The thread must be started before getLooper(), which waits until the thread's Looper
        // exists.
        bgThread.start();
        clientConnection = new ClientConnection(context,
                executor, new Handler(bgThread.getLooper()));
        // A method reference, so the manager asks the connection for the current bridge on each
        // use rather than holding one fixed object.
        deepThinkerManager.setRemoteGetter(clientConnection::getDeepThinkerBridge);
    }

    /**
     * Double-checked locking on the volatile field: only the first caller that finds it null
     * builds the client, and later Context arguments are ignored.
     */
    public static DeepThinkerClient getInstance(Context context) {
        if (instance == null) {
            synchronized (DeepThinkerClient.class) {
                if (instance == null) {
                    instance = new DeepThinkerClient(context);
                }
            }
        }
        return instance;
    }

    public OplusDeepThinkerManager getDeepThinkerManager() {
        return deepThinkerManager;
    }

    public void registerServiceStateObserver(ServiceStateObserver observer){
        clientConnection.registerServiceStateObserver(observer);
    }

    /**
     * Names pool threads "athena-deepthinker-1", "-2", and so on, numbering from one in creation
     * order.
     */
    private class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "athena-deepthinker-" + threadCounter.getAndIncrement());
        }
    }
}
