/*
 * Holds one static method, b, returning g0_2.b() unchanged.
 */
package x5;

import java.util.Set;

public final class e0_2 extends h0_2 {
    public static <T> Set<T> b() {
        return g0_2.b();
    }
}
