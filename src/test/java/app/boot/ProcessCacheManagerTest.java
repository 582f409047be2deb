/*
 * Drives ProcessCacheManager through AppEventBus scenes after register. Scene 8, carrying a
 * package name and uid, adds a cache entry, and scene 9 removes it. Scene 301 makes the manager
 * push a process limit, which the activity manager shadow appends to ProcHost.processLimits. limit
 * builds its maps keyed by the device's RAM size in gigabytes. The dump output and the private
 * psiThresholds field are read to check what the manager ends up holding.
 */
package app.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.ArrayMap;

import com.oplus.athena.client.psi.PsiThreshold;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import app.clear.ClearConfigHelper;
import app.cleaner.ProcHost;
import memory.MemoryUtil;
import scene.AppEventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProcHost.HostActivityManager.class, ProcHost.HostPackageManager.class})
public class ProcessCacheManagerTest {
    private static Bundle pkg(String name, int uid) {
        Bundle args = new Bundle();
        args.putString("package_name", name);
        args.putInt("package_uid", uid);
        return args;
    }

    private static Map<String, Integer> limit(int value) {
        Map<String, Integer> map = new ArrayMap<>();
        // The key is the RAM size as a string, so the entry matches whatever machine runs the
        // test.
        map.put(String.valueOf(MemoryUtil.getRamSizeGb()), value);
        return map;
    }

    private static String dump(ProcessCacheManager cache) {
        StringWriter out = new StringWriter();
        cache.dump(new PrintWriter(out, true));
        return out.toString();
    }

    @Test
    public void packageEventsKeepTheCacheAndConfigChangesPushTheLimitByPriority() {
        ProcHost.context();
        ProcessCacheManager cache = ProcessCacheManager.getInstance();
        cache.register();

        AppEventBus.getInstance().notifyScene(8, pkg("com.example.added", 10111));
        assertNotNull(cache.findProcess("com.example.added", 10111));
        AppEventBus.getInstance().notifyScene(9, pkg("com.example.added", 10111));
        assertNull(cache.findProcess("com.example.added", 10111));

        // The common remote value wins over the local table, the custom one over both.
        ClearConfigHelper config = ClearConfigHelper.getInstance();
        config.getMaps().putIntegerMap("ams_max_cached_processes", limit(40));
        // Scene 301 needs no bundle; only the last limit pushed is checked.
        AppEventBus.getInstance().notifyScene(301, null);
        assertEquals(Integer.valueOf(40), last(ProcHost.processLimits));
        config.getMaps().putIntegerMap("feature_ams_max_cached_processes", limit(60));
        // The PSI threshold is added alongside the custom limit, and it must later appear in the
        // manager's monitored list.
        config.addPsiThreshold(new PsiThreshold(1, 150, 2));
        AppEventBus.getInstance().notifyScene(301, null);
        assertEquals(Integer.valueOf(60), last(ProcHost.processLimits));
        // The dump lists each source, so the overridden common value 40 still appears next to the
        // final 60.
        assertTrue(dump(cache).contains("common remote  : 40"));
        assertTrue(dump(cache).contains("FINAL CACHE CONFIG=[60]"));

        // psiThresholds is private, so it is read by reflection.
        List<PsiThreshold> monitored = ReflectionHelpers.getField(cache, "psiThresholds");
        assertTrue(monitored.contains(new PsiThreshold(1, 150, 2)));
    }

    // Returns the most recently pushed entry; the list must not be empty.
    private static Integer last(List<Integer> list) {
        return list.get(list.size() - 1);
    }
}
