/*
 * Drives the clear system service's kill and force-stop paths against shadows: a real child
 * process gives a live pid, the Process shadow answers its thread-group leader from /proc and
 * records kills, and the event log and the fake activity manager record what was asked. The tests
 * check that a kill happens, is logged with its reason text and leaves the victim as a recent kill
 * dependency, that a pid with no group leader is not killed, and that force-stop hands the
 * package, user and reason codes to the activity manager.
 */
package app.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.util.EventLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oplus.app.AthenaAmManagerInternal;
import process.info.AppCareInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClearSystemServiceSysTest.HostProcess.class, ProcHost.HostActivityManager.class})
public class ClearSystemServiceSysTest {
    /** The host answers a pid's thread-group leader from its /proc status, -1 for no such pid. */
    @Implements(Process.class)
    public static class HostProcess extends ShadowProcess {
        /**
         * Reads the Tgid field of /proc/<pid>/status, which for the sleeping child is its own pid;
         * a missing file, a parse error or a status without that field all fall through to -1.
         */
        @Implementation
        protected static int getThreadGroupLeader(int pid) {
            try {
                for (String line : Files.readAllLines(Paths.get("/proc/" + pid + "/status"))) {
                    if (line.startsWith("Tgid:")) {
                        return Integer.parseInt(line.substring(5).trim());
                    }
                }
            } catch (Exception ignored) {
            }
            return -1;
        }
    }

    @Test
    public void killTakesTheGroupLogsWhyAndKeepsItForTheTopApp() throws Exception {
        Context context = ProcHost.systemService();
        // The shadowed activity manager reports one task, task 5, with a package other than the
        // victim on top.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.taskId = 5;
        top.topActivity = new ComponentName("com.example.top", "com.example.top.Main");
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        // A real process is started so its pid has a /proc entry for the group-leader lookup;
        // sleep 30 keeps it alive through the test and the finally block destroys it either way.
        java.lang.Process child = new ProcessBuilder("sleep", "30").start();
        try {
            int pid = (int) child.pid();
            // The numbers 3 and 7 and the strings clean and test are the ones that reappear in the
            // logged reason text below.
            ClearSystemService.killAndRecord(pid, 10123, "com.example.victim:push", 900, 3, 7, "clean", "test");

            // Answered from the shadow's record of pids passed to killProcess.
            assertTrue(ShadowProcess.wasKilled(pid));
            List<EventLog.Event> events = new ArrayList<>();
            // Reads every event with tag 30023 and takes the newest, which this kill wrote.
            EventLog.readEvents(new int[] {30023}, events);
            Object[] data = (Object[]) events.get(events.size() - 1).getData();
            assertEquals(pid, data[1]);
            // Field 1 holds the pid; field 4 is the reason text, o-kill followed by 3 and 7 in
            // brackets, then the two strings joined by with.
            assertEquals("o-kill(3)(7) clean with test", data[4]);
            // The :push suffix is dropped, so the victim's package and uid are recorded as a
            // recent kill dependency inside the 60_000 window passed.
            assertEquals(Collections.singletonList(AppCareInfo.of("com.example.victim", 10123)),
                    AppDependHelper.getRecentKillDepends(context, 60_000));
        } finally {
            child.destroy();
        }
    }

    @Test
    public void aPidThatLedNoGroupIsNotKilled() {
        ProcHost.systemService();
        // A pid this large has no /proc entry, so the group-leader lookup gives -1 and killProcess
        // returns false without calling the platform kill.
        assertFalse(ClearSystemService.killProcess(Integer.MAX_VALUE - 7, 10123, "gone", 900, 3, 3, null, null));
        assertFalse(ShadowProcess.wasKilled(Integer.MAX_VALUE - 7));
    }

    @Test
    public void forceStopAsksTheActivityManagerWithTheReason() {
        Context context = ProcHost.systemService();
        AthenaAmManagerInternal am = ProcHost.am();
        ClearSystemService.forceStop(context, "com.example.app", 0, 3, 7, "clean", "low memory");

        // The fake records each stopped package as package|user, here user 0.
        assertTrue(am.stoppedPackages.contains("com.example.app|0"));
        // Requests are kept in lists under key 5; the last one is this call's.
        List<Bundle> requests = am.requests.get(5);
        Bundle request = requests.get(requests.size() - 1);
        assertEquals(13, request.getInt("reasonCode"));
        assertEquals(2007, request.getInt("subReason"));
        assertEquals("clean", request.getString("extraInfo"));
    }
}
