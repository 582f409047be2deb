// Stand-in for kotlin-stdlib's CollectionsKt__CollectionsKt under its minified name l_2 (a target of
// x5.j_2): plain list helpers, meanings taken from the forwarders' signatures (binarySearch,
// emptyList, lastIndex, listOf, mutableListOf, listOfNotNull, optimizeReadOnlyList, the overflow
// errors).
package x5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class l_2 {
    /** binarySearch with defaults: from 0, to list.size(). */
    public static int e(List list, Comparable comparable, int i, int j, int mask, Object marker) {
        // This stub never checks that 0 <= i <= j <= size. Kotlin throws on bad bounds.
        if ((mask & 2) != 0) i = 0;
        if ((mask & 4) != 0) j = list.size();
        int low = i;
        int high = j - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            Comparable midVal = (Comparable) list.get(mid);
            int cmp = midVal == comparable ? 0 : midVal == null ? -1 : comparable == null ? 1 : midVal.compareTo(comparable);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    /** emptyList */
    public static <T> List<T> f() {
        return Collections.emptyList();
    }

    /** lastIndex */
    public static <T> int g(List<? extends T> list) {
        return list.size() - 1;
    }

    /** listOf(vararg) */
    public static <T> List<T> h(T... elements) {
        return elements.length > 0 ? Arrays.asList(elements) : Collections.emptyList();
    }

    /** mutableListOf(vararg) */
    public static <T> List<T> i(T... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    /** listOfNotNull(vararg) */
    public static <T> List<T> j(T... elements) {
        List<T> result = new ArrayList<>();
        for (T t : elements) {
            if (t != null) result.add(t);
        }
        return result;
    }

    /** optimizeReadOnlyList: empty and one-element lists become the compact forms. */
    public static <T> List<T> k(List<? extends T> list) {
        switch (list.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                // Kotlin returns the list itself here, not a read-only wrapper.
                return Collections.unmodifiableList(list);
        }
    }

    /** throwIndexOverflow */
    public static void m() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    /** throwCountOverflow */
    public static void n() {
        throw new ArithmeticException("Count overflow has happened.");
    }
}
