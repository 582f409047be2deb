/*
 * Robolectric tests of the hybrid swap feature inside the system service, run against SwapHost's
 * fake HAL and SysHost's fake activity manager. setUp publishes the HAL, resets the ROM update
 * provider, installs com.example.standby (uid 10190) and starts the service; tearDown stops it.
 * Tests reach the code through bus scenes, broadcasts, code-4 transacts on the local service and
 * config reloads. After each input they advance SwapHost's scheduler and read the results back
 * from the HAL parameters, the compaction and policy-report lists, or the hybrid_swap dumps.
 */
package app.jalsator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.cleaner.ProcHost;
import app.config.RomUpdateProvider;
import app.config.parser.ConfigLoader;
import memory.MemoryUtil;
import scene.AppEventBus;

/**
 * Hybrid swap in the system service: the kernel parameters, process compression, the standby
 * list, the nand-swap gears and the dumps, through the service's boot, its bus scenes, its local
 * service and binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class,
        ShadowHostWallpaperManager.class, SwapHost.HostProcess.class, ProcHost.HostPackageManager.class})
public class JalsaTorSysTest {
    @Before
    public void setUp() throws Exception {
        // The HAL is published before SysHost.start, so the service's boot finds it and can write
        // its parameters there.
        SwapHost.publishHal();
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        // Rows from an earlier test are cleared, so each test starts from the shipped config
        // unless it puts its own row.
        RomUpdateProvider.rows.clear();
        ProcHost.installPackage("com.example.standby", 10190);
        SysHost.start();
    }

    @After
    public void tearDown() {
        SwapHost.stopAll();
    }

    @Test
    public void sceneParamsForThisRamGoToTheHalAfterBootAndOnUpdate() {
        // Before the later step, zram parameter 13 reads 60 and the "apps" memcg parameter reads
        // 100; after it the two have swapped to 100 and 60.
        SwapHost.advance(10 + 20);
        assertEquals("60", SwapHost.hal.jalsator_zram_para_read(13));
        assertEquals("100", SwapHost.hal.jalsator_memcg_para_read(3, "apps"));
        SwapHost.advance(100);
        assertEquals("100", SwapHost.hal.jalsator_zram_para_read(13));
        assertEquals("60", SwapHost.hal.jalsator_memcg_para_read(3, "apps"));

        String entry = "<hybrid_swap_action_config label=\"113\" action=\"13\" cgroup=\"\" value=\"%s\"/>";
        // The row has one entry for this machine's RAM size (80) and one for "all" (90); expecting
        // 80 shows the RAM-specific entry wins over "all".
        RomUpdateProvider.rows.put("sys_custom_hybrid_swap_config", RomUpdateProvider.row(
                "sys_custom_hybrid_swap_config", 2, "<hybrid_swap_config><scene name=\"normal\">"
                        + "<ram value=\"" + MemoryUtil.getRamSizeGb() + "\">" + String.format(entry, "80") + "</ram>"
                        + "<ram value=\"all\">" + String.format(entry, "90") + "</ram></scene></hybrid_swap_config>"));
        // The broadcast is sent with the component-safe permission and names the changed row in
        // its list extra.
        SysHost.context().sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Collections.singletonList(
                        "sys_custom_hybrid_swap_config"))), "oplus.permission.OPLUS_COMPONENT_SAFE");
        SysHost.idle();
        SwapHost.advance(10);
        assertEquals("80", SwapHost.hal.jalsator_zram_para_read(13));
    }

    /** A config update as the host delivers it: the custom hybrid swap row, then the reload. */
    private static void update(String body) {
        RomUpdateProvider.rows.put("sys_custom_hybrid_swap_config", RomUpdateProvider.row(
                "sys_custom_hybrid_swap_config", 3, "<hybrid_swap_config>" + body + "</hybrid_swap_config>"));
        // reload is called directly with the row name, so the new config applies without a
        // broadcast.
        ConfigLoader.getInstance().reload(Collections.singletonList("sys_custom_hybrid_swap_config"));
    }

    /** A compress request as system_server sends it to the local service (code 4). */
    private static int compress(Bundle config) {
        // The interface token goes in the params bundle together with the request config.
        Bundle params = new Bundle();
        params.putString("InterfaceToken", "com.oplus.exsystemservice.athena.AthenaService");
        params.putBundle("config", config);
        Bundle result = new Bundle();
        SysHost.local().transact(4, params, result, 0);
        // The request's answer is read from compressProcess; a bundle with no type gives -1.
        return result.getInt("compressProcess");
    }

    // Sends bus scene 103 with the previous and next apps, then advances the scheduler by 0 so
    // work posted for now runs before the caller asserts.
    private static void switchApp(String pre, int preUid, String next, int nextUid) {
        Bundle data = new Bundle();
        data.putString("pre_app_pkgname", pre);
        data.putInt("pre_app_uid", preUid);
        data.putString("next_app_pkgname", next);
        data.putInt("next_app_uid", nextUid);
        AppEventBus.getInstance().notifyScene(103, data);
        SwapHost.advance(0);
    }

    private static String standby() throws Exception {
        return SysHost.dumpsys("hybrid_swap", "standby_lru");
    }

    @Test
    public void appSwitchesAddThePreviousAppRemoveTheNextAndKillsLeave() throws Exception {
        // runAs gives a pid for uid 10190; the dump is expected to list the app entry and that pid
        // with "-sleep".
        int pid = SwapHost.runAs(10190);
        switchApp("com.example.standby", 10190, "com.example.front", 10191);
        assertTrue(standby(), standby().contains("[0-10190-com.example.standby]") && standby().contains("[" + pid + "-sleep]"));

        // Switching back to the standby app removes it, leaving the list empty.
        switchApp("com.example.front", 10191, "com.example.standby", 10190);
        assertTrue(standby().contains("the LruList is empty."));

        switchApp("com.example.standby", 10190, "com.example.front", 10191);
        Bundle killed = new Bundle();
        killed.putInt("k_uid", 10190);
        killed.putInt("k_pid", pid);
        // Scene 119 reports the kill by uid and pid, and the standby entry is expected to be gone
        // after it.
        AppEventBus.getInstance().notifyScene(119, killed);
        SwapHost.advance(0);
        assertTrue(standby().contains("the LruList is empty."));
    }

    @Test
    public void forceRequestCompactsTheStandbyProcessesOneByOne() throws Exception {
        // a cpu threshold this busy machine stays under; the row replaces the shipped file, so it
        // restates the standby switch
        update("<config key=\"update_standby_app_switch\" type=\"Boolean\" val=\"true\"/>"
                + "<config key=\"standby_compress_cpu_threshold\" type=\"Integer\" val=\"101\"/>");
        // Two processes share uid 10190, so one switch away from the app puts both on the standby
        // list.
        int first = SwapHost.runAs(10190);
        int second = SwapHost.runAs(10190);
        switchApp("com.example.standby", 10190, "com.example.front", 10191);

        Bundle force = new Bundle();
        assertEquals(-1, compress(force)); // no type
        force.putString("type", "nosuch");
        force.putInt("requestId", 6);
        compress(force);
        // An unknown type is answered with an "invalid request" policy report, read from the last
        // report.
        assertEquals("invalid request", SysHost.am.policyReports.get(SysHost.am.policyReports.size() - 1).getString("policyInfo"));
        force.putString("type", "force");
        force.putInt("requestId", 7);
        assertEquals(0, compress(force));
        // After the first advance(0), each advance(1) adds exactly one compaction, showing the
        // processes are compacted one step at a time.
        SwapHost.advance(0);
        int done = SysHost.am.compactions.size();
        SwapHost.advance(1);
        assertEquals(done + 1, SysHost.am.compactions.size());
        assertTrue(SysHost.am.compactions.containsAll(Arrays.asList(first + ":2:21", second + ":2:21")));
        assertTrue(standby().contains("the LruList is empty."));
        // The final report carries requestId 7 from the force request and states that the standby
        // list is empty.
        Bundle last = SysHost.am.policyReports.get(SysHost.am.policyReports.size() - 1);
        assertEquals(7, last.getInt("requestId"));
        assertEquals("empty standby process, finish.", last.getString("policyInfo"));
    }

    @Test
    public void screenOffAndBootRequestsCompactTheRunningProcesses() throws Exception {
        int pid = SwapHost.runAs(10193);
        ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo(
                "com.example.bg", pid, new String[] {"com.example.bg"});
        bg.uid = 10193;
        // The process is added to the fake activity manager's running list, which the screen-off
        // request compacts.
        SysHost.am.runningProcesses.add(bg);
        // The screen is made non-interactive before scene 101, so both report the screen as off.
        shadowOf(SysHost.context().getSystemService(PowerManager.class)).setIsInteractive(false);
        AppEventBus.getInstance().notifyScene(101, null); // the screen went off

        Intent request = new Intent("oplus.intent.action.REQUEST_MEMORY_COMPRESS");
        SysHost.context().sendBroadcast(new Intent(request).putExtra("type", "screenoff").putExtra("requestId", 8));
        SysHost.idle();
        SwapHost.advance(0);
        assertTrue(SysHost.am.compactions.contains(pid + ":2:21"));
        assertEquals("compressed process count: 1",
                SysHost.am.policyReports.get(SysHost.am.policyReports.size() - 1).getString("policyInfo"));

        // A copy of the base intent with compress_scene 1001 instead of type; it compacts both the
        // added process and the test's own JVM process, with 3 in place of 2, and sets the
        // compact-memory property to "1".
        SysHost.context().sendBroadcast(new Intent(request).putExtra("compress_scene", 1001));
        SysHost.idle();
        SwapHost.advance(0);
        assertTrue(SysHost.am.compactions.contains(pid + ":3:21"));
        assertTrue(SysHost.am.compactions.contains(ProcessHandle.current().pid() + ":3:21"));
        assertEquals("1", SystemProperties.get("sys.oplus.vm.oplus_compact_memory"));
    }

    @Test
    public void dynamicRequestRewritesTheBuffersAndModeZeroRestoresThem() {
        // what the device's kernel holds: hybrid swap on, the avail buffers and the swapd params
        SwapHost.hal.jalsator_zram_para_write(0, "hybrid_swap enable reclaim_in enable swapd enable");
        // Parameter 10 holds four values (300, 250, 500, 0) that mode 0 is expected to restore
        // later.
        SwapHost.hal.jalsator_zram_para_write(10, "avail_buffers: 300\nmin_avail_buffers: 250\nhigh_avail_buffers: 500\nfree_swap_threshold: 0");
        StringBuilder swapd = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            swapd.append("p").append(i).append(": ").append(i).append("\n");
        }
        // Writes nine swapd lines p0 to p8 with values 0 to 8, so the read below ends in 8.
        SwapHost.hal.jalsator_zram_para_write(22, swapd.toString());

        Bundle dynamic = new Bundle();
        dynamic.putString("type", "dynamic");
        dynamic.putInt("mode", 1);
        // The dash-separated zramparameter is read back space-separated: "400-350-600-0" gives
        // "400 350 600 0".
        dynamic.putString("zramparameter", "400-350-600-0");
        dynamic.putString("swapparameter", "80");
        compress(dynamic);
        SwapHost.advance(0);
        assertEquals("400 350 600 0", SwapHost.hal.jalsator_zram_para_read(10));
        // swapparameter 80 replaces the last swapd value, 8, so the read ends in 80 while the
        // leading values stay unchanged.
        assertEquals("3 0 1 2 3 4 5 6 7 80", SwapHost.hal.jalsator_zram_para_read(22));

        // Mode 0 with the same bundle puts back the values written above, "300 250 500 0" and the
        // swapd list ending in 8.
        dynamic.putInt("mode", 0);
        compress(dynamic);
        SwapHost.advance(0);
        assertEquals("300 250 500 0", SwapHost.hal.jalsator_zram_para_read(10));
        assertEquals("3 0 1 2 3 4 5 6 7 8", SwapHost.hal.jalsator_zram_para_read(22));
    }

    @Test
    public void hybridSwapDumpsPrintEachPart() throws Exception {
        // Each pair is a hybrid_swap sub-command and a line its output must contain; the last pair
        // checks the reply to an unknown sub-command.
        String[][] expected = {
                {"hybrid_swap_enable", "[Hybrid Swap Version]: true"},
                {"hybrid_swap_config", "memory.zram_wm_ratio 13 :"},
                {"hybrid_swap_fw_config", "type: normal"},
                {"hybrid_ui_config", "[Swap Enable Prop]: false"},
                {"swap_memory", "[Zram Total]: 4096"},
                {"standby_lru", "[STANDBY LRU LIST]"},
                {"no_such_part", "unknown sub cmd [no_such_part]"}};
        for (String[] cmd : expected) {
            String out = SysHost.dumpsys("hybrid_swap", cmd[0]);
            assertTrue(out, out.contains(cmd[1]));
        }
    }
}
