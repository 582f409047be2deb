/*
 * Starts the system service and registers a single recorder on the AppEventBus for every scene in
 * SCENES. It then drives the service from broadcasts, the host's app-switch and user-switch
 * observers and the AthenaServiceInternal notify methods. After SysHost.idle lets queued work run,
 * it reads back the data recorded for each scene. The other two tests check side effects instead:
 * a config value shown by dumpsys config after a rom-update broadcast, and a reboot reason on the
 * PowerManager shadow. tearDown unregisters the recorder from each scene, so it stops receiving
 * once its test ends.
 */
package com.oplus.athena.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;

import com.oplus.app.OplusAppEnterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import app.config.RomUpdateProvider;
import app.listener.ActionCallback;
import oplus.app.AthenaServiceInternal;
import scene.AppEventBus;

/**
 * Job 4: broadcasts, user and app switches and the host's callbacks become messages, and each
 * message its scene on the bus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class})
public class DynamicReceiverSysTest {
    // Holds one Bundle per scene id; put replaces, so a scene fired twice keeps only its latest
    // data.
    private final SparseArray<Bundle> scenes = new SparseArray<>();
    private final ActionCallback recorder = (scene, data) -> scenes.put(scene, data);
    // Only these scenes reach the recorder; asserting on any other scene needs its id added here,
    // or scenes.get returns null.
    private static final Integer[] SCENES = {101, 102, 103, 104, 105, 110, 111, 112, 116, 117, 118, 119, 200, 201};

    @Before
    public void setUp() throws Exception {
        SysHost.start();
        AppEventBus.getInstance().registerAll(recorder, Arrays.asList(SCENES));
    }

    @After
    public void tearDown() {
        for (int scene : SCENES) {
            AppEventBus.getInstance().unregister(recorder, scene);
        }
    }

    @Test
    public void eventsBecomeScenes() throws Exception {
        Intent userStarted = new Intent("android.intent.action.USER_STARTED");
        userStarted.putExtra("android.intent.extra.user_handle", 10);
        SysHost.context().sendBroadcast(userStarted);

        OplusAppEnterInfo enter = new OplusAppEnterInfo();
        enter.targetName = "com.example.game";
        enter.extension.putInt("uid", 10160);
        // Takes the most recently added app-switch observer rather than the first.
        SysHost.am.appSwitchObservers.get(SysHost.am.appSwitchObservers.size() - 1).onAppEnter(enter);

        // Both user-switch callbacks go to the first registered observer, and each is expected to
        // produce its own scene, 110 and 111.
        ShadowHostActivityManager.userSwitchObservers.get(0).onUserSwitching(10, null);
        ShadowHostActivityManager.userSwitchObservers.get(0).onUserSwitchComplete(10);

        AthenaServiceInternal local = SysHost.local();
        local.notifyScreenStatusChanged(false);
        local.notifyDateChanged();
        local.notifyProcessDied(4321, 10160);
        local.notifyUidActive(10160);
        local.notifyUidGone(10160, false);
        local.notifyUidIdle(10160, false);
        Bundle multiApp = new Bundle();
        multiApp.putString("pkgName", "com.example.chat");
        multiApp.putInt("uid", 10161);
        multiApp.putString("action", "oplus.intent.action.MULTI_APP_PACKAGE_ADDED");
        local.notifyPackageStatusChanged(multiApp);
        // Lets messages posted by the calls above be handled before the recorded scenes are read.
        SysHost.idle();

        assertEquals(10, scenes.get(200).getInt("userId"));
        assertEquals("com.example.game", scenes.get(103).getString("next_app_pkgname"));
        assertEquals(10, scenes.get(110).getInt("next_userid"));
        assertEquals(10, scenes.get(111).getInt("next_userid"));
        // Two of the notifications carry no data: their scenes arrive with empty Bundles.
        assertEquals(0, scenes.get(101).size());
        assertEquals(0, scenes.get(104).size());
        assertEquals(4321, scenes.get(119).getInt("k_pid"));
        assertEquals(10160, scenes.get(116).getInt("k_uid"));
        assertEquals(10160, scenes.get(118).getInt("k_uid"));
        assertEquals(10160, scenes.get(117).getInt("k_uid"));
        // The multi-app package's uid arrives offset: 10161 + 99900000 = 99910161, not the uid put
        // in the Bundle.
        assertEquals(10161 + 99900000, scenes.get(112).getInt("package_uid"));
    }

    @Test
    public void configUpdateBroadcastReloadsTheListedFile() throws Exception {
        // The provider's row sets onekey_clear_interval to 4000, yet the dump before the broadcast
        // still shows 3000, so the row is read only when an update names its list.
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        RomUpdateProvider.rows.put("sys_athena_config_list", RomUpdateProvider.row("sys_athena_config_list",
                2099010100L, "<onekey_clear_interval>4000</onekey_clear_interval>"));
        assertTrue(SysHost.dumpsys("config").contains("onekeyClearInterval=3000"));

        // The broadcast names sys_athena_config_list in ROM_UPDATE_CONFIG_LIST and is sent with
        // the component-safe permission.
        SysHost.context().sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Arrays.asList("sys_athena_config_list"))),
                "oplus.permission.OPLUS_COMPONENT_SAFE");
        SysHost.idle();

        assertTrue(SysHost.dumpsys("config").contains("onekeyClearInterval=4000"));
    }

    @Test
    public void actionBroadcastReachesItsHandler() {
        PowerManager power = SysHost.context().getSystemService(PowerManager.class);
        // The device is made non-interactive before the silence reboot request, and the test
        // expects the reboot to go through with reason silence.
        shadowOf(power).setIsInteractive(false);
        Intent reboot = new Intent("oplus.intent.action.REQUEST_SILENCE_REBOOT");
        reboot.putExtra("silence_type", 1);
        reboot.putExtra("caller_package", "com.example.caller");
        SysHost.context().sendBroadcast(reboot, "oplus.permission.OPLUS_COMPONENT_SAFE");
        SysHost.idle();
        assertTrue(shadowOf(power).getRebootReasons().contains("silence"));
    }
}
