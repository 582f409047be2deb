// Stand-in for kotlin-stdlib's SequencesKt__SequencesKt facade part (package-private in the
// library): forwards to the public kotlin.sequences.SequencesKt. joinToString$default fills the
// defaults named by the mask bits the way Kotlin's generated method does (the library's own copy
// is synthetic, so Java cannot call it).
package app.sequences;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public class SequencesKt__SequencesKt {

    public static <T> Iterable<T> asIterable(Sequence<? extends T> seq) {
        return kotlin.sequences.SequencesKt.asIterable(seq);
    }

    public static <T> Sequence<T> drop(Sequence<? extends T> seq, int n) {
        return kotlin.sequences.SequencesKt.drop(seq, n);
    }

    public static String joinToString$default(Sequence obj, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int i, Object obj2) {
        if ((i & 1) != 0) separator = ", ";
        if ((i & 2) != 0) prefix = "";
        if ((i & 4) != 0) postfix = "";
        if ((i & 8) != 0) limit = -1;
        if ((i & 16) != 0) truncated = "...";
        if ((i & 32) != 0) transform = null;
        return kotlin.sequences.SequencesKt.joinToString(obj, separator, prefix, postfix, limit, truncated, transform);
    }

    public static <T, R> Sequence<R> map(Sequence<? extends T> seq, Function1<? super T, ? extends R> transform) {
        return kotlin.sequences.SequencesKt.map(seq, transform);
    }

    public static <T> List<T> toList(Sequence<? extends T> seq) {
        return kotlin.sequences.SequencesKt.toList(seq);
    }
}
