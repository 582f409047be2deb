/*
 * Drives the SyveFen config path through the Robolectric application. Each test starts from an
 * empty provider table and a freshly reset SyveFen host, posts a bus event, then polls
 * FreezeManager's settings-backed getters until the values land. The provider test also freezes a
 * package before the update and reads the never-frozen list back through a content-resolver call,
 * so one update is checked on both the settings side and the table side. The shipped-asset test
 * checks only settings values.
 */
package app.syvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.OplusPackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.content.OplusFeatureConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.athena.db.SyveFenTable;
import app.config.RomUpdateProvider;
import daldelia.FreezeHost;
import daldelia.SyveFenManager;
import scene.AppEventBus;

/**
 * Job 4, SyveFen config: sys_syvefen_config_list from the config provider (event 4) or, without an
 * update, the shipped asset (event 10) goes to the settings and lists, the lists to DBProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWallpaperManager.class)
public class SyveFenConfigTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The platform feature entry and the manager's static flag are both set before the SyveFen
        // host starts; setup only finishes if that start returns true.
        OplusFeatureConfigManager.getInstance().features.add("oplus.software.pms_app_frozen");
        SyveFenManager.frozenFeatureEnabled = true;
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        // The rows map is static and keeps entries across tests, so it is emptied here. With no
        // row present, the second test exercises the path where no update exists.
        RomUpdateProvider.rows.clear();
        FreezeHost.resetSyveFen();
        assertTrue(FreezeHost.startSyveFen());
    }

    /**
     * Builds the extras of a config-update event: the names of the changed lists go under "data"
     * as a string ArrayList, so changed("a") gives data=[a].
     */
    private static Bundle changed(String... names) {
        Bundle b = new Bundle();
        b.putStringArrayList("data", new ArrayList<>(Arrays.asList(names)));
        return b;
    }

    @Test
    public void updateFromProviderGoesToSettingsListsAndDatabase() throws Exception {
        OplusPackageManager pm = new OplusPackageManager();
        // The package is frozen before the update so that its later release can be observed.
        pm.oplusFreezePackage("com.example.keep", 0, 2, 0, "test");
        RomUpdateProvider.rows.put("sys_syvefen_config_list", RomUpdateProvider.row("sys_syvefen_config_list", 2,
                "<auto_frozen_time>20160</auto_frozen_time><auto_frozen_period>720</auto_frozen_period>"
                        + "<app_disable_switch>1</app_disable_switch><ai_switch>0</ai_switch>"
                        + "<no_frozen>com.example.keep</no_frozen><frozen_dlg>com.example.dlg</frozen_dlg>"));
        // The first event names a different list. The config values are checked only after the
        // second event, whose name matches the row seeded above.
        AppEventBus.getInstance().notifyScene(4, changed("sys_athena_config_list"));
        AppEventBus.getInstance().notifyScene(4, changed("sys_syvefen_config_list"));
        FreezeManager fm = FreezeManager.getInstance();
        // Polls for up to 15 s until both values hold. After that, the remaining settings are read
        // once, without waiting.
        assertTrue(FreezeHost.await(() -> FreezeManager.getAutoFrozenPeriod(app) == 720 && !fm.isAiSwitchOn(app), 15000)); // ai_switch is written last
        assertEquals(20160, FreezeManager.getAutoFrozenTime(app));
        assertTrue(fm.isAppDisableSwitchOn(app));
        assertTrue(fm.isNotFrozen(app, "com.example.keep"));
        assertTrue(fm.isFrozenDlg(app, "com.example.dlg"));
        // a package newly listed as never frozen is released
        assertTrue(FreezeHost.await(() -> !pm.inOplusFreezePackageList("com.example.keep", 0), 5000));

        // Reads the no_frozen list back through the SyveFen table's provider call. The expected
        // value is a one-element list holding exactly the package from the XML, so a leftover
        // entry or a duplicate would fail the check.
        Bundle query = new Bundle();
        query.putString("extra_type", "no_frozen");
        assertEquals(Collections.singletonList("com.example.keep"), resolver.call(SyveFenTable.CONTENT_URI,
                "getSyveFenWhiteList", null, query).getStringArrayList("getSyveFenWhiteList"));
    }

    @Test
    public void withoutUpdateTheShippedListApplies() throws Exception {
        // Clearing the switch means the wait below passes only once something writes "1" back,
        // which ties it to event 10.
        Settings.Secure.putString(resolver, "app_disable_switch", null);
        AppEventBus.getInstance().notifyScene(10, null);
        assertTrue(FreezeHost.await(() -> "1".equals(Settings.Secure.getString(resolver, "app_disable_switch")), 5000));
        // These expected values come from the shipped asset, not from the provider row of the
        // other test, which gives 20160 and 720.
        assertEquals(10080, FreezeManager.getAutoFrozenTime(app));
        assertEquals(1440, FreezeManager.getAutoFrozenPeriod(app));
        assertTrue(FreezeManager.getInstance().isAutoSwitchOn(app));
    }
}
