// Stand-in for material's MaterialColors: a colour read from the context's theme attribute (the
// default when the theme does not set it), and a blend of two colours.
package color;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

public class Colors {
    public static int resolveColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        return value.data;
    }

    /** Mixes overlay over base by the given fraction (0 keeps base, 1 gives overlay). */
    public static int blend(int base, int overlay, float fraction) {
        return ColorUtils.blendARGB(base, overlay, fraction);
    }
}
