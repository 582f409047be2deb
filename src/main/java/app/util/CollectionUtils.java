/*
 * Null-tolerant emptiness and membership checks for collections, maps, arrays and the Emptyable
 * and EmptyableTriple containers, where a null reference always counts as empty rather than
 * throwing.
 */
package app.util;

import android.compat.annotation.UnsupportedAppUsage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import containers.Emptyable;
import containers.EmptyableTriple;

public class CollectionUtils {
    private static Object[] cache = new Object[73];

    /**
     * A null collection gives false instead of throwing.
     */
    public static <T> boolean contains(Collection<T> collection, T t) {
        if (collection != null) {
            return collection.contains(t);
        }
        return false;
    }

    /**
     * Returns false when either side is null or empty; otherwise it stops at the first array
     * element that the collection's own contains accepts.
     */
    public static <T> boolean containsAny(Collection<T> collection, final T[] tArr) {
        if (isEmpty(collection) || isEmptyArray(tArr)) {
            return false;
        }
        return Arrays.stream(tArr).anyMatch(collection::contains);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmptyable(Emptyable<?> emptyable) {
        return emptyable == null || emptyable.isEmpty();
    }

    public static boolean isEmptyTriple(EmptyableTriple<?, ?, ?> emptyableTriple) {
        return emptyableTriple == null || emptyableTriple.isEmpty();
    }

    public static boolean isEmptyIntArray(int[] iArr) {
        return iArr == null || iArr.length == 0;
    }

    @UnsupportedAppUsage
    public static <T> boolean isEmptyArray(T[] tArr) {
        return tArr == null || tArr.length == 0;
    }
}
