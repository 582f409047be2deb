// Stand-in for kotlin-stdlib's CollectionsKt___CollectionsKt under its minified name t_2 (parent
// and target of x5.j_2): plain collection helpers, meanings taken from the forwarders' signatures
// (plus, single, toList, toMutableList, toSet, asSequence, last, joinTo, joinToString, max).
package x5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public class t_2 {
    /** plus(element) */
    public static <T> List<T> A(Collection<? extends T> collection, T element) {
        List<T> result = new ArrayList<>(collection.size() + 1);
        result.addAll(collection);
        result.add(element);
        return result;
    }

    /** single */
    public static <T> T B(Iterable<? extends T> iterable) {
        Iterator<? extends T> it = iterable.iterator();
        // For a List, Kotlin's single says "List is empty." or "List has more than one element.";
        // this stub uses the Collection wording for every Iterable.
        if (!it.hasNext()) throw new NoSuchElementException("Collection is empty.");
        T single = it.next();
        if (it.hasNext()) throw new IllegalArgumentException("Collection has more than one element.");
        return single;
    }

    /** toList */
    public static <T> List<T> E(Iterable<? extends T> iterable) {
        // Always a new mutable ArrayList, whereas Kotlin's toList returns emptyList() for no
        // elements and a read-only one-element list for one.
        List<T> result = new ArrayList<>();
        for (T t : iterable) result.add(t);
        return result;
    }

    /** toMutableList */
    public static <T> List<T> G(Collection<? extends T> collection) {
        return new ArrayList<>(collection);
    }

    /** toSet (keeps the iteration order) */
    public static <T> Set<T> H(Iterable<? extends T> iterable) {
        // Always a LinkedHashSet, whereas Kotlin's toSet returns emptySet() or a one-element set
        // for zero or one elements.
        Set<T> result = new LinkedHashSet<>();
        for (T t : iterable) result.add(t);
        return result;
    }

    /** asSequence */
    public static <T> Sequence<T> s(Iterable<? extends T> iterable) {
        return kotlin.collections.CollectionsKt.asSequence(iterable);
    }

    /** last */
    public static <T> T t(List<? extends T> list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(list.size() - 1);
    }

    /**
     * joinTo with defaults (mask bits: separator ", ", prefix "", postfix "", limit -1,
     * truncated "...", no transform).
     */
    public static Appendable v(Iterable iterable, Appendable appendable, CharSequence first, CharSequence second,
            CharSequence third, int i, CharSequence fourth, Function1 function, int mask, Object marker) {
        if ((mask & 2) != 0) first = ", ";
        if ((mask & 4) != 0) second = "";
        if ((mask & 8) != 0) third = "";
        if ((mask & 16) != 0) i = -1;
        if ((mask & 32) != 0) fourth = "...";
        if ((mask & 64) != 0) function = null;
        try {
            appendable.append(second);
            int count = 0;
            for (Object element : iterable) {
                if (++count > 1) appendable.append(first);
                if (i >= 0 && count > i) {
                    appendable.append(fourth);
                    break;
                }
                if (function != null) {
                    appendable.append((CharSequence) function.invoke(element));
                } else if (element == null || element instanceof CharSequence) {
                    appendable.append((CharSequence) element);
                } else if (element instanceof Character) {
                    appendable.append((Character) element);
                } else {
                    appendable.append(element.toString());
                }
            }
            appendable.append(third);
        } catch (IOException e) {
            // Kotlin lets an IOException from the Appendable propagate unchanged; this stub wraps
            // it in a RuntimeException.
            throw new RuntimeException(e);
        }
        return appendable;
    }

    /** joinToString with the same defaults, one bit lower (no Appendable). */
    public static String x(Iterable iterable, CharSequence first, CharSequence second, CharSequence third,
            int i, CharSequence fourth, Function1 function, int mask, Object marker) {
        return v(iterable, new StringBuilder(), first, second, third, i, fourth, function, mask << 1, marker).toString();
    }

    /** maxOrNull */
    public static <T extends Comparable<? super T>> T y(Iterable<? extends T> iterable) {
        Iterator<? extends T> it = iterable.iterator();
        if (!it.hasNext()) return null;
        T max = it.next();
        while (it.hasNext()) {
            T e = it.next();
            if (max.compareTo(e) < 0) max = e;
        }
        return max;
    }

    /** plus(elements) */
    public static <T> List<T> z(Collection<? extends T> collection, Iterable<? extends T> iterable) {
        List<T> result = new ArrayList<>(collection);
        for (T t : iterable) result.add(t);
        return result;
    }
}
