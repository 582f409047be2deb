// Stand-in for kotlin-stdlib's ArraysKt___ArraysJvmKt under its minified name g_2 (the target of the
// x5.d_2 forwarders): plain array helpers, meanings taken from the forwarders' signatures
// (asList, copyInto, copyOfRange, fill; the int mask picks the defaults of Kotlin's $default calls).
package x5;

import java.util.Arrays;
import java.util.List;

public class g_2 {
    /** asList */
    public static <T> List<T> b(T[] array) {
        return Arrays.asList(array);
    }

    /** copyInto: copies bytes[start..end) into other at destOffset; returns other. */
    public static byte[] c(byte[] bytes, byte[] other, int destOffset, int start, int end) {
        System.arraycopy(bytes, start, other, destOffset, end - start);
        return other;
    }

    /** copyInto with defaults: offset 0, start 0, end bytes.length. */
    public static byte[] e(byte[] bytes, byte[] other, int destOffset, int start, int end, int mask, Object marker) {
        if ((mask & 2) != 0) destOffset = 0;
        if ((mask & 4) != 0) start = 0;
        if ((mask & 8) != 0) end = bytes.length;
        return c(bytes, other, destOffset, start, end);
    }

    /** copyInto for objects, with the same defaults. */
    public static Object[] f(Object[] array, Object[] other, int destOffset, int start, int end, int mask, Object marker) {
        if ((mask & 2) != 0) destOffset = 0;
        if ((mask & 4) != 0) start = 0;
        if ((mask & 8) != 0) end = array.length;
        System.arraycopy(array, start, other, destOffset, end - start);
        return other;
    }

    /** copyOfRange */
    public static byte[] g(byte[] bytes, int from, int to) {
        if (to > bytes.length) {
            throw new IndexOutOfBoundsException("toIndex (" + to + ") is greater than size (" + bytes.length + ").");
        }
        return Arrays.copyOfRange(bytes, from, to);
    }

    /** fill */
    public static <T> void i(T[] array, T element, int from, int to) {
        Arrays.fill(array, from, to, element);
    }

    /** fill with defaults: from 0, to ints.length. */
    public static void j(int[] ints, int value, int from, int to, int mask, Object marker) {
        if ((mask & 2) != 0) from = 0;
        if ((mask & 4) != 0) to = ints.length;
        Arrays.fill(ints, from, to, value);
    }

    /** fill for objects, with the same defaults. */
    public static void k(Object[] array, Object element, int from, int to, int mask, Object marker) {
        if ((mask & 2) != 0) from = 0;
        if ((mask & 4) != 0) to = array.length;
        Arrays.fill(array, from, to, element);
    }
}
