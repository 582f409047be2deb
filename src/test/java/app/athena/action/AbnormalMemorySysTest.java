/*
 * Runs an abnormal-memory clear end to end on the shadowed host, with memory shown as low. Two
 * apps are started and a callback offering two abnormal infos is registered; turning the screen
 * off must then schedule an alarm for the ABNORMAL_MEMORY action. Sending that action and idling
 * must kill only the leaking app's process. Each info's status must end as its strategy's outcome,
 * KILL for the app leak and REBOOT_KERNEL for the kernel info, and both infos must come back as
 * handled, in the order offered.
 */
package app.athena.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oplus.app.IAthenaService;
import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.IAthenaCallback;
import com.oplus.app.athena.KeepRecord;
import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import abnormal.memory.JailStatus;
import athena.core.AthenaContext;

/** The abnormal-memory clear on the shipped policy and abnormal rules, memory shown low. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class,
        ClearHost.LowMemory.class})
public class AbnormalMemorySysTest {
    /** The app's side of the callback: it holds the abnormal infos and takes them back handled. */
    static class App extends IAthenaCallback.Stub {
        final List<AbnormalMemoryInfo> infos;
        final List<AbnormalMemoryInfo> handled = new ArrayList<>();

        App(List<AbnormalMemoryInfo> infos) {
            this.infos = infos;
        }

        @Override public void collectAbnormalCleanupInfo(Bundle data) {
        }

        @Override public List<AbnormalMemoryInfo> getAbnormalMemoryInfos() {
            return infos;
        }

        @Override public boolean hasAbnormalMemoryInfo() {
            return !infos.isEmpty();
        }

        /**
         * Gathers every list the service marks handled, so the test can compare it with the infos
         * offered.
         */
        @Override public void markHandledAbnormalMemoryInfo(List<AbnormalMemoryInfo> list) {
            handled.addAll(list);
        }

        @Override public void report(ClearRecord clearRecord, KeepRecord keepRecord) {
        }

        @Override public void reportClearResult(Bundle data) {
        }
    }

    @Test
    public void screenOffArmsTheClearAndEachAbnormalInfoMeetsItsStrategy() throws Exception {
        IAthenaService athena = ClearHost.start();
        Context context = SysHost.context();
        int pid = ClearHost.run("com.tencent.mm", 10200, "com.tencent.mm", 900);
        int other = ClearHost.run("com.example.plain", 10201, "com.example.plain", 900);
        // Only this info names a running package, com.tencent.mm with uid 10200, matching the
        // first process; com.example.plain appears in no info, so its process must survive the
        // clear.
        AbnormalMemoryInfo leak = new AbnormalMemoryInfo(1, 0, 1, 0, "com.tencent.mm", null, 10200, false, 0);
        AbnormalMemoryInfo kernel = new AbnormalMemoryInfo(2, 2, 3, 0, "kernel_slab", null, 0, false, 0);
        App app = new App(Arrays.asList(leak, kernel));
        athena.registerAthenaCallback(app, "com.oplus.athena");

        ClearHost.screenOff();
        Context program = AthenaContext.peekInstance().getContext();
        ShadowAlarmManager alarms = shadowOf(program.getSystemService(AlarmManager.class));
        // Any scheduled alarm whose saved intent has the ABNORMAL_MEMORY action counts, so at
        // least one such alarm must exist after screen off.
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            armed |= "oplus.intent.action.ABNORMAL_MEMORY".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(armed);

        // Sends the armed action directly with the component-safe permission instead of waiting
        // for the alarm; idle then runs the queued clear work before the asserts.
        context.sendBroadcast(new Intent("oplus.intent.action.ABNORMAL_MEMORY"), "oplus.permission.OPLUS_COMPONENT_SAFE");
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(pid));
        assertFalse(ShadowProcess.wasKilled(other));
        assertEquals(JailStatus.KILL.getCode(), leak.mAbStatus);
        assertEquals(JailStatus.REBOOT_KERNEL.getCode(), kernel.mAbStatus);
        assertEquals(Arrays.asList(leak, kernel), app.handled);
    }
}
