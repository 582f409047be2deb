/*
 * Tints colors toward a theme shadow base color by an amount that grows with elevation. Only
 * colors whose opaque form equals the theme's opaque color are changed, and only when the theme
 * enables it. The original alpha is kept.
 */
package ui.shadow;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import color.Colors;
import res.Attrs;
import theme.ThemeAttrs;

public class ColorShadowHelper {
    private final boolean enabled;
    private final int opaqueColor;
    private final float density;
    private final int baseColor;

    public ColorShadowHelper(Context context) {
        enabled = ThemeAttrs.resolveBoolean(context, Attrs.shadowEnabled, false);
        baseColor = Colors.resolveColor(context, Attrs.shadowBaseColor, Color.TRANSPARENT);
        opaqueColor = Colors.resolveColor(context, Attrs.shadowOpaqueColor, Color.TRANSPARENT);
        density = context.getResources().getDisplayMetrics().density;
    }

    private boolean matchesOpaqueColor(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == opaqueColor;
    }

    /**
     * z is in pixels and is turned into dp; strength is (2 + 4.5 ln(1 + dp)) / 100, capped at 1,
     * e.g. 8 dp gives (2 + 4.5 × 2.197) / 100 ≈ 0.119. Zero or negative z or density gives 0.
     */
    public float computeStrength(float z) {
        if (density <= 0 || z <= 0) return 0f;
        float dp = z / density;
        float raw = (2f + 4.5f * (float) Math.log1p(dp)) / 100f;
        return Math.min(1f, raw);
    }

    public int blendShadow(int originalColor, float z) {
        float strength = computeStrength(z);
        int alpha = Color.alpha(originalColor);
        // The blend runs on the opaque form of the color, and the original alpha is put back
        // afterwards.
        int opaque = ColorUtils.setAlphaComponent(originalColor, 255);
        int blended = Colors.blend(opaque, baseColor, strength);
        return ColorUtils.setAlphaComponent(blended, alpha);
    }

    public int adjustColor(int color, float z) {
        if (!enabled || !matchesOpaqueColor(color))
            return color;
        return blendShadow(color, z);
    }

    public int adjustDefault(float z) {
        return adjustColor(opaqueColor, z);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
