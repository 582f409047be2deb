/*
 * Each test starts from DebugHost.start with the version_user table and a screen reported off. It
 * then drives the debugger through em commands, scene events and the check alarm. Work is posted
 * to looper threads, so the named threads are idled between steps. Results are read back from the
 * abnormal and dump lists, the svelte system properties, the OLC exceptions in OlcManager.raised
 * and the files under the log folder. Upload counts are taken before acting, because raised
 * exceptions pile up across the tests of this JVM.
 */
package app.elnelor;

import static app.elnelor.DebugHost.PID;
import static app.elnelor.DebugHost.PKG;
import static app.elnelor.DebugHost.em;
import static app.elnelor.DebugHost.idle;
import static app.elnelor.DebugHost.idleDebugger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.olc.ExceptionInfo;
import android.os.olc.OlcManager;

import com.oplus.athena.client.action.em.EmService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.clear.MemConfig;
import athena.core.AthenaContext;
import scene.AppEventBus;

/**
 * The debugger of a user build, through the app's wiring: an abnormal record of the memory monitor
 * (this JVM, over its limit) becomes a dump on the screen-off check, whose files land in the log
 * folder of the record and whose end goes back to the monitor; a native heap leak is debugged
 * first; the date change cleans old logs; the switches choose the debugger.
 */
@RunWith(RobolectricTestRunner.class)
public class ElbeLiaDebuggerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The application context, taken again before each test; it may differ from the app's
        // first one.
        context = RuntimeEnvironment.getApplication();
        DebugHost.start("version_user");
        // The screen is off, the state the screen-off dump check acts in, and the one in which a
        // heap dump is asked for.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
    }

    @AfterClass
    public static void tearDownClass() {
        // Runs once after all tests of the class, so the folders one test makes remain during the
        // later ones.
        DebugHost.cleanLogs();
    }

    private static String[] logFiles(String logPath) {
        String[] names = new File(logPath).list();
        // File.list returns null for a missing or unreadable folder; an empty array lets callers
        // loop without a null check.
        return names == null ? new String[0] : names;
    }

    /**
     * Returns the first name in File.list order that starts with prefix, or null when none does.
     */
    private static File find(String logPath, String prefix) {
        for (String name : logFiles(logPath)) {
            if (name.startsWith(prefix)) {
                return new File(logPath, name);
            }
        }
        return null;
    }

    /** Fires the armed dump list check: the alarm starts EmService with its intent. */
    private void fireCheckAlarm() {
        // the app's context (AthenaContext keeps the first one of this JVM)
        Context app = AthenaContext.peekInstance().getContext();
        // The alarm is armed on the app's own context, which may not be the one setUp took.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("screen-off dump check armed", alarm);
        // The alarm's PendingIntent carries the intent that starts EmService; the test starts the
        // service with it by hand, as the alarm going off would.
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("athena.mem.leak.dump.action.CHECK_SCROFF_DUMP_LIST", check.getAction());
        // Creates EmService and delivers the check intent once, with start id 1.
        Robolectric.buildService(EmService.class, check).create().startCommand(0, 1);
    }

    /** The upload requests raised for dumps of PKG's process (the host's other processes may have their own). */
    private static List<JSONObject> uploads(String marker) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Iterates over a copy, so raises made while the loop reads do not disturb it.
        for (ExceptionInfo olc : new ArrayList<>(OlcManager.raised)) {
            JSONObject params = new JSONObject(olc.logParams);
            // Keeps only zips whose name has PKG between @ signs and contains marker, such as a
            // name holding both @com.test.elbelia.leaky@ and elbelia@proc@.
            if (params.getString("zip_name").contains("@" + PKG + "@") && params.getString("zip_name").contains(marker)) {
                found.add(params);
            }
        }
        return found;
    }

    private static String recordOf(String pkg) {
        // Returns the first abnormal-list line containing pkg=pkg, or an empty string while the
        // app has no record.
        for (String line : em("abnormal_list").split("\n")) {
            if (line.contains("pkg=" + pkg)) {
                return line;
            }
        }
        return "";
    }

    @Test
    public void monitorRecordIsDumpedOnScreenOffCheckAndHandedBackDone() throws Exception {
        // Counts earlier uploads of this kind, so that only the one this test causes is checked.
        int before = uploads("elbelia@proc@").size();
        // Scans at most 20 times, idling the monitor thread after each scan, until the monitor
        // records this JVM, which the host set far over its limit.
        for (int i = 0; i < 20 && recordOf(PKG).isEmpty(); i++) {
            em("ab_proc_scan");
            idle("athena_mem_mt");
        }
        // Lets the debugger threads take the new record into the dump list.
        idleDebugger();
        assertTrue(em("dump_debugger", "dump_list"), em("dump_debugger", "dump_list").contains("pkgName=" + PKG));

        fireCheckAlarm();
        // Up to ten rounds of the debugger threads, stopping once the monitor's record shows
        // status=dump_done.
        for (int i = 0; i < 10 && !recordOf(PKG).contains("status=dump_done"); i++) {
            idleDebugger();
        }
        assertTrue(recordOf(PKG), recordOf(PKG).contains("status=dump_done"));
        List<JSONObject> uploads = uploads("elbelia@proc@");
        assertEquals(before + 1, uploads.size());
        // The upload at index before is the one this test made; its log_path must lie under the
        // log folder.
        String logPath = uploads.get(before).getString("log_path");
        assertTrue(logPath, logPath.startsWith(DebugHost.LOG_DIR.getPath() + "/"));
        // /proc/meminfo, the process's meminfo and its smaps (the screen is off: a heap dump was asked)
        assertTrue(new String(Files.readAllBytes(find(logPath, "proc_meminfo_").toPath())).contains("MemTotal"));
        assertNotNull(String.join(",", logFiles(logPath)), find(logPath, "meminfo_" + PID + "_"));
        assertTrue(new String(Files.readAllBytes(find(logPath, "elbelia_" + PID + "_").toPath())).contains("Rss:"));
        // The latest wake lock is no longer held once the dump is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A finished dump leaves the dump list.
        assertFalse(em("dump_debugger", "dump_list").contains("pkgName=" + PKG));
    }

    @Test
    public void nativeHeapLeakIsDebuggedUntilItsDumpIsDue() throws Exception {
        SystemProperties.set("sys.em.mem.test.mode", "true");
        // Sends a leak event for this JVM's pid in test mode; ab_type, leak_type and test_type are
        // passed through as given.
        em("send_abmemlog_event", "--pid=" + PID, "--ab_type=1024", "--leak_type=2", "--test_type=abnormal_notify");
        idleDebugger();
        // Debugging starts as malloc tracing enabled for this pid through the svelte properties.
        assertEquals("malloc", SystemProperties.get("sys.opm.svelte_tracer"));
        assertEquals("enable", SystemProperties.get("sys.opm.svelte_ops"));
        assertEquals(String.valueOf(PID), SystemProperties.get("sys.opm.svelte_args"));
        assertTrue(em("dump_debugger", "dump_list").contains("debugStatus=debugging"));
        // not due yet (3 h of debug): the check dumps nothing
        em("send_abmemlog_event", "--test_type=start_scroff_dump");
        idleDebugger();
        assertEquals(0, uploads("@native_leak@").size());

        // Resets the required debug time, so the next screen-off check treats the dump as due.
        em("send_abmemlog_event", "--test_type=reset_dump_required_time");
        em("send_abmemlog_event", "--test_type=start_scroff_dump");
        // Idles the debugger threads until the native leak upload appears, for at most ten rounds.
        for (int i = 0; i < 10 && uploads("@native_leak@").isEmpty(); i++) {
            idleDebugger();
        }
        assertEquals(1, uploads("@native_leak@").size());
        // Once dumped, debugging ends: the svelte operation reads disable.
        assertEquals("disable", SystemProperties.get("sys.opm.svelte_ops"));
    }

    @Test
    public void dateChangeCleansLogsOlderThanADay() throws Exception {
        File old = new File(DebugHost.LOG_DIR, "1");
        File recent = new File(DebugHost.LOG_DIR, "2");
        // mkdirs returns false when the folder is left from an earlier run, so isDirectory is ORed
        // in; the non-short-circuit | evaluates both.
        assertTrue(old.mkdirs() | old.isDirectory());
        assertTrue(recent.mkdirs() | recent.isDirectory());
        // Backdates one folder by 25 hours, past a day; the other keeps its fresh modification
        // time.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
        // Scene 7 is the date change; the cleaning runs on the debugger threads, hence the idle.
        AppEventBus.getInstance().notifyScene(7, null);
        idleDebugger();
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // Removes the kept folder; the class teardown clears whatever else is left.
        recent.delete();
    }

    @Test
    public void userBuildRunsItsDebuggerWhileSwitchedOnAndTestBuildTakesPrecedence() {
        assertTrue(em("dump_debugger", "dump_list").contains("ElbeLia version_user debugger dump"));
        // Turning the version_user switch off and sending scene 303 leaves no debugger running.
        MemConfig.getInstance().getFlags().setBoolean("em_debugger_version_switch_for_version_user", false);
        AppEventBus.getInstance().notifyScene(303, null);
        assertTrue(em("dump_debugger", "dump_list").contains("debugger not init!"));

        // With debug.elbelia.test_version true, the test build's debugger is chosen although the
        // user switch is off; it has its own switch, turned off after.
        SystemProperties.set("debug.elbelia.test_version", "true");
        AppEventBus.getInstance().notifyScene(303, null);
        assertTrue(em("dump_debugger", "dump_list").contains("ElbeLiaSpecVersion debugger dump"));
        MemConfig.getInstance().getFlags().setBoolean("em_debugger_version_switch_for_mem_leak_test_version", false);
        AppEventBus.getInstance().notifyScene(303, null);
        assertTrue(em("dump_debugger", "dump_list").contains("debugger not init!"));
    }
}
