package com.oplus.athena.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;

import com.oplus.app.IAthenaService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The host side of the app's tests: the system service's binder ("athenaservice") as the app sees
 * it, played by a recorder that keeps every call and answers from {@link #answers}, and the start of
 * AthenaService as the host does it. The app binds the binder once per JVM, so one recorder serves
 * all tests (published again in each test, since the service registry is reset between tests).
 */
public final class AppHost {
    /** One call the app made on the system service. */
    public static final class Call {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args) {
            this.method = method;
            // A Proxy handler receives null args for no-argument methods, so these become an empty
            // array.
            this.args = args == null ? new Object[0] : args;
        }
    }

    /**
     * A plain list guarded by its own monitor; readers must synchronize on CALLS as awaitCall
     * does.
     */
    public static final List<Call> CALLS = new ArrayList<>();
    /** Answers by method name; an absent one is false/0/null (an empty list for List). */
    public static final Map<String, Object> answers = new ConcurrentHashMap<>();

    /**
     * attachInterface lets queryLocalInterface return SYSTEM, so the app calls the recorder
     * directly with no parcelling.
     */
    private static final Binder BINDER = new Binder();
    private static final IAthenaService SYSTEM = (IAthenaService) Proxy.newProxyInstance(
            IAthenaService.class.getClassLoader(), new Class<?>[]{IAthenaService.class},
            (proxy, method, args) -> {
                // asBinder returns BINDER so that converting the interface to a binder and back
                // gives the same recorder.
                if (method.getName().equals("asBinder")) {
                    return BINDER;
                }
                // Object methods are answered here and not recorded: equals compares identity and
                // toString gives "athenaservice".
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                            : "athenaservice";
                }
                synchronized (CALLS) {
                    CALLS.add(new Call(method.getName(), args));
                    // Wakes awaitCall as soon as a call is recorded.
                    CALLS.notifyAll();
                }
                // ConcurrentHashMap cannot hold null, so a method cannot be told to answer null;
                // leaving it out gives the default instead.
                Object answer = answers.get(method.getName());
                if (answer != null) {
                    return answer;
                }
                Class<?> type = method.getReturnType();
                // int and long methods answer zero, List types a new empty list, and other object
                // types null.
                return type == boolean.class ? Boolean.TRUE : type == int.class ? 0
                        : type == long.class ? 0L : List.class.isAssignableFrom(type) ? new ArrayList<>() : null;
            });

    static {
        // Static initializers run in text order, so SYSTEM already exists when it is attached.
        BINDER.attachInterface(SYSTEM, IAthenaService.DESCRIPTOR);
    }

    private AppHost() {
    }

    /**
     * The host's SMS role holder, none on this host: Robolectric's package manager answers the
     * framework's SMS-app query with null, which SmsApplication does not expect.
     */
    @Implements(value = com.android.internal.telephony.SmsApplication.class, isInAndroidSdk = false)
    public static class NoSmsApp {
        @Implementation
        protected static android.content.ComponentName getDefaultSmsApplication(
                android.content.Context context, boolean updateIfNeeded) {
            // Null means no SMS app is set.
            return null;
        }

        @Implementation
        protected static android.content.ComponentName getDefaultMmsApplication(
                android.content.Context context, boolean updateIfNeeded) {
            return null;
        }
    }

    /**
     * The host's wallpaper service with a still image set (no live wallpaper): Robolectric's own
     * WallpaperManager shadow does not load on SDK 35 (it names a class of a later SDK).
     */
    @Implements(WallpaperManager.class)
    public static class StillWallpaper {
        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            // Null WallpaperInfo means the wallpaper is a still image.
            return null;
        }
    }

    /** The host's reading of /proc lines ("Key: value kB"), which Robolectric leaves empty. */
    @Implements(android.os.Process.class)
    public static class HostProcess extends org.robolectric.shadows.ShadowProcess {
        @Implementation
        protected static void readProcLines(String path, String[] fields, long[] out) {
            try {
                for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(path))) {
                    for (int i = 0; i < fields.length; i++) {
                        // Fields are matched by prefix and the first token after the key is taken,
                        // e.g. "MemFree:   123456 kB" gives 123456. Fields that are not found keep
                        // their previous value in out.
                        if (line.startsWith(fields[i])) {
                            out[i] = Long.parseLong(line.substring(fields[i].length()).trim().split("\\s+")[0]);
                        }
                    }
                }
            } catch (java.io.IOException ignored) {
            }
        }
    }

    /** Publishes the system service's binder (needs the ShadowServiceManager shadow). */
    public static void publishSystemService() {
        ServiceManager.addService("athenaservice", BINDER);
    }

    /** Starts AthenaService as the host does and runs its init messages (the first at +1 s). */
    public static ServiceController<AthenaService> startAthenaService() {
        ServiceController<AthenaService> controller = Robolectric.buildService(AthenaService.class).create();
        // 1100 ms covers the first init message at 1000 ms with a 100 ms margin.
        idleMain(Duration.ofMillis(1100));
        return controller;
    }

    public static void idleMain(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Waits up to 5 s for a recorded call that matches, letting the clock run meanwhile (the app's
     * handler threads post delayed work on Robolectric's clock).
     */
    public static Call awaitCall(String method, Predicate<Call> match) throws InterruptedException {
        // The deadline is wall-clock time, separate from the looper time that idleMain advances.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (CALLS) {
                // The search runs newest first, so the latest matching call is returned.
                for (int i = CALLS.size() - 1; i >= 0; i--) {
                    Call call = CALLS.get(i);
                    if (call.method.equals(method) && match.test(call)) {
                        return call;
                    }
                }
                if (System.currentTimeMillis() > end) {
                    return null;
                }
                // wait releases the lock, so other threads can record calls, and notifyAll ends
                // the wait early.
                CALLS.wait(20);
            }
            // The looper is idled outside the lock, so handler threads can record calls while it
            // runs.
            idleMain(Duration.ofMillis(100));
        }
    }

    public static Call awaitCall(String method) throws InterruptedException {
        return awaitCall(method, c -> true);
    }
}
