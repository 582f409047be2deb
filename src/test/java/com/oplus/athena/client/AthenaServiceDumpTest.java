/*
 * Starts AthenaService normally and runs each listed command through its dump. None of them may
 * print an unknown-command or get-error message. A few commands are then checked for exact or
 * partial text, together with an unknown command and an empty argument list. The helper is
 * package-visible so the start test prints its commands the same way.
 */
package com.oplus.athena.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7: every command of `dumpsys AthenaService <cmd>` answers through the service's dump(). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.StillWallpaper.class)
public class AthenaServiceDumpTest {
    /**
     * Each row is one argument array, the command followed by its arguments. The debug switches
     * are given false here.
     */
    private static final String[][] COMMANDS = {
            {"em", "config"}, {"filter_list"}, {"debug_prockiller", "false"}, {"debug_guardelf", "false"},
            {"debug_em", "false"}, {"screenOffRestrict"}, {"whitelist"}, {"hans"}, {"config"},
            {"feature_config"}, {"audio_info"}, {"dcs_config"}, {"dcs_upload_debug", "false"},
            {"migrateDisplayList"}, {"getWallpaperPkg"}, {"quarilor"}, {"isPhoneInCall"}, {"launcher:"},
            {"quickboot"}, {"cache_config"}, {"psi_info"}, {"clear_config"}, {"xmlinfo"}, {"shrink_file"}};

    /**
     * Collects what dump writes for the given arguments into a string. Called with no arguments,
     * it passes an empty array, which the last assertion relies on.
     */
    static String dump(AthenaService service, String... args) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        service.dump(new FileDescriptor(), pw, args);
        pw.flush();
        return out.toString();
    }

    @Test
    public void everyCommandAnswersAndOthersAreUnknown() {
        AthenaService service = AppHost.startAthenaService().get();
        for (String[] cmd : COMMANDS) {
            String out = dump(service, cmd);
            System.out.println("==== " + String.join(" ", cmd) + "\n" + out);
            assertFalse(cmd[0] + ": " + out, out.contains("unknown cmd") || out.contains("get error"));
        }
        assertEquals("athena support quarilor 1.0\n", dump(service, "quarilor"));
        // Setting debug_em to true reverses the false the loop passed, and the output reports the
        // new value.
        assertTrue(dump(service, "debug_em", "true").contains("em debug log: true"));
        // psi_info: the thresholds the shipped config gives the psi detector
        assertTrue(dump(service, "psi_info").contains("stallType:0, thresholdMs:150, pressureLevel:1"));
        // An unknown name is echoed back in brackets.
        assertTrue(dump(service, "nosuch").startsWith("Error! unknown cmd [nosuch]"));
        assertTrue(dump(service).startsWith("Error, empty arguments"));
    }
}
