/*
 * Maps process adj levels to display names through two index-paired lists, and tests whether a
 * process's adj falls in the persistent band.
 */
package app.helper;

import com.oplus.app.athena.ProcDetailInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProcAdjLevels {
    /**
     * Pairs with ADJ_NAMES by position; both lists have 16 entries. Index 7 is 250
     * ("PerceptibleLow") and index 8 is 225 ("PerceptibleMedium"). A lookup by value must search
     * this list rather than assume sorted order. Both lists are unmodifiable.
     */
    public static final List<Integer> ADJ_VALUES =
            Collections.unmodifiableList(Arrays.asList(
                    -1000,
                    -900,
                    -800,
                    -700,
                    0,
                    100,
                    200,
                    250,
                    225,
                    300,
                    400,
                    500,
                    600,
                    700,
                    800,
                    900
            ));

    public static final List<String> ADJ_NAMES =
            Collections.unmodifiableList(Arrays.asList(
                    "Native",
                    "System",
                    "Persistent",
                    "PersistentService",
                    "Foreground",
                    "Visible",
                    "Perceptible",
                    "PerceptibleLow",
                    "PerceptibleMedium",
                    "Backup",
                    "HeavyWeight",
                    "AServices",
                    "Home",
                    "Previous",
                    "BServices",
                    "Cached"
            ));

    /**
     * Half-open range [-800, -700): -800 and -750 give true, -700 and -900 give false. A null info
     * throws NullPointerException.
     */
    public static boolean isPersistentAdj(ProcDetailInfo info) {
        return info.adj >= -800 && info.adj < -700;
    }
}
