/*
 * Robolectric tests that start the service with Hans switched on, then check what it publishes
 * through OplusCommonConfig and what it writes under /data/oplus/os/bpm. setUp resets the Hans
 * host with a version 2024060200 config built from LISTS, installs six apps, gives TYPED
 * prediction type 7, starts the service and blocks until the first full config carries that type.
 * Each test then drives one input (a bus scene, a broadcast, a ROM update row or looper time) and
 * polls HansHost.published with FreezeHost.await and a timeout rather than reading once. tearDown
 * drops the Hans singletons so no test inherits another's.
 */
package app.hans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.client.AthenaService;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.config.RomUpdateProvider;
import app.helper.DeepThinkerClient;
import daldelia.FreezeHost;
import scene.AppEventBus;

/**
 * Job 1, Hans config push: with persist.sys.enable.hans set, the app's start writes the freezer
 * config to /data/oplus/os/bpm and publishes the per-app freeze config and lists through
 * OplusCommonConfig; package, config and keep-alive events update it; "hans" dumps. Plus the rule
 * of the app type (from the prediction service) and the freeze level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowRunningUsers.class, ShadowHostWallpaperManager.class,
        ShadowHostPackageManager.class, ShadowHostFileObserver.class})
public class HansConfigTest {
    // An ordinary app that no list in LISTS names, so the test expects it only in ThirdList, with
    // freezeLevel 3.
    private static final String THIRD = "com.example.third";
    private static final String TYPED = "com.example.typed";
    private static final String NEW = "com.example.added";
    // The white packages differ only by category: the test expects "001" in ThirdWhiteAppList,
    // "010" in OplusWhiteAppList and "100" in none of the four lists. Both appTypeConfig rows map
    // to appType 7, so a type 7 app combines net and alarm, which the test reads back as
    // allowCpnType 6.
    private static final String LISTS = "<whitePkg name=\"com.example.white\" category=\"001\"/>"
            + "<whitePkg name=\"com.example.oplus\" category=\"010\"/>"
            + "<whitePkg name=\"com.example.protect\" category=\"100\"/>"
            + "<SysBlack name=\"com.example.sysapp\" version=\"1\"/>"
            + "<appTypeConfig cpnKey=\"net\" appType=\"7\"/><appTypeConfig cpnKey=\"alarm\" appType=\"7\"/>"
            + "<powerSaveConfig enable=\"true\" repeatTime=\"300000\"/>";
    private Application app;

    // reset runs before any install so the bpm files are deleted and earlier singletons are
    // dropped before this start writes and publishes anew.
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HansHost.reset(HansHost.elsaConfig(2024060200, LISTS));
        HansHost.install(app, THIRD, 10_301, false);
        HansHost.install(app, "com.example.white", 10_302, false);
        HansHost.install(app, "com.example.oplus", 10_303, false);
        HansHost.install(app, "com.example.protect", 10_304, false);
        HansHost.install(app, "com.example.sysapp", 10_305, true);
        HansHost.install(app, TYPED, 10_306, false);
        // The type is set before the service starts, so the first full publish can already carry
        // appType 7 for TYPED.
        DeepThinkerClient.getInstance(app).getDeepThinkerManager().appTypes.put(TYPED, 7);
        AppHost.startAthenaService();
        // The wait is on TYPED's appType rather than on any published bundle, so every test begins
        // after the start's full config, with the prediction result included, is out.
        assertTrue(FreezeHost.await(() -> HansHost.entry(HansHost.published(HansHost.CONFIG), "ThirdList", TYPED) != null
                && HansHost.entry(HansHost.published(HansHost.CONFIG), "ThirdList", TYPED).getInt("appType") == 7, 10000));
    }

    @After
    public void tearDown() throws Exception {
        HansHost.release();
    }

    // Builds the package bundle sent with bus scene 8 by the tests below: the package name and uid
    // under the keys shown.
    private static Bundle packageEvent(String pkg, int uid) {
        Bundle b = new Bundle();
        b.putString("package_name", pkg);
        b.putInt("package_uid", uid);
        return b;
    }

    @Test
    public void startPublishesConfigAndListsThenFollowsPackagesKeepAliveAndDumps() throws Exception {
        // The bundle published at start is the full config, marked by allConfig, and its
        // configFile text carries the version given to reset.
        Bundle full = HansHost.published(HansHost.CONFIG);
        assertTrue(full.getBoolean("allConfig"));
        assertTrue(full.getString("configFile").contains("2024060200"));
        // reset deleted this file, so finding the version here shows this start wrote it.
        assertTrue(new String(Files.readAllBytes(Paths.get("/data/oplus/os/bpm/sys_elsa_config_list.xml"))).contains("2024060200"));
        assertEquals(3, HansHost.entry(full, "ThirdList", THIRD).getInt("freezeLevel"));
        assertEquals(6, HansHost.entry(full, "ThirdList", TYPED).getInt("allowCpnType")); // net | alarm
        assertEquals(1, HansHost.entry(full, "ThirdWhiteAppList", "com.example.white").getInt("freezeLevel"));
        assertEquals(1, HansHost.entry(full, "OplusWhiteAppList", "com.example.oplus").getInt("freezeLevel"));
        assertEquals(1, HansHost.entry(full, "SysBlackList", "com.example.sysapp").getInt("freezeLevel"));
        // The "100" category package is expected in none of the four lists, unlike the other two
        // white categories.
        for (String list : new String[] {"ThirdList", "ThirdWhiteAppList", "OplusWhiteAppList", "SysBlackList"}) {
            assertNull(HansHost.entry(full, list, "com.example.protect"));
        }
        assertNotNull(full.getParcelableArrayList("GMSList"));
        // The cpulimit config is published under its own name, apart from hans_config_v3.
        assertTrue(HansHost.published("cpulimit_config").getString("configFile").contains("sys_cpulimit_config"));

        // The package is installed before the scene is sent, so the package manager already knows
        // it when the event is handled.
        HansHost.install(app, NEW, 10_310, false);
        AppEventBus.getInstance().notifyScene(8, packageEvent(NEW, 10_310));
        // After the event the hans_config_v3 bundle is a single app's entry keyed by pkgName, no
        // longer the full config, so the wait is on that name.
        assertTrue(FreezeHost.await(() -> NEW.equals(HansHost.published(HansHost.CONFIG).getString("pkgName")), 5000));
        Bundle added = HansHost.published(HansHost.CONFIG);
        assertEquals(Arrays.asList(1, 3, 4), Arrays.asList(added.getInt("appClass"), added.getInt("freezeLevel"), added.getInt("mode")));

        shadowOf(app).grantPermissions("com.oplus.permission.safe.APP_MANAGER");
        app.sendBroadcast(new Intent("oplus.intent.action.KEEP_PACKAGE_ALIVE").putExtra("callingUid", 10_301)
                .putExtra("packageName", THIRD).putExtra("configName", "keep_alive").putExtra("keepAlive", true));
        // sendBroadcast only queues delivery on the main looper, so it is idled before the
        // keep_alive bundle is read.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle keep = HansHost.published("keep_alive");
        assertEquals(THIRD, keep.getString("packageName"));
        assertTrue(keep.getBoolean("keepAlive"));

        AthenaService service = Robolectric.buildService(AthenaService.class).get();
        // dump is looked up with getDeclaredMethod and made accessible, since it is not called
        // through any public entry here.
        Method dump = AthenaService.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class, String[].class);
        dump.setAccessible(true);
        StringWriter out = new StringWriter();
        // Both dump commands print into the one StringWriter, so each assertion below checks the
        // combined output of the two.
        dump.invoke(service, FileDescriptor.out, new PrintWriter(out, true), new String[] {"hans", "dump", "hansAppInfo"});
        dump.invoke(service, FileDescriptor.out, new PrintWriter(out, true), new String[] {"hans", "dump", "hansFile"});
        assertTrue(out.toString().contains("packageName= " + NEW));
        // Only the "001" category package is expected in the initial third white list.
        assertTrue(out.toString().contains("mInitThirdWhiteList= [com.example.white]"));
    }

    @Test
    public void configUpdateEventRewritesConfigFileAndRepublishes() throws Exception {
        // The new row bumps the version to 2024060300 and adds THIRD as a "001" white package, so
        // after the update THIRD must show up in ThirdWhiteAppList.
        RomUpdateProvider.rows.put("sys_elsa_config_list", HansHost.elsaConfig(2024060300,
                LISTS + "<whitePkg name=\"" + THIRD + "\" category=\"001\"/>"));
        Bundle update = new Bundle();
        update.putStringArrayList("data", new ArrayList<>(Arrays.asList("sys_elsa_config_list")));
        // Scene 4 carries the names of the changed rows under "data".
        AppEventBus.getInstance().notifyScene(4, update);
        assertTrue(FreezeHost.await(() -> HansHost.entry(HansHost.published(HansHost.CONFIG), "ThirdWhiteAppList", THIRD) != null, 10000));
        assertTrue(HansHost.published(HansHost.CONFIG).getString("configFile").contains("2024060300"));
    }

    @Test
    public void appTypeFromPredictionSetsAllowedComponentsAndFreezeLevel() throws Exception {
        // A fresh app is added after start, so no prediction type is known for it yet and the
        // first publish reports appType -1.
        HansHost.install(app, NEW, 10_310, false);
        AppEventBus.getInstance().notifyScene(8, packageEvent(NEW, 10_310));
        assertTrue(FreezeHost.await(() -> NEW.equals(HansHost.published(HansHost.CONFIG).getString("pkgName")), 5000));
        assertEquals(-1, HansHost.published(HansHost.CONFIG).getInt("appType"));

        // a minute later the new app's type is asked for: type 7 allows network and alarms
        DeepThinkerClient.getInstance(app).getDeepThinkerManager().appTypes.put(NEW, 7);
        // Idling 61 seconds takes the main looper just past the one-minute delay; the type is set
        // before that, so the query finds 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The wait is on mode 16, the publish that follows the type query. Type 7 then gives
        // allowCpnType 6 and freezeLevel 2, where the untyped add gave freezeLevel 3.
        assertTrue(FreezeHost.await(() -> HansHost.published(HansHost.CONFIG).getInt("mode") == 16, 5000));
        Bundle typed = HansHost.published(HansHost.CONFIG);
        assertEquals(NEW, typed.getString("pkgName"));
        assertEquals(Arrays.asList(7, 6, 2), Arrays.asList(typed.getInt("appType"), typed.getInt("allowCpnType"), typed.getInt("freezeLevel")));
    }

    @Test
    public void lowBatteryUserStartAndRestoreBroadcastsRepublish() throws Exception {
        // power save on and the battery low: the power-save list (white apps only) is pushed
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.LOW_POWER_MODE, 1);
        // Both the low power setting and the isBatteryLow extra are set before the broadcast.
        app.sendBroadcast(new Intent("oplus.intent.action.BATTERY_LOW_POWER_SAVE").putExtra("isBatteryLow", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FreezeHost.await(() -> "powerSaveListConfig".equals(HansHost.published(HansHost.CONFIG).getString("configName")), 5000));
        ArrayList<Integer> saved = HansHost.published(HansHost.CONFIG).getIntegerArrayList("powerSaveList");
        // By uid, the power-save list keeps the "001" white app (10302) and leaves out both the
        // plain third app (10301) and the "100" app (10304).
        assertTrue(saved.contains(10_302) && !saved.contains(10_301) && !saved.contains(10_304));

        // a user starts: the full config is pushed again
        Bundle user = new Bundle();
        user.putInt("userId", 10);
        // The previous publish was powerSaveListConfig, so allConfig turning true again shows the
        // user start pushed a new full config.
        AppEventBus.getInstance().notifyScene(201, user);
        assertTrue(FreezeHost.await(() -> HansHost.published(HansHost.CONFIG).getBoolean("allConfig"), 5000));

        // an app restore ends: five minutes later the visible list is written to bpm.xml again
        shadowOf(HansAppManager.getInstance().getHandler().getLooper()).idle(); // the user start's own save done
        // The file is deleted after the user start's save has run, so any bpm.xml found later was
        // written after the restore broadcast.
        new File("/data/oplus/os/bpm/bpm.xml").delete();
        app.sendBroadcast(new Intent("com.oplus.backuprestore.restore_app_end"));
        // Idling five minutes of main-looper time brings the restore's delayed write due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // awaited on its content: the file may still be being written
        assertTrue(FreezeHost.await(() -> {
            try {
                return new String(Files.readAllBytes(Paths.get("/data/oplus/os/bpm/bpm.xml"))).contains("com.example.white");
            } catch (IOException e) {
                return false;
            }
        }, 5000));
    }
}
