package app.order;

import java.util.Comparator;

public final class NaturalOrdering extends BaseOrdering {
    /**
     * Both methods only delegate to Comparisons and add no logic of their own.
     */
    public static <T extends Comparable<?>> int compare(T left, T right) {
        return Comparisons.compareValues(left, right);
    }

    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        return Comparisons.naturalOrder();
    }
}
