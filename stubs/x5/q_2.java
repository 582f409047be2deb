// Stand-in for kotlin-stdlib's CollectionsKt__MutableCollectionsKt under its minified name q_2 (a
// target of x5.j_2): addAll from an Iterable or an array.
package x5;

import java.util.Arrays;
import java.util.Collection;

public class q_2 {
    public static <T> boolean q(Collection<? super T> collection, Iterable<? extends T> iterable) {
        if (iterable instanceof Collection) {
            return collection.addAll((Collection<? extends T>) iterable);
        }
        boolean changed = false;
        for (T t : iterable) {
            if (collection.add(t)) changed = true;
        }
        return changed;
    }

    public static <T> boolean r(Collection<? super T> collection, T[] array) {
        return collection.addAll(Arrays.asList(array));
    }
}
