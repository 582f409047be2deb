/*
 * Forwards a to b0_2.a and d, g and i to c0_2, returning each result unchanged; nothing here calls
 * d0_2, the superclass.
 */
package x5;

import java.util.Map;

public final class z_2 extends d0_2 {
    public static int a(int i) {
        return b0_2.a(i);
    }

    public static <K, V> Map<K, V> d() {
        return c0_2.d();
    }

    public static <K, V> Map<K, V> g(Iterable<? extends kotlin.Pair<? extends K, ? extends V>> iterable) {
        return c0_2.g(iterable);
    }

    public static <K, V> Map<K, V> i(Map<? extends K, ? extends V> map) {
        return c0_2.i(map);
    }
}
