package com.oplus.athena.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.app.athena.IAthenaCallback;
import com.oplus.athena.R;
import com.oplus.athena.systemservice.ShadowServiceManager;

import app.memory3.DcsStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 3: the IAthenaCallback the app hands the system, called as the system calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceManager.class)
public class AthenaCallbackTest {

    private static String toastAfter(IAthenaCallback callback, long releaseBytes) throws Exception {
        int shown = ShadowToast.shownToastCount();
        Bundle result = new Bundle();
        result.putString("action", "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
        result.putLong("releaseMem", releaseBytes);
        callback.reportClearResult(result);
        // the first size text loads the host's ICU data, which takes seconds here
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(20);
            AppHost.idleMain(Duration.ofMillis(50));
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void systemCallsTheAppsCallback() throws Exception {
        AppHost.publishSystemService();
        AppHost.startAthenaService();
        AppHost.Call registered = AppHost.awaitCall("registerAthenaCallback");
        assertNotNull(registered);
        IAthenaCallback callback = IAthenaCallback.Stub.asInterface(((IAthenaCallback) registered.args[0]).asBinder());

        // 300 MB freed: the result toast; 1 MB is under memory_display_threshold (5 MB): the empty tip
        String freed = toastAfter(callback, 300L * 1024 * 1024);
        assertTrue(freed, freed.endsWith(" of memory freed") && !freed.startsWith("%"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.memory_clean_empty_tips),
                toastAfter(callback, 1024L * 1024));

        // an abnormal cleanup the system saw waits in the statistics for the day's flush
        int pending = DcsStatistics.getInstance().getPendingCount();
        Bundle cleanup = new Bundle();
        cleanup.putString("pkgName", "com.example.a");
        callback.collectAbnormalCleanupInfo(cleanup);
        assertEquals(pending + 1, DcsStatistics.getInstance().getPendingCount());

        assertTrue(callback.getAbnormalMemoryInfos().isEmpty());
        assertFalse(callback.hasAbnormalMemoryInfo());
    }
}
