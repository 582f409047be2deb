/*
 * Sends dumpsys commands to the service that SysHost.start brings up before each test, and checks
 * the text that comes back. One test looks for a marker string in each command's output; the other
 * checks the exact output of a dump with nothing to list, and the messages for an unknown command,
 * for no arguments and for a command whose dump fails.
 */
package com.oplus.athena.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 7: dumpsys athenaservice commands through the host's dump call on the binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class})
public class DumpSysTest {

    @Before
    public void setUp() throws Exception {
        SysHost.start();
    }

    @Test
    public void commandsPrintThroughTheTable() throws Exception {
        assertTrue(SysHost.dumpsys("quarilor").contains("athenaservice support quarilor 1.0"));
        assertTrue(SysHost.dumpsys("aam", "-h").contains("Always Alive dump options"));
        assertTrue(SysHost.dumpsys("state", "12").contains("state 12:"));
        assertTrue(SysHost.dumpsys("app_feature").contains("[app feature config]"));
        // prockill has no fixed marker to match, so only non-empty output is checked.
        assertTrue(SysHost.dumpsys("prockill").length() > 0);
    }

    @Test
    public void emptyEntriesUnknownCommandsAndNoArguments() throws Exception {
        String header = "start athenaservice dump\nathenaservice dump: [dcs_config]\n";
        // The whole output is the header plus the section title, so the dcs config dump lists no
        // entries here.
        assertEquals(header + "##### [dump dcs config] ######\n", SysHost.dumpsys("dcs_config"));
        assertTrue(SysHost.dumpsys("no_such_cmd").contains("Error! unknown cmd [no_such_cmd]"));
        assertTrue(SysHost.dumpsys().contains("Error, empty arguments"));
        // A command the table knows but whose dump fails gets its own message, unlike the
        // unknown-command error above.
        assertTrue(SysHost.dumpsys("nand_swap").contains("dump cmd[nand_swap], get error"));
    }
}
