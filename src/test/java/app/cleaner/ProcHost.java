package app.cleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.UserHandle;

import com.android.server.LocalServices;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import athena.core.AthenaContext;
import oplus.app.AthenaAmManagerInternal;

/**
 * The host as the process-state tests need it: installed packages, the activity manager's answers
 * (running users; the process limits it is told are kept), the package manager's per-user
 * answers (tests name these shadows in their config) and its athena local service.
 */
public final class ProcHost {
    /** Every limit given to IActivityManager.setProcessLimit, oldest first. */
    public static final List<Integer> processLimits = new ArrayList<>();

    /**
     * Static helpers only; not instantiated.
     */
    private ProcHost() {
    }

    /**
     * Builds the AthenaContext on the Robolectric application before the code under test reads it.
     */
    public static Context context() {
        Context context = RuntimeEnvironment.getApplication();
        AthenaContext.getInstance(context);
        return context;
    }

    /** The system service's process: named apart from the app's main process, as the host runs it. */
    public static Context systemService() {
        Context context = context();
        // Lists this pid under the system-service process name, so code that checks its own
        // process name sees the system service.
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
                "com.oplus.athena:systemservice", Process.myPid(), new String[] {"com.oplus.athena"});
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(self));
        return context;
    }

    /**
     * The uid decides the user: HostPackageManager maps it through UserHandle.getUserId, and uids
     * such as 10061 fall under user 0.
     */
    public static void installPackage(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The activity manager's local service the proxy talks to. */
    public static AthenaAmManagerInternal am() {
        // Registers the local service once; later calls reuse it.
        if (LocalServices.getService(AthenaAmManagerInternal.class) == null) {
            LocalServices.addService(AthenaAmManagerInternal.class, new AthenaAmManagerInternal());
        }
        AthenaAmManagerProxy proxy = AthenaAmManagerProxy.getInstance();
        // The proxy singleton may already hold an instance. The one it holds is returned, so
        // changes a test makes are what the code under test sees.
        AthenaAmManagerInternal am = ReflectionHelpers.getField(proxy, "amInternal");
        if (am == null) {
            am = LocalServices.getService(AthenaAmManagerInternal.class);
            ReflectionHelpers.setField(proxy, "amInternal", am);
        }
        return am;
    }

    /** The package manager answers per user from the installed packages (Robolectric answers null). */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class HostPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
            List<PackageInfo> result = new ArrayList<>();
            for (PackageInfo info : getInstalledPackages(flags)) {
                // Packages without an applicationInfo are skipped, since their user cannot be
                // told.
                if (info.applicationInfo != null && UserHandle.getUserId(info.applicationInfo.uid) == userId) {
                    result.add(info);
                }
            }
            return result;
        }
    }

    /**
     * Robolectric's own WallpaperManager shadow does not load on SDK 35 (it names an SDK 36
     * class), so the wallpaper service stands in here: no wallpaper app is set.
     */
    @Implements(WallpaperManager.class)
    public static class HostWallpaperManager {
        @Implementation
        protected WallpaperInfo getWallpaperInfo(int userId) {
            // null means no live wallpaper is set.
            return null;
        }
    }

    /** The activity manager service as the host answers it (Robolectric's answers nothing). */
    @Implements(ActivityManager.class)
    public static class HostActivityManager extends ShadowActivityManager {
        /**
         * One proxy is shared for the life of the class, so limits pile up in processLimits across
         * tests.
         */
        private static final IActivityManager SERVICE = (IActivityManager) Proxy.newProxyInstance(
                IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRunningUserIds":
                            // Only user 0 is running.
                            return new int[] {0};
                        case "setProcessLimit":
                            processLimits.add((Integer) args[0]);
                            return null;
                        default:
                            Class<?> type = method.getReturnType();
                            // Other calls give zero or false for a primitive return: the default
                            // element of a new one-element array. They give null for objects and
                            // void. A null for a primitive return would fail when unboxed.
                            return type.isPrimitive() && type != void.class
                                    ? Array.get(Array.newInstance(type, 1), 0) : null;
                    }
                });

        @Implementation
        protected static IActivityManager getService() {
            return SERVICE;
        }
    }
}
