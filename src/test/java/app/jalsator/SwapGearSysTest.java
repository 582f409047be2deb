/*
 * Drives the two Secure settings through `change` and checks the nand-swap system properties that
 * follow, then asks the binder service for the current size, the default gear, the storage check
 * and the dumpsys text. The state toggles come after the gear was set, so turning swap back on
 * must bring back gear 1 rather than a default. Every assertion on a property runs after `change`
 * has called `SysHost.idle()`.
 */
package app.jalsator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.Settings;

import com.oplus.app.IAthenaService;
import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import memory.MemoryUtil;

/**
 * The nand-swap gears: the user's two Secure settings set the gear properties, and the binder's
 * gear queries answer from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class,
        ShadowHostWallpaperManager.class, SwapHost.HostProcess.class})
public class SwapGearSysTest {
    /** The user changes a setting; the settings provider notifies its observers. */
    private static void change(ContentResolver resolver, String key, int value) {
        // The value is written first. `notifyChange` on that key's URI then reaches the observers
        // registered for it. `SysHost.idle()` comes last, so the caller's assertions run after it.
        Settings.Secure.putInt(resolver, key, value);
        resolver.notifyChange(Settings.Secure.getUriFor(key), null);
        SysHost.idle();
    }

    @Test
    public void secureSettingsSetTheGearPropertiesAndTheBinderAnswersFromThem() throws Exception {
        // This is set before `publishHal` and `SysHost.start()`, so the property is already in
        // place when the service starts.
        SystemProperties.set("persist.sys.oplus.nandswap.condition", "true"); // the device has nand swap
        SwapHost.publishHal();
        IAthenaService service = SysHost.start();
        ContentResolver resolver = SysHost.context().getContentResolver();
        int ram = MemoryUtil.getRamSizeGb();
        // The range is asked for with this machine's RAM size. The test needs exactly three gears
        // because it uses index 1 as the chosen gear.
        List<String> gears = service.getNandSwapGearRange(ram);
        assertEquals(3, gears.size());

        change(resolver, "customize_ram_swap_value", 1);
        assertEquals(gears.get(1), SystemProperties.get("persist.sys.oplus.nandswap.swapsize"));
        change(resolver, "customize_ram_swap_value", 7); // no such gear: kept
        assertEquals(gears.get(1), SystemProperties.get("persist.sys.oplus.nandswap.swapsize"));
        // Switching the state off clears both properties. Swap reads "false" and the size reads
        // "0", not the gear's value.
        change(resolver, "customize_ram_swap_state", 0);
        assertEquals("false", SystemProperties.get("persist.sys.oplus.nandswap"));
        assertEquals("0", SystemProperties.get("persist.sys.oplus.nandswap.swapsize"));
        // Switching back on restores gear 1's size, so the gear chosen earlier outlives the off
        // period.
        change(resolver, "customize_ram_swap_state", 1);
        assertEquals("true", SystemProperties.get("persist.sys.oplus.nandswap"));
        assertEquals(gears.get(1), SystemProperties.get("persist.sys.oplus.nandswap.swapsize"));

        // The current size is read from the `.curr` property, so writing "5" here makes the binder
        // answer 5.
        SystemProperties.set("persist.sys.oplus.nandswap.swapsize.curr", "5");
        assertEquals(5, service.getNandSwapCurrentSwapSize());
        assertEquals(1, service.getNandSwapDefaultGear(8));
        // The product is computed in float and then cast. For example, if gear 1 were "4", needed
        // = (long)(1.0737418E9F × 11). The service's answer must agree with this machine's free
        // bytes on `/data` compared against that figure.
        long needed = (long) (1.0737418E9F * (7 + Integer.parseInt(gears.get(1))));
        assertEquals(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() > needed,
                service.enoughStorageSpace());
        // The chosen gear must appear in the hybrid_swap dump under its setting label.
        assertTrue(SysHost.dumpsys("hybrid_swap", "hybrid_ui_config").contains("[Swap Gear Setting]: " + gears.get(1)));
    }
}
