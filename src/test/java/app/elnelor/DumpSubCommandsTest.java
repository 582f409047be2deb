/*
 * Runs the debugger's dump sub-commands through DebugHost.em, with the version_user table set up.
 * Without sys.em.mem.test.mode, the gated commands must answer No permission while dump_list and
 * unknown commands still answer. With the property set, each command's effect is checked: the OLC
 * exception raised, the svelte system properties written, the keep-alive config and the text of
 * the list, config and switch dumps.
 */
package app.elnelor;

import static app.elnelor.DebugHost.PID;
import static app.elnelor.DebugHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemProperties;
import android.os.olc.ExceptionInfo;
import android.os.olc.OlcManager;

import com.oplus.util.OplusCommonConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The debugger's dump sub-commands ("em dump_debugger <cmd> ..."), most of them behind
 * sys.em.mem.test.mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DumpSubCommandsTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test, so both tests see the debugger configured anew for the
        // version_user table.
        DebugHost.start("version_user");
    }

    /**
     * Prefixes dump_debugger to the arguments; for example, debugger("dump_config") sends
     * {"dump_debugger", "dump_config"}.
     */
    private static String debugger(String... args) {
        String[] all = new String[args.length + 1];
        all[0] = "dump_debugger";
        System.arraycopy(args, 0, all, 1, args.length);
        return DebugHost.em(all);
    }

    @Test
    public void testCommandsAskForTestMode() {
        // Without the test-mode property, a gated command's whole output is No permission; trim
        // drops the line ending.
        assertEquals("No permission", debugger("raise_olc_exception", "zipName=a.zip", "logPath=/x/").trim());
        assertEquals("No permission", debugger("enable_debug", "pid=" + PID, "debugType=malloc").trim());
        assertEquals("No permission", debugger("dump_config").trim());
        // dump_list and an unknown sub-command answer even without test mode.
        assertTrue(debugger("dump_list").contains("ElbeLia version_user debugger dump"));
        assertTrue(debugger("no_such").contains("unknown sub cmd [no_such]"));
    }

    @Test
    public void subCommandsDoWhatTheyName() throws Exception {
        SystemProperties.set("sys.em.mem.test.mode", "true");
        // OlcManager.raised is static and may hold entries from earlier tests, so its size is
        // taken first and the new exception is read at that index.
        int raised = OlcManager.raised.size();
        assertTrue(debugger("raise_olc_exception", "zipName=elbelia@t.zip", "logPath=/data/persist_log/TMP/athena_elbelia/9/")
                .contains("raise olc exception done"));
        ExceptionInfo olc = OlcManager.raised.get(raised);
        assertEquals(268582913, olc.id);
        JSONObject params = new JSONObject(olc.logParams);
        assertEquals("elbelia@t.zip", params.getString("zip_name"));
        assertEquals("/data/persist_log/TMP/athena_elbelia/9/", params.getString("log_path"));
        // A missing logPath is rejected with a message and raises nothing; the size check after it
        // confirms exactly one raise in total.
        assertTrue(debugger("raise_olc_exception", "zipName=a.zip").contains("must be specified"));
        assertEquals(raised + 1, OlcManager.raised.size());

        assertTrue(debugger("enable_debug", "pid=" + PID, "debugType=malloc").contains("enable malloc debug success."));
        // enable_debug writes tracer, operation and pid into the three sys.opm.svelte_*
        // properties.
        assertEquals("malloc|enable|" + PID, svelte());
        String out = debugger("dump_malloc_debug", "pid=" + PID, "outputPath=/tmp/elbelia");
        assertTrue(out, out.contains("final output file: /tmp/elbelia/backtrace_"));
        assertEquals("malloc|dump|" + PID, svelte());
        // svelte_for_health passes tracer, opt and arg through as given, and puts logPath into
        // sys.opm.logpath.
        assertTrue(debugger("svelte_for_health", "tracer=gpu", "opt=dump", "arg=42", "logPath=/tmp/g").contains("Complete"));
        assertEquals("gpu|dump|42", svelte());
        assertEquals("/tmp/g", SystemProperties.get("sys.opm.logpath"));

        // set_skip_give_up_dump stores its argument in sys.em.mem.test.skip.
        debugger("set_skip_give_up_dump", "true");
        assertEquals("true", SystemProperties.get("sys.em.mem.test.skip"));
        debugger("add_frozen_white_list", "keepAlive=true", "pkgName=" + PKG);
        // add_frozen_white_list writes its pkgName and keepAlive arguments into the
        // hans_airview_keep_alive config, read back here.
        Bundle keep = OplusCommonConfig.getInstance().getConfigInfoAsUser("hans_airview_keep_alive", 1, 0);
        assertEquals(PKG, keep.getString("pkgName"));
        assertTrue(keep.getBoolean("keepAlive"));

        assertTrue(debugger("append_dump_app", "pid=" + PID, "pkg=" + PKG).contains("append dump app done"));
        // After append_dump_app, the list holds just the one entry appended.
        assertTrue(debugger("dump_list").contains("dump list size=1"));
        assertTrue(debugger("dump_config").contains("dumpDoneMessageDelay=0"));
        assertTrue(debugger("elbelia_switch_status").contains("debug proc leak: |nativeheap_mem_leak|"));
        assertTrue(debugger("force_enable_debugger").contains("Force enable debugger DONE."));
    }

    /**
     * Joins the three svelte properties as tracer|ops|args; for example, malloc|enable|4071 for
     * pid 4071.
     */
    private static String svelte() {
        return SystemProperties.get("sys.opm.svelte_tracer") + "|" + SystemProperties.get("sys.opm.svelte_ops")
                + "|" + SystemProperties.get("sys.opm.svelte_args");
    }
}
