// Stand-in for kotlin-stdlib's CollectionsKt__IterablesKt under its minified name m_2 (a target of
// x5.j_2): collectionSizeOrDefault.
package x5;

import java.util.Collection;

public class m_2 {
    public static <T> int o(Iterable<? extends T> iterable, int i) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : i;
    }
}
