/*
 * Checks what a single silence-reboot request leaves behind while the screen is not interactive.
 * It expects a silent_reboot value in global settings, two system properties set to "1", a
 * "silence" reboot reason at the power manager, and the reboot type and time stored in shared
 * preferences. requestReboot is called directly, and the checks follow with no idle step, so all
 * of these are written before the call returns.
 */
package app.athena.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.helper.SharedPrefsHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class SilenceRebootSysTest {
    @Test
    public void aSilenceRebootRequestWritesItsMarksAndAsksThePowerManagerToReboot() {
        Context context = ClearHost.context();
        PowerManager pm = context.getSystemService(PowerManager.class);
        shadowOf(pm).setIsInteractive(false);
        Bundle request = new Bundle();
        request.putString("action", "oplus.intent.action.REQUEST_SILENCE_REBOOT");
        request.putInt("silence_type", 1);
        request.putInt("silence_label", 2);
        request.putString("caller_package", "com.example.caller");

        new SilenceRebootAction().requestReboot(request);

        // The default -1 stands for absent; any value of 0 or more shows the mark was written.
        assertTrue(Settings.Global.getLong(context.getContentResolver(), "silent_reboot", -1) >= 0);
        assertEquals("1", SystemProperties.get("persist.sys.silencereboot"));
        assertEquals("1", SystemProperties.get("debug.sf.nobootanimation"));
        // Only the latest reboot reason is checked, so earlier reboots in the list do not affect
        // the result.
        assertEquals("silence", shadowOf(pm).getRebootReasons().get(shadowOf(pm).getRebootReasons().size() - 1));
        // The stored type must match silence_type 1 from the request.
        assertEquals(1, SharedPrefsHelper.getSpInt(context, "reboot_last_type", 0));
        // Default 0 means unset; the time must have been written as a positive value.
        assertTrue(SharedPrefsHelper.getSpLong(context, "abnormal_reboot_last_time", 0) > 0);
    }
}
