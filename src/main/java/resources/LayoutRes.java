/*
 * Holds one compile-time int constant, layoutId, for use elsewhere.
 */
package resources;

public final class LayoutRes {
    public static final int layoutId = 2131755762;
}
