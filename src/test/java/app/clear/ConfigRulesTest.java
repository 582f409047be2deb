/*
 * Checks rules read from parsed configuration: the auto-clear threshold picked for the device's
 * RAM size, the kill type picked for a process from a force-stop list and a protected-process
 * entry, and that a remote config file is taken only when its filter-name is its own. Configs go
 * in as XML strings through parsers built by the registry, and results are read from the
 * singletons they fill; the first and last tests put back the values they change.
 */
package app.clear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.parser.ConfigParser;
import app.config.parser.ParserRegistry;
import athena.core.AthenaContext;
import com.oplus.app.athena.ProcDetailInfo;
import memory.MemoryUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    /**
     * Builds the shared context singleton on the Robolectric application before each test.
     */
    @Before
    public void setUp() {
        AthenaContext.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a parser of the given type through the registry and parses the string, passing the
     * remote flag on unchanged.
     */
    private static void parse(Class<? extends ConfigParser> type, String content, boolean remote) {
        ParserRegistry.createParser(type).parseContent(content, remote);
    }

    @Test
    public void thresholdIsTheLevelAtOrBelowTheRamSize() {
        ClearConfigHelper clear = ClearConfigHelper.getInstance();
        int ramSizeGb = MemoryUtil.getRamSizeGb();
        int before = clear.getClearThresholdRam();

        // One threshold at the RAM size and one a level above: the lookup takes the level at or
        // below the RAM size, so on an 8 GB host level 8 gives MAX_VALUE and level 9, holding 1,
        // is passed over.
        clear.putClearThreshold(ramSizeGb, Integer.MAX_VALUE);
        clear.putClearThreshold(ramSizeGb + 1, 1);
        assertEquals(Integer.MAX_VALUE, clear.getClearThresholdRam());
        // Below the threshold whenever the free memory is known (/proc/meminfo read).
        assertEquals(MemoryUtil.getAvailableMemoryMb() > 0, clear.shouldAutoClear(null));

        // A zero threshold at the same level: no free-memory figure is below it, so auto-clear is
        // off.
        clear.putClearThreshold(ramSizeGb, 0);
        assertFalse(clear.shouldAutoClear(null));
        // Restores the value read at the start, since the helper is shared with other tests.
        clear.putClearThreshold(ramSizeGb, before);
    }

    @Test
    public void killTypeKeepsProtectedProcessKillsLockedAppAndForceStopsListedApp() {
        // The force-stop list names the heavy package.
        parse(SafFilterParser.class, "<f><version>1</version><force_stop>com.example.heavy</force_stop></f>", false);
        // The protect entry has three #-separated fields: the package, one of its processes and
        // NONE.
        parse(AppFilterXmlParser.class, "<f><version>1</version>"
                + "<ProtectProcessInfo>com.example.chat#com.example.chat:push#NONE</ProtectProcessInfo></f>", false);
        StartupFilterManager filters = StartupFilterManager.getInstance();
        ProcDetailInfo heavy = new ProcDetailInfo(1, 10100, 10100, 0, "com.example.heavy", "com.example.heavy",
                false, false, null);
        ProcDetailInfo push = new ProcDetailInfo(2, 10101, 10101, 0, "com.example.chat:push", "com.example.chat",
                false, false, null);
        ProcDetailInfo chat = new ProcDetailInfo(3, 10101, 10101, 0, "com.example.chat", "com.example.chat",
                false, false, null);
        ProcDetailInfo other = new ProcDetailInfo(4, 10102, 10102, 0, "com.example.other", "com.example.other",
                false, false, null);

        // Traced: the listed heavy package gives 2; an unlisted process gives 2 with a null third
        // argument and 1 when its package is in it; the protected push process gives 0, while the
        // main process of the same package gives 1.
        assertEquals(2, filters.decideKillType(heavy, null, Collections.singletonList("com.example.heavy")));
        assertEquals(2, filters.decideKillType(other, null, null));
        assertEquals(1, filters.decideKillType(other, null, Collections.singletonList("com.example.other")));
        assertEquals(0, filters.decideKillType(push, null, null));
        assertEquals(1, filters.decideKillType(chat, null, null));
    }

    @Test
    public void remoteFileIsTakenOnlyUnderItsOwnFilterName() {
        // The body sets the gc action's switch to 0 and is parsed twice, under two different
        // filter names.
        String body = "<version>9</version><bmos_gc action_code=\"0x2\" switch=\"0\">gc</bmos_gc></f>";
        parse(AthenaConfigParser.class, "<f><filter-name>sys_other_list</filter-name>" + body, true);
        // Under a foreign filter name the body is ignored, so the gc boot switch is still on.
        assertTrue(ClearConfigHelper.getInstance().getBootActionSwitch(ClearAction.ACTION_GC.getCode()));

        parse(AthenaConfigParser.class, "<f><filter-name>sys_athena_config_list</filter-name>" + body, true);
        assertFalse(ClearConfigHelper.getInstance().getBootActionSwitch(ClearAction.ACTION_GC.getCode()));
        // Turns the switch back on for later tests.
        ClearConfigHelper.getInstance().setBootActionSwitch(ClearAction.ACTION_GC.getCode(), true);
    }
}
