/*
 * Sends clear requests to the started service's clearProcess and checks which real sleep processes
 * die. The request helper fills caller, type and reason, which both requests share. killPid adds
 * the target pid, uid and process name for a type 12 request. One test shows a kill carried out
 * for a plain app but refused for the media provider. The other sends a type 13 swipe-up naming
 * the app in a list entry.
 */
package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.app.IAthenaService;
import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collections;

/** Named-app and swipe-up clears asked of athenaservice, on the shipped clear policies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class,
        ClearHost.HostProcess.class})
public class ClearSpecAppSysTest {
    private static Bundle request(String caller, int type, String reason) {
        Bundle request = new Bundle();
        request.putString("action", "oplus.intent.action.REQUEST_CLEAR_SPEC_APP");
        request.putString("caller_package", caller);
        request.putInt("type", type);
        request.putString("reason", reason);
        return request;
    }

    private static Bundle killPid(int pid, int uid, String procName) {
        Bundle request = request("com.oplus.battery.cpumanager", 12, "cpu abnormal");
        request.putInt("pid", pid);
        request.putInt("uid", uid);
        request.putString("p_name", procName);
        return request;
    }

    @Test
    public void aNamedCallerGetsThePidItAsksForKilledUnlessThePolicyKeepsIt() throws Exception {
        IAthenaService athena = ClearHost.start();
        int pid = ClearHost.run("com.example.victim", 10130, "com.example.victim", 900);
        int media = ClearHost.run("com.android.providers.media", 10045, "com.android.providers.media", 900);
        int other = ClearHost.run("com.example.other", 10132, "com.example.other", 900);

        athena.clearProcess(killPid(pid, 10130, "com.example.victim"));
        // The media provider is asked for in the same way, but its policy keeps it alive.
        athena.clearProcess(killPid(media, 10045, "com.android.providers.media"));
        // Both requests are handled on looper threads, which are drained here before the asserts.
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(pid));
        assertFalse(ShadowProcess.wasKilled(media));
        // An app named in no request must be left untouched.
        assertFalse(ShadowProcess.wasKilled(other));
    }

    @Test
    public void aRecentsSwipeUpClearsTheSwipedApp() throws Exception {
        IAthenaService athena = ClearHost.start();
        int pid = ClearHost.run("com.example.swiped", 10131, "com.example.swiped", 900);
        int other = ClearHost.run("com.example.other", 10132, "com.example.other", 900);
        Bundle request = request("com.oplus.recents", 13, "swipe up");
        // One entry joining uid, 0, package and activity class with '|'.
        request.putStringArrayList("list", new ArrayList<>(Collections.singletonList(
                "10131|0|com.example.swiped|com.example.swiped.Main")));

        athena.clearProcess(request);
        ClearHost.idle();

        // The swipe clear may force-stop the package or kill its process; either outcome counts.
        assertTrue(ClearHost.am.stoppedPackages.contains("com.example.swiped|0") || ShadowProcess.wasKilled(pid));
        // Neither outcome may touch the app that was not swiped.
        assertFalse(ClearHost.am.stoppedPackages.contains("com.example.other|0") || ShadowProcess.wasKilled(other));
    }
}
