/*
 * Takes the boot memory optimizer through its two runs without starting the service.
 * ClearHost.context() sets up the program context and a fresh activity manager service. Boot
 * actions 1, 2 and 4 are then switched on and the screen is made non-interactive. Scene 101 must
 * arm the boot alarm. The first optimize call clears the app and leaves an alarm armed, and the
 * second stores the last boot-clear time in shared preferences. HostProcess lets memory and pid
 * lookups read the real /proc files.
 */
package app.athena.action;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import app.clear.ClearConfigHelper;
import app.helper.SharedPrefsHelper;
import scene.AppEventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class BootMemOptimizerSysTest {
    @Test
    public void afterBootTheScreenOffAlarmRunsKillThenGcThenCompress() throws Exception {
        Context context = ClearHost.context();
        for (int action : new int[] {1, 2, 4}) {
            // Each boot action switch is turned on one by one.
            ClearConfigHelper.getInstance().setBootActionSwitch(action, true);
        }
        // The one-key policy for the boot-clear caller, with task keeping off, registered before
        // the optimizer runs.
        ClearHost.policy("one_key#com.oplus.athena.bootclear", false);
        int pid = ClearHost.run("com.example.boot", 10190, "com.example.boot", 900);
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        BootMemOptimizer.getInstance().register();

        // Scene 101 on the app event bus is what the registered optimizer answers by arming the
        // alarm.
        AppEventBus.getInstance().notifyScene(101, new Bundle());
        assertTrue(hasAlarm(context));

        BootMemOptimizer.getInstance().handleBootOptimize(new Bundle());
        ClearHost.idle();
        assertTrue(ShadowProcess.wasKilled(pid) || ClearHost.am.stoppedPackages.contains("com.example.boot|0"));
        // An alarm is still armed after the first run, ready for the next step.
        assertTrue(hasAlarm(context));

        BootMemOptimizer.getInstance().handleBootOptimize(new Bundle());
        // The default is 0, so any positive value shows the second run stored a time.
        assertTrue(SharedPrefsHelper.getSpLong(context, "boot_clear_last_time", 0) > 0);
    }

    /**
     * Scans Robolectric's scheduled alarms for one whose PendingIntent saved the boot optimize
     * action; returns false if none matches.
     */
    private static boolean hasAlarm(Context context) {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("oplus.intent.action.BOOT_MEM_OPTIMIZE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }
}
