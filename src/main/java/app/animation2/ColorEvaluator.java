/*
 * Interpolates packed ARGB colors for animators: each channel is unpacked to 0..1, the red, green
 * and blue channels are moved into linear light with a 2.2 power curve, blended by the fraction,
 * then converted back and repacked. One shared instance is exposed because the evaluator keeps no
 * state.
 */
package app.animation2;

import android.animation.TypeEvaluator;

public class ColorEvaluator implements TypeEvaluator<Integer> {

    private static final ColorEvaluator INSTANCE = new ColorEvaluator();

    public static ColorEvaluator getInstance() {
        return INSTANCE;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        // Masking after the shift keeps the sign bit out, so 0x80FF0000 gives startA 128/255 ≈
        // 0.502, startR 1.0 and startG, startB 0.
        float startA = ((startValue >> 24) & 0xff) / 255.0f;
        float startR = ((startValue >> 16) & 0xff) / 255.0f;
        float startG = ((startValue >>  8) & 0xff) / 255.0f;
        float startB = ((startValue      ) & 0xff) / 255.0f;

        float endA = ((endValue >> 24) & 0xff) / 255.0f;
        float endR = ((endValue >> 16) & 0xff) / 255.0f;
        float endG = ((endValue >>  8) & 0xff) / 255.0f;
        float endB = ((endValue      ) & 0xff) / 255.0f;

        // convert from sRGB to linear
        startR = (float) Math.pow(startR, 2.2);
        startG = (float) Math.pow(startG, 2.2);
        startB = (float) Math.pow(startB, 2.2);

        endR = (float) Math.pow(endR, 2.2);
        endG = (float) Math.pow(endG, 2.2);
        endB = (float) Math.pow(endB, 2.2);

        // compute the interpolated color in linear space
        float a = startA + fraction * (endA - startA);
        float r = startR + fraction * (endR - startR);
        float g = startG + fraction * (endG - startG);
        float b = startB + fraction * (endB - startB);

        // convert back to sRGB in the [0..255] range
        a = a * 255.0f;
        r = (float) Math.pow(r, 1.0 / 2.2) * 255.0f;
        g = (float) Math.pow(g, 1.0 / 2.2) * 255.0f;
        b = (float) Math.pow(b, 1.0 / 2.2) * 255.0f;

        // For fractions in 0..1 each rounded channel stays within 0..255 and lands in its own
        // byte.
        return Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
    }
}
