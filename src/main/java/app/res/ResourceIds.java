/*
 * Holds one integer resource identifier constant for shared use.
 */
package app.res;

public final class ResourceIds {
    public static final int resourceId = 2130969301;
}
