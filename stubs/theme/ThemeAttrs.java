// Stand-in for material's MaterialAttributes: a boolean read from the context's theme attribute
// (the default when the theme does not set it).
package theme;

import android.content.Context;
import android.util.TypedValue;

public class ThemeAttrs {
    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
