package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.oplus.athena.systemservice.state.DeepThinkerProxy;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collections;

import app.clear.ClearConfigHelper;
import app.helper.DeepThinkerClient;
import memory.MemoryUtil;
import scene.AppEventBus;

/**
 * Job 5, app prediction (system side): the prediction service's "next app" event reaches the
 * prockill AppPredictManager through the callback DeepThinkerProxy registers at the service's
 * init, and the smart clear keeps the predicted app while it clears the other cached apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class PredictedNextAppSysTest {
    @Test
    public void smartClearSparesTheAppPredictedToBeOpenedNext() throws Exception {
        Context context = ClearHost.context();
        DeepThinkerProxy.getInstance().init(context, new Handler(Looper.getMainLooper()));
        ClearHost.idle();
        Bundle next = new Bundle();
        next.putStringArrayList("next_app", new ArrayList<>(Collections.singletonList("com.example.next")));
        DeepThinkerClient.getInstance(context).getDeepThinkerManager().notifyEvent(new DeviceEventResult(10001, 0, next));

        ClearConfigHelper.getInstance().setBgClearEnabled(true);
        ClearConfigHelper.getInstance().putClearThreshold(MemoryUtil.getSwapRatio(), Integer.MAX_VALUE);
        ClearHost.policy("smart_clear", false);
        int predicted = ClearHost.run("com.example.next", 10260, "com.example.next", 900);
        int other = ClearHost.run("com.example.other", 10261, "com.example.other", 900);
        BackgroundClearAction.getInstance().registerListeners();
        Bundle switched = new Bundle();
        switched.putString("next_app_pkgname", "com.example.front");
        AppEventBus.getInstance().notifyScene(103, switched);
        ClearHost.idle();

        assertFalse(ShadowProcess.wasKilled(predicted) || ClearHost.am.stoppedPackages.contains("com.example.next|0"));
        assertTrue(ShadowProcess.wasKilled(other) || ClearHost.am.stoppedPackages.contains("com.example.other|0"));
    }
}
