/*
 * Tells whether a policy value is 1, the full shrink policy.
 */
package app.shrink2;

public class ShrinkPolicy {
    public static boolean isFullPolicy(int policy) {
        return policy == 1;
    }
}
