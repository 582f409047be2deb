package app.hans;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemProperties;

import com.oplus.app.OplusHansFreezeManager;
import com.oplus.util.OplusCommonConfig;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;

import app.config.RomUpdateProvider;
import daldelia.FreezeHost;

/**
 * The host side of the Hans tests: Hans switched on, the freezer's config dir emptied, the config
 * update provider, installed apps, and the Hans singletons started afresh (they keep the context
 * and the on/off switch of the test that made them).
 */
final class HansHost {
    static final String CONFIG = "hans_config_v3";
    /**
     * Deleted before each test, so no assertion reads a file written by an earlier test.
     */
    static final String[] BPM_FILES = {"sys_elsa_config_list.xml", "sys_cpulimit_config.xml", "bpm.xml", "fixedRecord.xml"};

    private HansHost() {
    }

    /** A Hans config as the update provider serves it. */
    static String elsaConfig(int version, String body) {
        return "<filter-conf><version>" + version + "</version><isHansConfig>true</isHansConfig>"
                + "<module-version>OFreezer3.0</module-version>" + body + "</filter-conf>";
    }

    static void reset(String elsaConfig) throws Exception {
        // Set before any Hans singleton is made, since they keep the switch of the test that made
        // them.
        SystemProperties.set("persist.sys.enable.hans", "true");
        SystemProperties.set("persist.sys.hans.dump", "true");
        // Runs first, so no earlier controller still watches the directory while it is emptied.
        release();
        for (String name : BPM_FILES) {
            new File("/data/oplus/os/bpm", name).delete();
        }
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        // The rows are static and shared by every test, hence the clear.
        RomUpdateProvider.rows.clear();
        RomUpdateProvider.rows.put("sys_elsa_config_list", elsaConfig);
    }

    /** Drops the Hans singletons, so later tests meet none switched on by this one. */
    static void release() throws Exception {
        // The old controller's observer is stopped before the instance is dropped. Otherwise its
        // watcher thread keeps reporting to it.
        java.lang.reflect.Field controller = HansController.class.getDeclaredField("instance");
        controller.setAccessible(true);
        if (controller.get(null) != null) {
            ((HansController) controller.get(null)).stopFileObserver();
        }
        FreezeHost.resetSingleton(HansController.class, "instance");
        FreezeHost.resetSingleton(HansAppManager.class, "instance");
        FreezeHost.resetSingleton(HansStatisticsManager.class, "instance");
        // Clears the old controller's listener, so a later test's records don't reach it.
        synchronized (OplusHansFreezeManager.getInstance().listeners) {
            OplusHansFreezeManager.getInstance().listeners.clear();
        }
    }

    static void install(Context context, String pkg, int uid, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(5);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        // The system flag decides whether an app is treated as a system app, e.g. for
        // SysBlackList.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The last config Hans published under this name, null when none. */
    static Bundle published(String name) {
        return OplusCommonConfig.getInstance().getConfigInfo(name, 1);
    }

    /** The app's bundle in the named list of a full config, null when absent. */
    static Bundle entry(Bundle config, String list, String pkg) {
        // A null config gives null, so awaits can poll before anything is published.
        ArrayList<Bundle> entries = config == null ? null : config.getParcelableArrayList(list);
        if (entries != null) {
            for (Bundle b : entries) {
                if (pkg.equals(b.getString("pkgName"))) {
                    return b;
                }
            }
        }
        return null;
    }
}
