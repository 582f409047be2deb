/*
 * Bundles static helpers into one final class whose every method only forwards its arguments,
 * unchanged and in order, to a same-named static method and returns that result: A, B, E, G, H and
 * s, t, v, x, y, z go to t_2, which j_2 extends; b to k_2; e, f, g, h, i, j, k, m and n to l_2; o
 * to m_2; p to p_2; q and r to q_2.
 */
package x5;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class j_2 extends t_2 {
    public static <T> List<T> A(Collection<? extends T> collection, T element) {
        return t_2.A(collection, element);
    }

    public static <T> T B(Iterable<? extends T> iterable) {
        return t_2.B(iterable);
    }

    public static <T> List<T> E(Iterable<? extends T> iterable) {
        return t_2.E(iterable);
    }

    public static <T> List<T> G(Collection<? extends T> collection) {
        return t_2.G(collection);
    }

    public static <T> Set<T> H(Iterable<? extends T> iterable) {
        return t_2.H(iterable);
    }

    public static <T> List<T> b(T element) {
        return k_2.b(element);
    }

    /**
     * Raw List and Comparable types are passed through without casts.
     */
    public static int e(List list, Comparable comparable, int i, int j, int mask, Object marker) {
        return l_2.e(list, comparable, i, j, mask, marker);
    }

    public static <T> List<T> f() {
        return l_2.f();
    }

    public static <T> int g(List<? extends T> list) {
        return l_2.g(list);
    }

    /**
     * The varargs array is handed on as the delegate's varargs array, so calling h, i or j with no
     * elements passes an empty array.
     */
    public static <T> List<T> h(T... elements) {
        return l_2.h(elements);
    }

    public static <T> List<T> i(T... elements) {
        return l_2.i(elements);
    }

    public static <T> List<T> j(T... elements) {
        return l_2.j(elements);
    }

    public static <T> List<T> k(List<? extends T> list) {
        return l_2.k(list);
    }

    /**
     * m and n take and return nothing, so their only effect is whatever l_2 does.
     */
    public static void m() {
        l_2.m();
    }

    public static void n() {
        l_2.n();
    }

    public static <T> int o(Iterable<? extends T> iterable, int i) {
        return m_2.o(iterable, i);
    }

    public static <T extends Comparable<? super T>> void p(List<T> list) {
        p_2.p(list);
    }

    public static <T> boolean q(Collection<? super T> collection, Iterable<? extends T> iterable) {
        return q_2.q(collection, iterable);
    }

    public static <T> boolean r(Collection<? super T> collection, T[] array) {
        return q_2.r(collection, array);
    }

    public static <T> kotlin.sequences.Sequence<T> s(Iterable<? extends T> iterable) {
        return t_2.s(iterable);
    }

    public static <T> T t(List<? extends T> list) {
        return t_2.t(list);
    }

    /**
     * All ten arguments, including the trailing int and Object, reach t_2.v in the order received;
     * x does the same with nine and returns a String.
     */
    public static Appendable v(Iterable iterable, Appendable appendable, CharSequence first, CharSequence second,
            CharSequence third, int i, CharSequence fourth, kotlin.jvm.functions.Function1 function, int mask, Object marker) {
        return t_2.v(iterable, appendable, first, second, third, i, fourth, function, mask, marker);
    }

    public static String x(Iterable iterable, CharSequence first, CharSequence second, CharSequence third,
            int i, CharSequence fourth, kotlin.jvm.functions.Function1 function, int mask, Object marker) {
        return t_2.x(iterable, first, second, third, i, fourth, function, mask, marker);
    }

    public static <T extends Comparable<? super T>> T y(Iterable<? extends T> iterable) {
        return t_2.y(iterable);
    }

    public static <T> List<T> z(Collection<? extends T> collection, Iterable<? extends T> iterable) {
        return t_2.z(collection, iterable);
    }
}
