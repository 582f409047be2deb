/*
 * Exercises the callback the app registers with the recording system binder. The test publishes
 * that binder and a performance HAL, starts AthenaService, and takes the callback out of the
 * recorded registration call. It then calls the callback the way the system would. Each step pairs
 * one callback method with an effect it can observe: a toast for clear results, the statistics'
 * pending count for cleanup reports, and the abnormal-memory list, which a real child process is
 * made to enter.
 */
package com.oplus.athena.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.app.athena.IAthenaCallback;
import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.R;
import com.oplus.athena.systemservice.ShadowServiceManager;

import abnormal.memory.JailStatus;
import app.clear.MemConfig;
import app.memory2.AppMemWaterMark;
import app.memory3.DcsStatistics;
import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.PerformanceHal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 3: the IAthenaCallback the app hands the system, called as the system calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceManager.class)
public class AthenaCallbackTest {

    /**
     * Reports a clear result with the given freed byte count and returns the latest toast text. It
     * waits until the shown-toast count rises, for up to 300 rounds of 20 ms real sleep plus 50 ms
     * of looper time. If no new toast appears, it returns whatever toast was last shown.
     */
    private static String toastAfter(IAthenaCallback callback, long releaseBytes) throws Exception {
        int shown = ShadowToast.shownToastCount();
        Bundle result = new Bundle();
        result.putString("action", "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
        result.putLong("releaseMem", releaseBytes);
        callback.reportClearResult(result);
        // the first size text loads the host's ICU data, which takes seconds here
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(20);
            AppHost.idleMain(Duration.ofMillis(50));
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void systemCallsTheAppsCallback() throws Exception {
        // the device's performance HAL, which the em monitor reads process memory through
        String hal = "vendor.oplus.hardware.performance.IPerformance/default";
        // The HAL is declared as well as added, so a lookup that first asks whether the service is
        // declared still finds it.
        ShadowServiceManager.addBinderService(hal, IPerformance.class, new PerformanceHal());
        ShadowServiceManager.setServiceDeclaredOrNot(hal, true);
        AppHost.publishSystemService();
        // The binder is published before the service starts, so the app's first registration
        // attempt can already reach the recorder.
        AppHost.startAthenaService();
        AppHost.Call registered = AppHost.awaitCall("registerAthenaCallback");
        assertNotNull(registered);
        // The callback is reached through its binder and Stub.asInterface, the same way the system
        // obtains it from the registration.
        IAthenaCallback callback = IAthenaCallback.Stub.asInterface(((IAthenaCallback) registered.args[0]).asBinder());

        // 300 MB freed: the result toast; 1 MB is under memory_display_threshold (5 MB): the empty tip
        String freed = toastAfter(callback, 300L * 1024 * 1024);
        // The toast text doubles as the failure message. The prefix check rejects a format string
        // that was shown unfilled.
        assertTrue(freed, freed.endsWith(" of memory freed") && !freed.startsWith("%"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.memory_clean_empty_tips),
                toastAfter(callback, 1024L * 1024));

        // an abnormal cleanup the system saw waits in the statistics for the day's flush
        int pending = DcsStatistics.getInstance().getPendingCount();
        Bundle cleanup = new Bundle();
        cleanup.putString("pkgName", "com.example.a");
        callback.collectAbnormalCleanupInfo(cleanup);
        assertEquals(pending + 1, DcsStatistics.getInstance().getPendingCount());

        assertTrue(callback.getAbnormalMemoryInfos().isEmpty());
        assertFalse(callback.hasAbnormalMemoryInfo());

        // an app process (64 MB resident) over its 1 MB limit: the app's em monitor records it
        java.lang.Process child = new ProcessBuilder("perl", "-e", "$0 = q(cbchild); $| = 1; $m = 'x' x (64 << 20); print 1; sleep 60").start();
        child.getInputStream().read(); // its memory is in use
        int pid = (int) child.pid();
        String pkg = "com.test.callback.leaky";
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // The child's real pid is listed as a running process of the test package, alongside the
        // processes already listed, so the monitor can map it to that package. Its uid is read
        // from the owner of its /proc entry.
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>(am.getRunningAppProcesses());
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
        proc.uid = (Integer) Files.getAttribute(Paths.get("/proc/" + pid), "unix:uid");
        procs.add(proc);
        shadowOf(am).setProcesses(procs);
        AppMemWaterMark limit = new AppMemWaterMark();
        // Limits of 1 for both rss and pss put the 64 MB child far over.
        limit.rss = 1;
        limit.pss = 1;
        MemConfig.getInstance().putAppConfig(pkg, limit);
        AppHost.answers.put("getStateWithPackages", new java.util.HashMap<>()); // the system: no app in those states
        AbnormalMemoryInfo info = null;
        // Scans up to 20 times. Each round asks the em command for an abnormal-process scan, idles
        // only the looper whose thread is named athena_mem_mt, then looks for a record labelled
        // with the test package.
        for (int i = 0; i < 20 && info == null; i++) {
            EmActionManager.getInstance().dispatchCommand(null, new PrintWriter(new StringWriter()), "em",
                    new String[]{"ab_proc_scan"}, 0);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("athena_mem_mt".equals(looper.getThread().getName())) {
                    shadowOf(looper).idle();
                }
            }
            info = callback.getAbnormalMemoryInfos().stream().filter(a -> pkg.equals(a.mLabel)).findFirst().orElse(null);
        }
        // The child is destroyed before the assertions, so a failed assertion does not leave it
        // sleeping.
        child.destroy();
        assertNotNull(info);
        // The record holds exactly the child's pid, and its status is CONFIRM before the system
        // reports back.
        assertEquals(Collections.singletonList(pid), info.mPidList);
        assertEquals(JailStatus.CONFIRM.getCode(), info.mAbStatus);
        assertTrue(callback.hasAbnormalMemoryInfo());

        // the system killed it and marks it handled: the app's record takes the status
        info.mAbStatus = JailStatus.KILL.getCode();
        callback.markHandledAbnormalMemoryInfo(Collections.singletonList(info));
        assertEquals(JailStatus.KILL.getCode(), callback.getAbnormalMemoryInfos().stream()
                .filter(a -> pkg.equals(a.mLabel)).findFirst().get().mAbStatus);
    }
}
