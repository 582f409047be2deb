/*
 * Starts the service afresh before each test, then sends events through the local service and
 * checks two paths: the states kept per app, as answered over the binder and pushed to a
 * registered callback, and the packages, active apps and LRU order that SystemStateManager builds
 * from package, uid and app-enter events. Where work is queued on loopers, assertions follow
 * SysHost.idle(). The wallpaper() helper builds the open/close bundles that both event calls take.
 */
package com.oplus.athena.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.oplus.app.IAthenaService;
import com.oplus.app.IStateCallback;
import com.oplus.app.PackageStateInfo;
import com.oplus.athena.systemservice.state.SystemStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import process.info.AppCareInfo;

/**
 * Job 5: app states kept from the events, answered to the state queries and pushed to the
 * registered callbacks; packages, the LRU and active uids kept from the bus scenes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class})
public class StatesSysTest {
    private IAthenaService service;

    @Before
    public void setUp() throws Exception {
        // Each start clears the AthenaServiceInternal registration and the shadow's observer and
        // kill lists before binding. The returned binder is looked up in ShadowServiceManager,
        // which keeps what the service publishes.
        service = SysHost.start();
    }

    // Both notifyWallPaperChanged and notifyFgServiceStatusChanged receive this same shape, with
    // keys open, packageName and uid.
    private static Bundle wallpaper(String pkg, int uid, boolean open) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("open", open);
        bundle.putString("packageName", pkg);
        bundle.putInt("uid", uid);
        return bundle;
    }

    @Test
    public void statesAreAnsweredAndPushed() throws Exception {
        List<Bundle> pushed = new ArrayList<>();
        IStateCallback callback = new IStateCallback.Stub() {
            @Override
            public void onSysStateChanged(Bundle extras) {
                pushed.add(extras);
            }
        };
        // Only states 12 and 13 are of interest to this callback, so a change to any other state
        // is not pushed to it.
        service.registerStateChangedCallback(Arrays.asList(12, 13), callback, "com.example.caller");

        SysHost.local().notifyWallPaperChanged(wallpaper("com.example.live", 10171, true));
        // Per the check on byState below, this event puts the music app in state 2, which is not
        // in the callback's list.
        SysHost.local().notifyFgServiceStatusChanged(wallpaper("com.example.music", 10172, true));

        // Exactly one push: the wallpaper open sets state 12, and the state-2 change from the
        // foreground-service event is not pushed.
        assertEquals(1, pushed.size());
        assertEquals(12, pushed.get(0).getInt("stateValue"));
        assertTrue(service.getStates("com.example.live", 10171).contains(12));
        // The app's states are filtered by the given list: of 2 and 12, the live wallpaper app
        // holds only 12.
        assertEquals(Collections.singletonList(12),
                service.getInterestedStates("com.example.live", 10171, Arrays.asList(2, 12)));
        Map<Integer, List<PackageStateInfo>> byState = service.getStateWithPackages(Arrays.asList(2, 12));
        // The lookup uses contains, so the map entry must equal a PackageStateInfo with the same
        // name and uid.
        assertTrue(byState.get(2).contains(new PackageStateInfo("com.example.music", 10172)));
        // Only the presence of key 22 is checked, not which packages it lists.
        assertNotNull(service.getAllStateWithPackages().get(22));

        // The callback is removed before the close event, so the count must stay at 1 even though
        // state 12 changes.
        service.unRegisterStateChangedCallback(Arrays.asList(12, 13), callback, "com.example.caller");
        SysHost.local().notifyWallPaperChanged(wallpaper("com.example.live", 10171, false));
        assertEquals(1, pushed.size());
        // The close event removes the wallpaper app from state 12, leaving no package in it.
        assertTrue(service.getPackages(12).isEmpty());
    }

    @Test
    public void packagesLruAndActiveUidsFollowTheScenes() throws Exception {
        // Installing into the shadow package manager lets lookups by package name or uid 10173
        // find the app.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.maps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.maps";
        info.applicationInfo.uid = 10173;
        shadowOf(SysHost.context().getPackageManager()).installPackage(info);

        // Package events use the keys pkgName, uid and action, not the keys the wallpaper bundle
        // uses.
        Bundle added = new Bundle();
        added.putString("pkgName", "com.example.maps");
        added.putInt("uid", 10173);
        added.putString("action", "android.intent.action.PACKAGE_ADDED");
        SysHost.local().notifyPackageStatusChanged(added);
        SysHost.local().notifyUidActive(10173);
        // The package and uid work is queued on loopers, so it has to run before
        // SystemStateManager is read.
        SysHost.idle();
        SystemStateManager states = SystemStateManager.getInstance();
        // The query passes user 0 while the uid is 10173; under Android's uid = userId * 100000 +
        // appId, 10173 belongs to user 0 with appId 10173.
        assertEquals(AppCareInfo.of("com.example.maps", 10173), states.getAppByPkgAndUid("com.example.maps", 0));
        assertTrue(states.getActiveApps().contains(AppCareInfo.of("com.example.maps", 10173)));

        com.oplus.app.OplusAppEnterInfo enter = new com.oplus.app.OplusAppEnterInfo();
        enter.targetName = "com.example.maps";
        enter.extension.putInt("uid", 10173);
        // SysHost creates am only once per JVM, so observers from earlier starts stay in the list;
        // the last one belongs to this test's start.
        SysHost.am.appSwitchObservers.get(SysHost.am.appSwitchObservers.size() - 1).onAppEnter(enter);
        SysHost.idle();
        List<AppCareInfo> lru = states.getLruApps();
        // The test expects the app that most recently entered the front to sit at the end of the
        // LRU list.
        assertEquals(AppCareInfo.of("com.example.maps", 10173), lru.get(lru.size() - 1));
    }
}
