/*
 * Runs one speed clear of the local service against four installed apps, brought up in turn from
 * oldest to newest. For each app the loop starts its process, lists that pid in the uid's cgroup,
 * marks the uid active and switches to it. After the loop the last two apps are the previous and
 * current ones. The request names those two and asks for two apps to remain, so the two older apps
 * must be killed. ClearHost.reset runs in tearDown after each test, whether it passed or failed.
 */
package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import app.cleaner.ProcHost;

/**
 * The speed clear of the local service on the shipped switch: four active apps used in turn, the
 * host listing each one's process in its uid cgroup; memory as this machine has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class,
        ClearHost.HostProcess.class, ProcHost.HostPackageManager.class})
public class SpeedClearSysTest {
    @After
    public void tearDown() {
        ClearHost.reset();
    }

    @Test
    public void aSpeedClearKillsTheOlderBackgroundAppsAndKeepsTheCurrentAndPreviousOnes() throws Exception {
        String[] pkgs = {"com.example.oldest", "com.example.older", "com.example.prev", "com.example.cur"};
        for (int i = 0; i < pkgs.length; i++) {
            // Packages are installed before start, with the same uids, 10200 + i, that the loop
            // below gives their processes.
            ProcHost.installPackage(pkgs[i], 10200 + i);
        }
        ClearHost.start();
        int[] pids = new int[pkgs.length];
        for (int i = 0; i < pkgs.length; i++) {
            pids[i] = ClearHost.run(pkgs[i], 10200 + i, pkgs[i], 900);
            ClearHost.listInUid(10200 + i, pids[i]);
            SysHost.local().notifyUidActive(10200 + i);
            ClearHost.switchTo(pkgs[i], 10200 + i);
        }
        Bundle request = new Bundle();
        request.putString("type", "speed");
        request.putInt("requestId", 9);
        // With four apps and two to remain, indexes 0 and 1 are the ones cleared.
        request.putInt("remainingCount", 2);
        // 10203 and 10202 are 10200 + 3 and 10200 + 2, matching pkgs[3] and pkgs[2].
        request.putInt("curUid", 10203);
        request.putString("curPkgName", pkgs[3]);
        request.putInt("prevUid", 10202);
        request.putString("prevPkgName", pkgs[2]);

        // The asserts follow directly, with no idle step, so the kills are recorded by the time
        // release returns.
        ClearHost.release(request);

        assertTrue(ShadowProcess.wasKilled(pids[0]));
        assertTrue(ShadowProcess.wasKilled(pids[1]));
        assertFalse(ShadowProcess.wasKilled(pids[2]));
        assertFalse(ShadowProcess.wasKilled(pids[3]));
    }
}
