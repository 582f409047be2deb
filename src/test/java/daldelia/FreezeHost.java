package daldelia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.oplus.statistics.OplusTrack;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.config.RomUpdateProvider;
import scene.AppEventBus;

/**
 * The host side of the freezing tests: installed apps and the default launcher, the app's
 * singletons started afresh (they keep the context of the test that made them, and one JVM runs
 * many tests), and waits for the work the app does on its own threads.
 */
public final class FreezeHost {
    private FreezeHost() {
    }

    /** Drops a singleton, so the next getInstance() builds it with this test's context. */
    public static void resetSingleton(Class<?> owner, String field) throws Exception {
        // owner must declare a static field of that name; a missing one throws
        // NoSuchFieldException.
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A fresh SyveFen manager and prediction cache; the old manager leaves the bus. */
    public static void resetSyveFen() throws Exception {
        Field f = SyveFenManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        Object old = f.get(null);
        // An old manager left on the bus would keep getting these events next to the new one, with
        // a finished test's context.
        if (old != null) {
            for (int code : new int[] {1, 4, 9, 10, 11, 13, 501}) {
                AppEventBus.getInstance().unregister((SyveFenManager) old, code);
            }
        }
        f.set(null, null);
        resetSingleton(AppPredictManager.class, "instance");
    }

    /**
     * The config provider serves a SyveFen config: auto-freeze on, one never-frozen package (so the
     * shipped asset is not needed).
     */
    public static void serveSyveFenConfig() {
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        // The row is stored under the config name with version 1. The XML turns auto-freeze on and
        // lists com.example.never as never frozen.
        RomUpdateProvider.rows.put("sys_syvefen_config_list", RomUpdateProvider.row("sys_syvefen_config_list", 1,
                "<app_disable_switch>1</app_disable_switch><no_frozen>com.example.never</no_frozen>"));
    }

    /** Starts SyveFen as the app does and waits for the start's after-OTA pass (own thread). */
    public static boolean startSyveFen() throws InterruptedException {
        SyveFenFacade.getInstance().start();
        // Done once no thread named update_frozen_ota is alive; false if one still runs after 15
        // s.
        return await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "update_frozen_ota".equals(t.getName())), 15000);
    }

    /** Installs a user app for user 0, installed the given days ago, with a launcher icon. */
    public static void install(Context context, String pkg, int uid, int installedDaysAgo) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The long factor keeps the product in long, since in int days times 86,400,000 overflows
        // past 24 days. Eight days gives 691,200,000 ms.
        info.firstInstallTime = System.currentTimeMillis() - installedDaysAgo * 86_400_000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Each call adds a launcher activity named pkg.Main that resolves to this package.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo(pkg));
    }

    /** Makes pkg the default home app. */
    public static void setHome(Context context, String pkg) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(home, resolveInfo(pkg));
    }

    private static ResolveInfo resolveInfo(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        return ri;
    }

    /** Waits up to timeoutMs for the condition; true when it held. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // This uses wall-clock time and does not idle the Robolectric main looper while waiting,
        // so it suits work on other threads.
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked at least once, even with a zero timeout, and again after each
        // 50 ms sleep.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** The statistics uploads with this event id, oldest first. */
    public static List<Map<String, String>> uploads(String eventId) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> upload : OplusTrack.getUploads()) {
            if (eventId.equals(upload.get("eventId"))) {
                result.add(upload);
            }
        }
        return result;
    }
}
