/*
 * Static forwarding facade over Kotlin sequence helpers, holding no state of its own.
 */
package app.sequences;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

import java.util.Iterator;
import java.util.List;

/**
 * Static facade that forwards every call, unchanged, to kotlin's SequencesKt or
 * SequencesKt__SequencesKt.
 */
public final class SequencesKt extends SequencesKt__SequencesKt {

    /**
     * This is the only method routed to kotlin.sequences.SequencesKt; every other method calls the
     * superclass static with the same signature.
     */
    public static <T> Sequence<T> asSequence(Iterator<? extends T> it) {
        return kotlin.sequences.SequencesKt.asSequence(it);
    }

    public static <T> Iterable<T> asIterable(Sequence<? extends T> seq) {
        return SequencesKt__SequencesKt.asIterable(seq);
    }

    public static <T> Sequence<T> drop(Sequence<? extends T> seq, int n) {
        return SequencesKt__SequencesKt.drop(seq, n);
    }

    /**
     * The int and trailing Object arguments pass through untouched, so callers must supply them as
     * the callee expects.
     */
    public static String joinToString$default(Sequence obj, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int i, Object obj2) {
        return SequencesKt__SequencesKt.joinToString$default(obj, separator, prefix, postfix, limit, truncated, transform, i, obj2);
    }

    public static <T, R> Sequence<R> map(Sequence<? extends T> seq, Function1<? super T, ? extends R> transform) {
        return SequencesKt__SequencesKt.map(seq, transform);
    }

    public static <T> List<T> toList(Sequence<? extends T> seq) {
        return SequencesKt__SequencesKt.toList(seq);
    }
}
