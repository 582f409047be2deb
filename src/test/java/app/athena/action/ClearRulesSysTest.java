/*
 * Exercises the clear rule pieces directly, without starting the service. It covers the static and
 * dynamic keep lists, the must-force-stop decision and the oom adj kill helper.
 * ClearHost.context() runs first in each test. It sets a fresh activity manager whose foreground
 * services, stopped packages and running processes the rule code reads and writes. HostProcess
 * lets pid lookups read the real /proc files.
 */
package app.athena.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;

import app.filter.ProcessFilter;
import app.policy.CareRule;
import evrito.ProcessItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class ClearRulesSysTest {
    private static ProcDetailInfo proc(int pid, String pkg, int uid, int adj) {
        // The package doubles as the process name, and userId is uid / 100000, so 10123 gives user
        // 0 and 1010123 would give user 10.
        return new ProcDetailInfo.Builder().pid(pid).uid(uid).userId(uid / 100000).adj(adj)
                .pkgName(pkg).procName(pkg).builder();
    }

    @Test
    public void theStaticListKeepsPersistentAndForceProtectedProcessesOnly() {
        ClearHost.context();
        // A persist-keeping care rule; addRules loads the static list that the keep types below
        // come from.
        ProcessFilterRules rules = new ProcessFilterRules("rules", new CareRule.Builder().setPersist(true).build());
        rules.addRules();
        ProcDetailInfo persistent = proc(11, "com.example.phone", 1001, 0);
        persistent.persist = true;

        // Expected keep types from the static list: 13 for a persistent process, 37 for the media
        // provider package, and -1 when no rule matches.
        assertEquals(13, rules.findKeepType(persistent));
        assertEquals(37, rules.findKeepType(proc(12, "com.android.providers.media", 10045, 900)));
        assertEquals(-1, rules.findKeepType(proc(13, "com.example.game", 10123, 900)));
    }

    @Test
    public void theDynamicListKeepsAppsWithAForegroundService() {
        ClearHost.context();
        // The foreground service is registered for uid 10220 before the policy loads its groups,
        // so the dynamic list can see it.
        ClearHost.am.foregroundServices.put(10220, new ArrayList<>(Arrays.asList("com.example.music")));
        ProcClearPolicy policy = new ProcClearPolicy("rules", new CareRule.Builder().setLivePaper(false).build());
        policy.loadConfigGroups();

        // 41 is the group the foreground-service app resolves to; the game, which has no
        // foreground service, must land elsewhere.
        assertEquals(41, policy.resolveGroup(proc(21, "com.example.music", 10220, 200), false));
        assertFalse(policy.resolveGroup(proc(22, "com.example.game", 10123, 900), false) == 41);
    }

    @Test
    public void aMustForceStopPackageIsStoppedUnlessForceCastTurnsItIntoAKill() throws Exception {
        ClearHost.context();
        ClearHost.policy("clear_spec_app", false);
        ClearSpecAppAction action = new ClearSpecAppAction();
        // Loads the clear_spec_app policy registered just above, at importance 49.
        action.loadClearConfig("clear_spec_app", 49);
        ProcDetailInfo gallery = proc(ClearHost.run("com.oplus.gallery3d", 10230, "com.oplus.gallery3d", 900),
                "com.oplus.gallery3d", 10230, 900);
        ClearRecord record = new ClearRecord("rules", 49);
        KeepRecord keep = new KeepRecord("rules", 49);

        // With the forceCast argument false, the must-force-stop gallery returns 2 and is recorded
        // stopped for user 0; the list is then cleared so the second call can be checked on its
        // own.
        assertEquals(2, action.decideKillFull(gallery, record, keep, new ProcessFilter(), null, false, "r", false));
        assertTrue(ClearHost.am.stoppedPackages.contains("com.oplus.gallery3d|0"));
        ClearHost.am.stoppedPackages.clear();
        // With the argument true, the same process returns 1 and is killed by pid, and no package
        // is stopped.
        assertEquals(1, action.decideKillFull(gallery, record, keep, new ProcessFilter(), null, true, "r", false));
        assertTrue(ShadowProcess.wasKilled(gallery.pid));
        assertTrue(ClearHost.am.stoppedPackages.isEmpty());
    }

    @Test
    public void theOomAdjScanKillsHighestAdjFirstUntilTheTargetIsMet() throws Exception {
        ClearHost.context();
        ArrayList<ProcessItem> items = new ArrayList<>();
        int[] adjs = {500, 950, 900};
        long[] anons = {200, 100, 150};
        for (int i = 0; i < adjs.length; i++) {
            String pkg = "com.example.app" + i;
            ProcessItem item = new ProcessItem(proc(ClearHost.run(pkg, 10240 + i, pkg, adjs[i]), pkg, 10240 + i, adjs[i]));
            item.setAnonMb(anons[i]);
            items.add(item);
        }
        OomAdjKillHelper helper = new OomAdjKillHelper(items, null, null, 200);
        // Sorted by descending adj, the scan meets 950 (100 MB) and then 900 (150 MB); 100 + 150 =
        // 250 reaches the 200 MB target after two kills, so the adj 500 process is left running.
        helper.preScan((a, b) -> b.getAdj() - a.getAdj());

        assertTrue(helper.scanAndKill("adj", false));
        assertEquals(2, helper.getKilledCount());
        assertTrue(ShadowProcess.wasKilled(items.get(1).getPid()));
        assertTrue(ShadowProcess.wasKilled(items.get(2).getPid()));
        assertFalse(ShadowProcess.wasKilled(items.get(0).getPid()));
    }
}
