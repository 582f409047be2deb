// Stand-in for kotlin-stdlib's CollectionsKt__CollectionsJVMKt under its minified name k_2 (a target
// of x5.j_2): listOf(element).
package x5;

import java.util.Collections;
import java.util.List;

public class k_2 {
    public static <T> List<T> b(T element) {
        return Collections.singletonList(element);
    }
}
