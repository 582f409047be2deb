/*
 * Checks config loading in the app's process: shipped assets parsed into the clear, memory, filter
 * and upload-setting stores at boot, a ROM-update provider row taking an asset's place, a
 * config-update broadcast reparsing only the listed file, the app service's dump commands, and a
 * listener hearing its key on reload. Before each test the provider's static rows are cleared and
 * the provider is registered under its authority, so only rows a test puts there are seen.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.clear.ClearConfigHelper;
import app.clear.ConfigParserRegistry;
import app.clear.MemConfig;
import app.clear.StartupFilterManager;
import app.config.parser.ConfigLoader;
import app.helper.ConfigInfoStore;
import athena.core.AthenaContext;
import com.oplus.athena.client.AthenaDynamicReceiver;
import com.oplus.athena.client.AthenaService;
import com.oplus.athena.client.MessageCodeHandler;
import memory.MemoryUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    /**
     * getInstance is read once per test instance, and each assertion reads whatever the last load
     * put into that filter store.
     */
    private final StartupFilterManager filters = StartupFilterManager.getInstance();

    @Before
    public void setUp() {
        AthenaContext.getInstance(RuntimeEnvironment.getApplication());
        // rows is static, so clearing it keeps one test's rows out of the next.
        RomUpdateProvider.rows.clear();
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
    }

    @Test
    public void bootParsesShippedAssetsIntoStores() {
        ConfigLoader.getInstance().loadAll();

        ClearConfigHelper clear = ClearConfigHelper.getInstance();
        // Policies are keyed as two parts joined by #; one shipped policy has the toast flag on
        // and the other off.
        assertTrue(clear.getPolicy("one_key#com.oplus.recents").toast);
        assertFalse(clear.getPolicy("one_key#com.oplus.athena.scroffclear").toast);
        assertEquals(2, clear.getPsiThresholds().size());
        assertEquals(3000L, clear.getOnekeyClearInterval());
        assertTrue(filters.hasScopeFlag("com.android.phone", 16));
        MemConfig mem = MemConfig.getInstance();
        assertEquals(1500, mem.findAppConfig("com.tencent.mm").rss);
        assertEquals(400, mem.findProcConfig("com.android.phone:ims").rss);
        // The shipped kernel_stack threshold depends on RAM: a 4 GB host expects 200, an 8 GB host
        // 250.
        assertEquals(MemoryUtil.getRamSizeGb() < 6 ? 200 : 250, mem.getThresholdInt("kernel_stack", 0));
        assertEquals(7, ConfigParserRegistry.getInstance().getInt("app_mem_upload_interval", 0));
        // The current user's protect-self list includes the app's own package.
        assertTrue(ConfigInfoStore.getConfigStringListForCurrentUser("protect_self_whitelist",
                "protect_self_whitelist").contains("com.oplus.athena"));
    }

    @Test
    public void newerProviderRowWinsOverAsset() {
        // A provider row for the appfilter file with a large version and one entry setting
        // com.example.remote to 1.
        RomUpdateProvider.rows.put("sys_athena_appfilter_list", RomUpdateProvider.row(
                "sys_athena_appfilter_list", 2099010100L, "<p k=\"com.example.remote\" v=\"1\"/>"));

        ConfigLoader.getInstance().loadAll();

        // The row's content replaces the asset's: the remote package has flag 1 and the phone
        // package's flag 16 from the asset is gone.
        assertTrue(filters.hasScopeFlag("com.example.remote", 1));
        assertFalse(filters.hasScopeFlag("com.android.phone", 16));
    }

    @Test
    public void configUpdateBroadcastReparsesListedFile() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("oplus.permission.OPLUS_COMPONENT_SAFE");
        // The loader is initialised and the receivers registered before the row is put and the
        // broadcast sent, so the update reaches the loader through the receiver.
        ConfigLoader.getInstance().init();
        new AthenaDynamicReceiver(app, new MessageCodeHandler(Looper.getMainLooper())).registerReceivers();
        // The new row gives com.example.updated a recent_keep of 3, the value checked at the end.
        RomUpdateProvider.rows.put("sys_athena_config_list", RomUpdateProvider.row("sys_athena_config_list",
                2099010100L, "<fast_clear_app name=\"com.example.updated\" delta=\"2\" recent_keep=\"3\"/>"));

        // The extra names the files to reparse; only sys_athena_config_list is listed.
        app.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST",
                        new ArrayList<>(Arrays.asList("sys_athena_config_list"))));
        // Broadcast delivery is queued on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, ClearConfigHelper.getInstance().getAppClearConfig("com.example.updated").recentKeep);
    }

    @Test
    public void appServiceDumpsPrintTheParsedValues() {
        ConfigLoader.getInstance().loadAll();
        // Robolectric's get returns the built instance without running the service lifecycle.
        AthenaService service = Robolectric.buildService(AthenaService.class).get();

        String[][] expected = {
                {"clear_config", "one_key#com.oplus.recents:"},
                {"psi_info", "thresholdMs:150"},
                {"dcs_config", "app_mem_upload_interval"},
        };
        for (String[] cmd : expected) {
            StringWriter out = new StringWriter();
            // Service.dump is protected, so it is called by reflection, with a null file
            // descriptor.
            ReflectionHelpers.callInstanceMethod(service, "dump", ClassParameter.from(FileDescriptor.class, null),
                    ClassParameter.from(PrintWriter.class, new PrintWriter(out, true)),
                    ClassParameter.from(String[].class, new String[]{cmd[0]}));
            assertTrue(cmd[0] + ": " + out, out.toString().contains(cmd[1]));
        }
    }

    @Test
    public void listenerFiresWhenItsKeyIsPut() {
        List<String> keys = new ArrayList<>();
        // A method reference that records each key the helper reports.
        ClearConfigHelper.ConfigListener listener = keys::add;
        ClearConfigHelper.getInstance().registerConfigListener("persist_black_list", listener);

        // Reloading the config file puts persist_black_list, which calls the listener with that
        // key.
        ConfigLoader.getInstance().reload(Arrays.asList("sys_athena_config_list"));

        assertTrue(keys.contains("persist_black_list"));
        assertNotNull(listener);
    }
}
