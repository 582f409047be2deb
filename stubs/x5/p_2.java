// Stand-in for kotlin-stdlib's CollectionsKt__MutableCollectionsJVMKt under its minified name p_2
// (a target of x5.j_2): sort in place.
package x5;

import java.util.Collections;
import java.util.List;

public class p_2 {
    public static <T extends Comparable<? super T>> void p(List<T> list) {
        if (list.size() > 1) {
            Collections.sort(list);
        }
    }
}
