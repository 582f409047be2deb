package app.order;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class NaturalOrdering extends BaseOrdering {
    /**
     * Both methods only delegate to ComparisonsKt and add no logic of their own.
     */
    public static <T extends Comparable<?>> int compare(T left, T right) {
        return ComparisonsKt.compareValues(left, right);
    }

    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        return ComparisonsKt.naturalOrder();
    }
}
