// Stand-in for the platform's compile-time annotation android.compat.annotation.UnsupportedAppUsage (not in Robolectric's android-all jar).
package android.compat.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Unlike the platform's annotation, this one takes no elements (such as maxTargetSdk) and is not
 * repeatable.
 */
@Retention(RetentionPolicy.CLASS)
public @interface UnsupportedAppUsage {
}
