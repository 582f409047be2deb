/*
 * Sends one alarm force-stop list naming four installed apps, three of them exempt by different
 * routes. It checks that only the fourth gets a kill request and which feedback reasons the others
 * send back. It then repeats the list for the fourth app until guard-elf gives up with
 * inValidForceStop, and counts the kill requests made along the way.
 */
package com.oplus.athena.client.action.oplusguardelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.provider.Settings;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The exemptions of the force-stop list: the default input method, a
 * Bluetooth uid and an app recording audio are left alone; a package stopped forbidden-times (3)
 * times for one reason is given up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, AppHost.NoSmsApp.class, AppHost.StillWallpaper.class})
public class GuardElfRulesTest {

    @Test
    public void exemptAppsAreLeftAloneAndStopsAreGivenUpAfterForbiddenTimes() throws Exception {
        GuardElfHost.start();
        // This power dump line names the recorder as recording audio, and that is what exempts it;
        // its feedback reason is playback.
        GuardElfHost.powerDump = "AudioState:Silence\nAudioInRecorder:com.example.recorder\n";
        // Marks the ime package as the default input method; the installed package matches the
        // part before the slash.
        Settings.Secure.putString(GuardElfHost.app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
        // Lists uid 10242 as a Bluetooth GATT uid, which is the uid com.example.bt is installed
        // under below.
        SystemProperties.set("persist.bluetooth.gatt.uids", "10242");
        GuardElfHost.install("com.example.ime", 10241, 4241);
        GuardElfHost.install("com.example.bt", 10242, 4242);
        GuardElfHost.install("com.example.recorder", 10243, 4243);
        GuardElfHost.install("com.example.waster", 10244, 4244);

        GuardElfHost.forceStopList("alarm", "com.example.ime", "com.example.bt", "com.example.recorder", "com.example.waster");
        // Waiting for the waster's kill lets the list be handled before the zero counts for the
        // other three are read.
        assertNotNull(GuardElfHost.killRequest("com.example.waster"));
        assertEquals(1, GuardElfHost.killRequests("com.example.waster"));
        for (String pkg : new String[]{"com.example.ime", "com.example.bt", "com.example.recorder"}) {
            assertEquals(pkg, 0, GuardElfHost.killRequests(pkg));
        }
        // Each exempt app is reported in a NOT_RESTRICT feedback broadcast with its reason, but
        // the Bluetooth uid is exempt without any feedback.
        assertEquals("[importantDefault]", GuardElfHost.feedback("com.example.ime").toString());
        assertEquals("[playback]", GuardElfHost.feedback("com.example.recorder").toString());
        assertTrue(GuardElfHost.feedback("com.example.bt").isEmpty());

        // Three more lists make four stops asked for in total, yet only three kill requests
        // arrive: the fourth is given up and reported as inValidForceStop.
        for (int i = 0; i < 3; i++) {
            GuardElfHost.forceStopList("alarm", "com.example.waster");
        }
        // This polls because the feedback for the last list may arrive after send has returned.
        assertTrue(GuardElfHost.until(() -> GuardElfHost.feedback("com.example.waster").contains("inValidForceStop")));
        assertEquals(3, GuardElfHost.killRequests("com.example.waster"));
    }
}
