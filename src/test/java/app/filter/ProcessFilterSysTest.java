/*
 * Checks the host's startup filter decisions with filters built from an empty CareRule. One test
 * computes the kill type of processes against the app manager's persist list. The other shows the
 * low-memory filter differing from the plain one for a process listed for low-memory remove-task
 * clearing. Each test first sets up the system service through ProcHost, then writes the lists the
 * filters read.
 */
package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.util.OplusCommonConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.cleaner.ProcHost;
import app.policy.CareRule;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcHost.HostActivityManager.class)
public class ProcessFilterSysTest {
    /**
     * The first argument is 4000 plus uid % 100, with the uid passed twice; for example, uid 10071
     * gives 4071. The pkg is the only package in the list.
     */
    private static ProcDetailInfo proc(String pkg, String procName, int uid) {
        return new ProcDetailInfo(4000 + uid % 100, uid, uid, 0, procName, pkg, false, false,
                new ArrayList<>(Collections.singletonList(pkg)));
    }

    @Test
    public void eachProcessIsKeptKilledOrForceStoppedByTheLists() {
        ProcHost.systemService();
        // The app manager's persist list keeps one process of com.example.keep.
        Bundle entry = new Bundle();
        entry.putString("pkgName", "com.example.keep");
        entry.putString("procName", "com.example.keep:push");
        Bundle config = new Bundle();
        config.putParcelableArrayList("appmanager_persist_proc_list", new ArrayList<>(Collections.singletonList(entry)));
        // The bundle is stored under the same name that keys the list inside it.
        OplusCommonConfig.getInstance().putConfigInfoAsUser("appmanager_persist_proc_list", config, 1, 0);
        ProcessFilter filter = new ProcessFilter(new CareRule.Builder().build());
        StartupFilterManager manager = StartupFilterManager.getInstance();

        // Only the listed process of com.example.keep gets 0; its other process gets 1, and an
        // unlisted package gets 2.
        assertEquals(0, manager.computeKillType(proc("com.example.keep", "com.example.keep:push", 10071), filter));
        assertEquals(1, manager.computeKillType(proc("com.example.keep", "com.example.keep", 10071), filter));
        assertEquals(2, manager.computeKillType(proc("com.example.other", "com.example.other", 10072), filter));
    }

    @Test
    public void theLowMemoryFilterDropsItsListedProcessesFromTheRemoveTaskProtection() {
        ProcHost.systemService();
        // The process is added for remove-task protection and is also listed in
        // low_mem_remove_task_clear_process.
        StartupFilterManager.getInstance().addRemoveTaskProc("com.example.lm:push");
        ClearConfigHelper.getInstance().getLists().putStringList("low_mem_remove_task_clear_process",
                Arrays.asList("com.example.lm:push"));
        CareRule rule = new CareRule.Builder().build();

        assertTrue(new ProcessFilter(rule).isProtected("com.example.lm:push"));
        // The plain filter protects it, while the low-memory filter, which reads that list, does
        // not.
        assertFalse(new LowMemProcessFilter(rule).isProtected("com.example.lm:push"));
    }
}
