/*
 * Gathers static helpers into one final class: every method passes its arguments unchanged and in
 * order to the same-named static method of g_2 (b, c, e, f, g, i, j, k) or h_2 (n, q, s, t, v, x,
 * y) and returns its result, if any.
 */
package x5;

import java.util.Comparator;
import java.util.List;

/**
 * Because d_2 extends h_2, the methods forwarding to h_2 hide inherited ones of the same
 * signature, so calls through d_2 still end up in h_2.
 */
public final class d_2 extends h_2 {
    public static <T> List<T> b(T[] array) {
        return g_2.b(array);
    }

    public static byte[] c(byte[] bytes, byte[] other, int i, int j, int k) {
        return g_2.c(bytes, other, i, j, k);
    }

    public static byte[] e(byte[] bytes, byte[] other, int i, int j, int k, int mask, Object marker) {
        return g_2.e(bytes, other, i, j, k, mask, marker);
    }

    public static Object[] f(Object[] array, Object[] other, int i, int j, int k, int mask, Object marker) {
        return g_2.f(array, other, i, j, k, mask, marker);
    }

    public static byte[] g(byte[] bytes, int i, int j) {
        return g_2.g(bytes, i, j);
    }

    public static <T> void i(T[] array, T element, int i, int j) {
        g_2.i(array, element, i, j);
    }

    public static void j(int[] ints, int value, int i, int j, int mask, Object marker) {
        g_2.j(ints, value, i, j, mask, marker);
    }

    public static void k(Object[] array, Object element, int i, int j, int mask, Object marker) {
        g_2.k(array, element, i, j, mask, marker);
    }

    public static <T> List<T> n(T[] array, int i) {
        return h_2.n(array, i);
    }

    public static <T> int q(T[] array) {
        return h_2.q(array);
    }

    public static char s(char[] chars) {
        return h_2.s(chars);
    }

    public static <T> T t(T[] array) {
        return h_2.t(array);
    }

    public static <T> List<T> v(T[] array, Comparator<? super T> comparator) {
        return h_2.v(array, comparator);
    }

    public static <T> List<T> x(T[] array) {
        return h_2.x(array);
    }

    public static <T> List<T> y(T[] array) {
        return h_2.y(array);
    }
}
