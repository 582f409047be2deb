package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collections;

import app.helper.DeepThinkerClient;

/**
 * Job 5, app prediction (system side): the prediction service's "next app" event reaches the
 * prockill AppPredictManager through the callback DeepThinkerProxy registers at the service's
 * init, and the smart clear keeps the predicted app while it clears the other cached apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class,
        ClearHost.LowMemory.class})
public class PredictedNextAppSysTest {
    @Test
    public void smartClearSparesTheAppPredictedToBeOpenedNext() throws Exception {
        ClearHost.start();
        Bundle next = new Bundle();
        next.putStringArrayList("next_app", new ArrayList<>(Collections.singletonList("com.example.next")));
        // The next_app prediction is sent before either app starts, so it is already held when the
        // clear runs.
        DeepThinkerClient.getInstance(SysHost.context()).getDeepThinkerManager().notifyEvent(new DeviceEventResult(10001, 0, next));
        // Both apps sit at adj 900, so only the prediction sets them apart.
        int predicted = ClearHost.run("com.example.next", 10260, "com.example.next", 900);
        int other = ClearHost.run("com.example.other", 10261, "com.example.other", 900);

        // Moving the foreground to a third app leaves both cached apps in the background for the
        // smart clear.
        ClearHost.switchTo("com.example.front", 10262);

        assertFalse(ShadowProcess.wasKilled(predicted) || ClearHost.am.stoppedPackages.contains("com.example.next|0"));
        assertTrue(ShadowProcess.wasKilled(other) || ClearHost.am.stoppedPackages.contains("com.example.other|0"));
    }
}
