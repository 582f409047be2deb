package com.oplus.athena.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Bundle;

import com.oplus.app.IAthenaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.listener.ActionCallback;
import scene.AppEventBus;

/**
 * Job 1 (start) and job 8 (the start command): bind OplusAthenaSystemService, send the boot
 * phases, and print what dumpsys athenaservice shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class})
public class SystemServiceStartSysTest {

    @Test
    public void bootPhasesStartAndPublishTheService() throws Exception {
        List<Integer> scenes = new ArrayList<>();
        // The listener is registered before start so it catches scene 107, which is sent during
        // the boot-completed phase. It is removed right after, so later posts do not keep adding
        // to this local list.
        ActionCallback onScene = (scene, data) -> scenes.add(scene);
        AppEventBus.getInstance().register(onScene, 107);

        IAthenaService service = SysHost.start();
        AppEventBus.getInstance().unregister(onScene, 107);

        assertEquals(2, service.getVersion());
        assertNotNull(SysHost.local());
        // The thread's presence is checked across every live thread in the JVM, by name only.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> "athena_service".equals(t.getName())));
        assertTrue(shadowOf(SysHost.context()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("oplus.intent.action.SCROFF_CLEAR")));
        // boot completed: scene 107, the morning clear alarm, the terminate observer (transact 8)
        assertTrue(scenes.contains(107));
        assertNotNull(shadowOf(SysHost.context().getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm());
        assertNotNull(SysHost.am.requests.get(8));
    }

    /** The start command: starts the program as the host does and prints its dumps. */
    @Test
    public void printsDumpsys() throws Exception {
        SysHost.start();
        // Each inner array is one argument list for dump; it is joined with spaces only for the
        // printed header.
        String[][] commands = {{"quarilor"}, {"lmkd_swap_low"}, {"state"}, {"system_state", "dumpLru"},
                {"terminate"}, {"aam", "config"}, {"get_background_protect"}, {"feature_config"}};
        StringBuilder out = new StringBuilder();
        for (String[] command : commands) {
            out.append("$ dumpsys athenaservice ").append(String.join(" ", command)).append('\n');
            out.append(SysHost.dumpsys(command));
        }
        System.out.println(out);
        // Only the quarilor dump's text is asserted; the other dumps are printed and not checked.
        assertTrue(out.toString().contains("athenaservice support quarilor 1.0"));
    }
}
