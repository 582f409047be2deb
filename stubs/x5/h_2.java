// Stand-in for kotlin-stdlib's ArraysKt___ArraysKt under its minified name h_2 (parent and target
// of x5.d_2): plain array helpers, meanings taken from the forwarders' signatures.
package x5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class h_2 {
    /** take: the first n elements. */
    public static <T> List<T> n(T[] array, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        // Kotlin's toList returns a plain ArrayList for two or more elements, but this wrapper
        // rejects changes.
        return new ArrayList<>(Arrays.asList(array).subList(0, Math.min(n, array.length)));
    }

    /** lastIndex */
    public static <T> int q(T[] array) {
        return array.length - 1;
    }

    /** single */
    public static char s(char[] chars) {
        if (chars.length == 0) throw new java.util.NoSuchElementException("Array is empty.");
        if (chars.length > 1) throw new IllegalArgumentException("Array has more than one element.");
        return chars[0];
    }

    /** singleOrNull */
    public static <T> T t(T[] array) {
        return array.length == 1 ? array[0] : null;
    }

    /** sortedWith */
    public static <T> List<T> v(T[] array, Comparator<? super T> comparator) {
        T[] copy = array.clone();
        Arrays.sort(copy, comparator);
        return Arrays.asList(copy);
    }

    /** toList (read-only) */
    public static <T> List<T> x(T[] array) {
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(array)));
    }

    /** toMutableList */
    public static <T> List<T> y(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
