package app.athena.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.IAthenaCallback;
import com.oplus.app.athena.KeepRecord;
import com.oplus.athena.systemservice.action.prockill.ProcKillManager;
import com.oplus.athena.systemservice.transact.AthenaCallbackManager;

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
import app.clear.ClearConfigHelper;
import app.clear.MemConfig;
import scene.AppEventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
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
        Context context = ClearHost.context();
        ClearConfigHelper.getInstance().getPrefs().putLong("abnormal_memory_trigger_threshold", Long.MAX_VALUE);
        ClearHost.policy("abnormal_memory_clear", false);
        MemConfig.getInstance().addForceLimit(3, "ion", 2);
        int pid = ClearHost.run("com.example.leaky", 10200, "com.example.leaky", 900);
        AbnormalMemoryInfo leak = new AbnormalMemoryInfo(1, 0, 1, 0, "com.example.leaky", null, 10200, false, 0);
        AbnormalMemoryInfo kernel = new AbnormalMemoryInfo(2, 2, 3, 0, "ion", null, 0, false, 0);
        App app = new App(Arrays.asList(leak, kernel));
        AthenaCallbackManager.getInstance().registerCallback(app, "com.oplus.athena", 0);
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        ProcKillManager.getInstance().setTrashCleanEnabled(false);
        AbnormalMemoryAction.getInstance().registerListeners();

        AppEventBus.getInstance().notifyScene(101, new Bundle());
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            armed |= "oplus.intent.action.ABNORMAL_MEMORY".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(armed);

        AbnormalMemoryAction.getInstance().handleAbnormalMemory(new Bundle());
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(pid));
        assertEquals(JailStatus.KILL.getCode(), leak.mAbStatus);
        assertEquals(JailStatus.REBOOT_ANDROID.getCode(), kernel.mAbStatus);
        assertTrue(ProcKillManager.getInstance().isTrashCleanEnabled());
        assertEquals(Arrays.asList(leak, kernel), app.handled);
        ProcKillManager.getInstance().setTrashCleanEnabled(false);
    }
}
