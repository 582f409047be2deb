/*
 * Checks two kill paths against real child processes. Each test starts a `sleep 30` process so
 * that it has a live pid, and destroys that process in finally so it does not outlive the test.
 * The first test wraps AthenaKillerManagerService in a RemoteService, reaches it through
 * IAthenaService.Stub.asInterface, and calls athenaKill2 once with a pid and once with pid 0. The
 * second test passes a ProcessInfo whose parent is init to OnekeyClearEntry.killOrphanProcesses.
 * Results are read from ShadowProcess kill records and from the package stops in ClearHost.am.
 */
package app.athena.action;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oplus.app.IAthenaService;
import com.oplus.app.athena.ClearRecord;
import com.oplus.athena.systemservice.AthenaKillerManagerService;
import com.oplus.athena.systemservice.transact.RemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

import process.memory.ProcessInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class KillRequestSysTest {
    @Test
    public void theAppsKillRequestsKillThePidOrStopThePackage() throws Exception {
        Context context = ClearHost.context();
        IAthenaService service = IAthenaService.Stub.asInterface(
                new RemoteService(context, new AthenaKillerManagerService(context)));
        java.lang.Process child = new ProcessBuilder("sleep", "30").start();
        try {
            int pid = (int) child.pid();
            // as ClearUtils.killProcess and forceStopPackage send them: uid, pid, name, level, flag, path
            service.athenaKill2(10210, pid, "com.example.guard:push", 1, 0, 17);
            // With pid 0 there is nothing to kill by pid; at level 2 the package is expected to be
            // force-stopped for user 0, recorded as "com.example.guard|0".
            service.athenaKill2(10211, 0, "com.example.guard", 2, 0, 17);

            assertTrue(ShadowProcess.wasKilled(pid));
            assertTrue(ClearHost.am.stoppedPackages.contains("com.example.guard|0"));
        } finally {
            child.destroy();
        }
    }

    @Test
    public void anAppProcessLeftUnderInitIsKilled() throws Exception {
        // Called only for its setup; the returned context is not needed here.
        ClearHost.context();
        java.lang.Process child = new ProcessBuilder("sleep", "30").start();
        try {
            ProcessInfo orphan = new ProcessInfo();
            orphan.pid = (int) child.pid();
            // ppid 1 marks the process as re-parented to init, which is the case this test
            // exercises.
            orphan.ppid = 1;
            orphan.uid = 10212;
            orphan.comm = "com.example.orphan";
            orphan.oomScoreAdj = 900;
            ClearRecord record = new ClearRecord("orphan", 71);

            OnekeyClearEntry.getInstance().killOrphanProcesses(Collections.singletonMap(orphan.pid, orphan), record);

            assertTrue(ShadowProcess.wasKilled(orphan.pid));
        } finally {
            child.destroy();
        }
    }
}
