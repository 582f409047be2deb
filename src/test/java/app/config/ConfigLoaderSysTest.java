/*
 * Runs the config loader as in the system-service process and checks what lands in the stores:
 * configs sent to the resource manager stub, the decision-maker dump, the swap, memory and
 * startup-filter stores, and the text the killer service's dump commands print. setUp makes the
 * process look like the system service two ways: the shadowed activity manager reports a process
 * with the :systemservice suffix under this pid, and the cached state flags are set to 4 by
 * reflection before the shared context is built.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.os.ServiceManager;

import app.clear.MemConfig;
import app.clear.StartupFilterManager;
import app.config.parser.ConfigLoader;
import app.pelnovia.PelnoViaConfigure;
import app.process.ProcessInfoTracker;
import athena.core.AthenaContext;
import com.oplus.athena.systemservice.AthenaKillerManagerService;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.osense.IOsenseResManager;
import hybrid.swap.SwapConfigStore;
import quarilor.DecisionMakerConfigParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system service's pass (its own process, compat mode): the files of type 4 and 6.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceManager.class)
public class ConfigLoaderSysTest {
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":systemservice", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // The application (created before this) asked already and the answer is kept: this
        // process is the system service's.
        ReflectionHelpers.setStaticField(ProcessInfoTracker.class, "stateFlags", 4);
        // Built last, after both process markers are in place.
        AthenaContext.getInstance(app);
    }

    @Test
    public void bootLoadsSystemFilesAndUploadsQuarilorConfigs() {
        IOsenseResManager.Stub osense = new IOsenseResManager.Stub();
        // Registered under osensemanager in the shadowed service manager; the stub's configs map
        // keeps what the loader sends it, keyed by config name.
        ServiceManager.addService("osensemanager", osense);

        ConfigLoader.getInstance().loadAll();

        // The Common and DecisionMaker configs the stub received both carry a psi entry.
        assertTrue(osense.configs.get("Common").containsKey("psi"));
        assertTrue(osense.configs.get("DecisionMaker").containsKey("psi"));
        StringWriter xmlInfo = new StringWriter();
        DecisionMakerConfigParser.dumpXmlInfo(null, new PrintWriter(xmlInfo, true), "xmlinfo", null, 1);
        // The dump names the local decision-maker config and its version; the whole output is the
        // failure message.
        assertTrue(xmlInfo.toString(), xmlInfo.toString().contains("QuariLorDMConfig athena_local version: 2024060100"));
        // The normal swap config map holds two entries after the load.
        assertEquals(2, SwapConfigStore.getInstance().getConfigMap("normal").size());
        assertTrue(PelnoViaConfigure.getInstance().isPelnoViaDisabled("com.example.noalive"));
        assertEquals(3, MemConfig.getInstance().getForceLimitList().size());
        // The startup filter's morning kill list must include the package named here.
        assertTrue(StartupFilterManager.getInstance().getMorningKillPackages().contains("com.tencent.mm"));
    }

    @Test
    public void serviceDumpsPrintTheParsedValues() {
        // Reloads only the named file, not every config.
        ConfigLoader.getInstance().reload(Arrays.asList("sys_athena_config_list"));
        // Built after the reload, so its dumps print what the reload parsed.
        AthenaKillerManagerService service = new AthenaKillerManagerService(RuntimeEnvironment.getApplication());

        // Each pair is a dump command and a substring its output must contain.
        String[][] expected = {
                {"config", "onekeyClearInterval=3000"},
                {"feature_config", "support_ams_recent_task_config"},
        };
        for (String[] cmd : expected) {
            StringWriter out = new StringWriter();
            // dumpState takes a null file descriptor; only the writer and the one-word argument
            // are used here.
            service.dumpState(null, new PrintWriter(out, true), new String[]{cmd[0]});
            assertTrue(cmd[0] + ": " + out, out.toString().contains(cmd[1]));
        }
    }
}
