/*
 * Follows start-up in order. First it checks that the manifest application and its context exist
 * and have asked to start AthenaService. The service's init is then run with the ready flag
 * cleared beforehand. Only after that is the system binder published, so the registration has to
 * arrive through the app's retry.
 */
package com.oplus.athena.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.oplus.athena.AthenaApplication;
import com.oplus.athena.systemservice.ShadowServiceManager;

import athena.core.AthenaContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 1: the application from the manifest starts AthenaService, whose init marks the app ready. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceManager.class)
public class AthenaServiceStartTest {

    @Test
    public void applicationStartsServiceWhoseInitMarksReadyAndRegistersCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AthenaApplication);
        assertNotNull(AthenaContext.peekInstance());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AthenaService.class.getName(), started.getComponent().getClassName());

        // The flag is cleared so the check after the start reflects this init rather than the
        // application's own start.
        AthenaContext.peekInstance().setReady(false);
        AppHost.startAthenaService();
        assertTrue(AthenaContext.peekInstance().isReady());
        // A registered screen-off receiver shows that the init set up its dynamic receivers.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

        // the system service comes up later: the app's retry finds it and hands over its callback
        AppHost.publishSystemService();
        AppHost.Call call = AppHost.awaitCall("registerAthenaCallback");
        assertNotNull(call);
        // The registration's second argument carries the app's package name.
        assertEquals(app.getPackageName(), call.args[1]);
        // A plugin config push follows the callback registration. awaitCall returns null if it has
        // not come within 5 s.
        assertNotNull(AppHost.awaitCall("putPluginConfig"));
    }
}
