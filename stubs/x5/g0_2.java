// Stand-in for kotlin-stdlib's SetsKt__SetsKt under its minified name g0_2 (a target of x5.e0_2):
// emptySet.
package x5;

import java.util.Collections;
import java.util.Set;

public class g0_2 {
    public static <T> Set<T> b() {
        return Collections.emptySet();
    }
}
