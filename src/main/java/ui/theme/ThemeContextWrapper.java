package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import res.R;
import android.view.ContextThemeWrapper;

/**
 * Returns the given context unchanged unless a theme overlay is found, and otherwise wraps it in a
 * ContextThemeWrapper.
 */
public class ThemeContextWrapper {
    // 16842752 is android.R.attr.theme
    private static final int[] THEME_ATTRS = {16842752, R.theme};
    /**
     * Read with the caller's default style attribute and style resource, so the overlay can come
     * from a style as well as from the XML attributes.
     */
    private static final int[] STYLE_ATTRS = {R.themeOverlay};

    // Prefers android:theme and falls back to the second theme attribute.
    private static int resolveThemeResId(Context context, AttributeSet attrs) {
        // Indices 0 and 1 follow the order of THEME_ATTRS, and 0 means the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int themeId = a.getResourceId(0, 0);
        int oldThemeId = a.getResourceId(1, 0);
        a.recycle();
        return themeId == 0 ? oldThemeId : themeId;
    }

    /**
     * Returns 0 when neither the attributes, the default style attribute nor the default style set
     * an overlay.
     */
    private static int readStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int styleId = a.getResourceId(0, 0);
        a.recycle();
        return styleId;
    }

    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleId = readStyleResId(context, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping when the context is already a ContextThemeWrapper on the same overlay,
        // which keeps repeated calls from nesting wrappers.
        boolean alreadyWrapped = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == styleId;
        if (styleId == 0 || alreadyWrapped) {
            return context;
        }
        Context newContext = new ContextThemeWrapper(context, styleId);
        // The theme is read from the original context and applied to the wrapper with force set,
        // so it wins wherever both it and the overlay set an attribute; e.g. if both set the same
        // color, the theme's color is used.
        int themeId = resolveThemeResId(context, attrs);
        if (themeId != 0) {
            newContext.getTheme().applyStyle(themeId, true);
        }
        return newContext;
    }
}
