/*
 * Reads the animator duration scale from global settings on API 17 and later, from system settings
 * on API 16, and returns the static default 1.0 below that.
 */
package app.animation;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

public class AnimatorDurationScale {
    private static float defaultScale = 1.0F;

    public float readScale(ContentResolver contentResolver) {
        return Build.VERSION.SDK_INT >= 17 ? Settings.Global.getFloat(contentResolver, "animator_duration_scale", 1.0F) : (Build.VERSION.SDK_INT == 16 ? Settings.System.getFloat(contentResolver, "animator_duration_scale", 1.0F) : defaultScale);
    }
}
