/*
 * Alpha property for Drawables that animators can drive: on KitKat and later it reads alpha
 * straight from the drawable, while on older releases it remembers each value it sets in a weak
 * map keyed by drawable and reads it back from there.
 */
package app.animation2;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Property;

import java.util.WeakHashMap;

public class DrawableAlphaProperty extends Property<Drawable, Integer> {

    public static final Property<Drawable, Integer> INSTANCE = new DrawableAlphaProperty();

    private final WeakHashMap<Drawable, Integer> alphaMap = new WeakHashMap<>();

    private DrawableAlphaProperty() {
        super(Integer.class, "drawableAlphaCompat");
    }

    @Override
    public Integer get(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return drawable.getAlpha();
        } else {
            // Drawables never set through this property report 255, fully opaque; weak keys let
            // drawables that are collected drop out of the map.
            return alphaMap.containsKey(drawable) ? alphaMap.get(drawable) : 255;
        }
    }

    @Override
    public void set(Drawable drawable, Integer alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alphaMap.put(drawable, alpha);
        }
        drawable.setAlpha(alpha);
    }
}
