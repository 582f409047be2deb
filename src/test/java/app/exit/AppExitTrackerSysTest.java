/*
 * Checks the exit tracker of the system service end to end using Robolectric shadows. Exits are
 * fed through the local service. The observer, history and dumpsys output are then read back
 * through the binder interface. The steps run in a fixed order: set params, register the observer,
 * feed exits, then let queued work run before each check.
 */
package app.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ApplicationExitInfo;
import android.os.Bundle;

import com.oplus.app.IAthenaExitInfoCallback;
import com.oplus.app.IAthenaService;
import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;
import com.oplus.athena.systemservice.transact.AthenaLocalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exit tracking in the system service: exits arrive through the local service (as system_server
 * reports them), the app's side registers, configures and reads through athenaservice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class})
public class AppExitTrackerSysTest {
    // The callback adds to this list and the test reads it, so both go through one lock.
    private final List<List<ApplicationExitInfo>> fullLists = Collections.synchronizedList(new ArrayList<>());
    private final IAthenaExitInfoCallback observer = new IAthenaExitInfoCallback.Stub() {
        @Override
        public void onAppExitListFull(List<ApplicationExitInfo> infos) {
            fullLists.add(infos);
        }
    };

    // All records share the same uid, reason and pss; only package, pid and time vary, so the
    // assertions can tell them apart.
    private static ApplicationExitInfo exit(String pkg, int pid, long time) {
        ApplicationExitInfo info = new ApplicationExitInfo();
        info.setPackageName(pkg);
        info.setProcessName(pkg);
        info.setPackageUid(10100);
        info.setPid(pid);
        info.setTimestamp(time);
        info.setReason(ApplicationExitInfo.REASON_LOW_MEMORY);
        info.setPss(204800);
        return info;
    }

    private static Bundle params(boolean on, int length) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tracker_on", on);
        bundle.putInt("buffer_length", length);
        return bundle;
    }

    @Test
    public void exitsFillTheRingAndTheObserverGetsItEachTimeItFills() throws Exception {
        IAthenaService athena = SysHost.start();
        // The calls that follow run as uid 1000, the Android system uid.
        ShadowBinder.setCallingUid(1000);
        // Turning the tracker off first drops any records it holds, as the end of this test shows,
        // so the ring of length 3 starts empty.
        athena.updateAppExitTrackerParams(params(false, 3));
        athena.updateAppExitTrackerParams(params(true, 3));
        assertTrue(athena.registerAthenaExitInfoCallback(observer));
        AthenaLocalService local = (AthenaLocalService) SysHost.local();

        // This feeds four exits with pids 40001 to 40004 and times 1000 to 4000, one more than the
        // ring holds.
        for (int i = 1; i <= 4; i++) {
            local.handleAppExit(exit("com.test.exit" + i, 40000 + i, 1000L * i), null);
        }
        SysHost.idle();

        // The ring fills once, on the third exit, so the observer gets one list that ends with
        // exit3.
        assertEquals(1, fullLists.size());
        assertEquals("com.test.exit3", fullLists.get(0).get(2).getPackageName());
        List<ApplicationExitInfo> history = athena.getHistoryAppExitInfoList();
        // The fourth exit pushes out exit1, leaving exit2, exit3 and exit4 with the newest last.
        assertEquals(3, history.size());
        assertEquals("com.test.exit4", history.get(2).getPackageName());
        assertEquals(40004, history.get(2).getPid());
        assertEquals(204800, history.get(2).getPss()); // kept in MB, handed back in kB
        assertTrue(SysHost.dumpsys("appexittracker", "exit_info").contains("TOTAL 3"));
        assertTrue(SysHost.dumpsys("appexittracker", "observer_list").contains(" -> "));

        // switched off: the records are dropped and new ones are not kept
        athena.updateAppExitTrackerParams(params(false, 3));
        local.handleAppExit(exit("com.test.exit5", 105, 5000L), null);
        SysHost.idle();
        assertTrue(athena.getHistoryAppExitInfoList().isEmpty());
        // The observer is removed and the tracker is left on with a buffer of 200.
        athena.unregisterAthenaExitInfoCallback();
        athena.updateAppExitTrackerParams(params(true, 200));
    }
}
