/*
 * Holds a single integer resource identifier, assigned when the class loads.
 */
package res;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131296679;
    }
}
