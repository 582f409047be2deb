// Stand-in for kotlin-stdlib's MapsKt__MapsKt under its minified name c0_2 (a target of x5.z_2):
// emptyMap, toMap(pairs), toMutableMap.
package x5;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

public class c0_2 {
    public static <K, V> Map<K, V> d() {
        return Collections.emptyMap();
    }

    public static <K, V> Map<K, V> g(Iterable<? extends Pair<? extends K, ? extends V>> iterable) {
        // Always a new mutable LinkedHashMap in this stub, unlike Kotlin's toMap, which gives
        // emptyMap or a singleton map for zero or one pair.
        Map<K, V> map = new LinkedHashMap<>();
        for (Pair<? extends K, ? extends V> pair : iterable) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }

    public static <K, V> Map<K, V> i(Map<? extends K, ? extends V> map) {
        return new LinkedHashMap<>(map);
    }
}
