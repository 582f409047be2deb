package app.athena.action;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class ClearSpecAppSysTest {
    @Test
    public void aNamedCallerGetsThePidItAsksForKilled() throws Exception {
        ClearHost.context();
        ClearHost.policy("clear_spec_app", false);
        int pid = ClearHost.run("com.example.victim", 10130, "com.example.victim", 900);
        Bundle request = new Bundle();
        request.putString("caller_package", "com.oplus.battery.cpumanager");
        request.putInt("type", 12);
        request.putInt("pid", pid);
        request.putInt("uid", 10130);
        request.putString("p_name", "com.example.victim");
        request.putString("reason", "cpu abnormal");

        new ClearSpecAppAction().enqueue(request);
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(pid));
    }

    @Test
    public void aRecentsSwipeUpClearsTheSwipedApp() throws Exception {
        ClearHost.context();
        ClearHost.policy("swipeup_forcestop_clear", false);
        int pid = ClearHost.run("com.example.swiped", 10131, "com.example.swiped", 900);
        Bundle request = new Bundle();
        request.putString("caller_package", "com.oplus.recents");
        request.putInt("type", 13);
        request.putString("reason", "swipe up");
        request.putStringArrayList("list", new ArrayList<>(Collections.singletonList(
                "10131|0|com.example.swiped|com.example.swiped.Main")));

        new ClearSpecAppAction().enqueue(request);
        ClearHost.idle();

        assertTrue(ClearHost.am.stoppedPackages.contains("com.example.swiped|0") || ShadowProcess.wasKilled(pid));
    }
}
