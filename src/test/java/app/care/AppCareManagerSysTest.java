/*
 * Checks how the app-care manager ranks running apps: with one package reported as user 0's top
 * app and another by its uid as linked over bluetooth, getAppCareInfo files them under importance
 * 100 and 82, and the configuration dump shows a state-to-importance entry. The packages are
 * installed and both state managers initialised before the manager is built, and the fake activity
 * manager's lists are filled before the query.
 */
package app.care;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oplus.athena.systemservice.state.StateManager;
import com.oplus.athena.systemservice.state.SystemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.cleaner.ProcHost;
import oplus.app.AthenaAmManagerInternal;
import process.info.AppCareInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProcHost.HostWallpaperManager.class, ProcHost.HostActivityManager.class,
        ProcHost.HostPackageManager.class})
public class AppCareManagerSysTest {
    @Test
    public void runningAppsAreKeptByTheImportanceOfTheirState() {
        // Sets up the shared context and makes the shadowed activity manager report this process
        // as the system service's.
        Context context = ProcHost.systemService();
        ProcHost.installPackage("com.example.front", 10061);
        ProcHost.installPackage("com.example.headset", 10062);
        SystemStateManager.getInstance().init(context);
        StateManager.getInstance().init();
        AthenaAmManagerInternal am = ProcHost.am();
        // topApps is keyed by user id; 0 matches the only running user the host activity manager
        // answers.
        am.topApps.put(0, new ArrayList<>(Collections.singletonList("com.example.front")));
        // Bluetooth links are matched by uid, so this is the uid the headset package was installed
        // with.
        am.bluetoothUids.add(10062);

        AppCareManager appCare = new AppCareManager(context);
        // The result maps an importance value to the apps kept at it; both list arguments are
        // passed empty.
        Map<Integer, List<AppCareInfo>> byImportance = appCare.getAppCareInfo(new ArrayList<>(), new ArrayList<>());

        // The app in front (top_related_app, 100) is kept before the one linked over bluetooth
        // (linking_bt, 82), and neither is taken for the other.
        AppCareInfo front = AppCareInfo.of("com.example.front", 10061);
        AppCareInfo headset = AppCareInfo.of("com.example.headset", 10062);
        assertTrue(byImportance.get(100).contains(front));
        assertTrue(byImportance.get(82).contains(headset));
        assertFalse(byImportance.get(100).contains(headset));

        StringWriter out = new StringWriter();
        appCare.dumpAppCare(new PrintWriter(out, true), new String[] {"prockill", "evrito", "", "appcare_info", "configuration"});
        // The whole dump is the failure message; the check needs the entry pairing state 1 with
        // importance 100.
        assertTrue(out.toString(), out.toString().contains("state:1,appcare:100"));
    }
}
