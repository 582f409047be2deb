/*
 * Static lookup tables for the swap code: package names with fixed uids, an allow list, core group
 * and zram type tables keyed by memory size, and two read-only lists of protected process names.
 */
package app.jalsator;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SwapConstants {

    /**
     * Both collections are mutable and filled by the static block below; the same single package
     * appears in each.
     */
    public static final List<String> appWhitelist;
    public static final Map<String, Integer> appUids;

    static {
        appUids = new ArrayMap<>();
        appWhitelist = new ArrayList<>();

        appUids.put("com.oplus.camera", 2000);
        appWhitelist.add("com.oplus.camera");
    }

    /**
     * Uses the same keys as coreGroupsByMemory (4, 6, 8, 12, 16); only 8 maps to 1, and a size
     * that is not listed gets null from get.
     */
    public static final ArrayMap<Integer, Integer> zramTypeByMemory = new ArrayMap<>();

    public static final ArrayMap<Integer, List<String>> coreGroupsByMemory = new ArrayMap<>();


    static {
        coreGroupsByMemory.put(4, Arrays.asList("1", "2", "3"));
        coreGroupsByMemory.put(6, Arrays.asList("2", "3", "5"));
        coreGroupsByMemory.put(8, Arrays.asList("2", "3", "5"));
        coreGroupsByMemory.put(12, Arrays.asList("3", "5", "7"));
        coreGroupsByMemory.put(16, Arrays.asList("3", "5", "7"));

        zramTypeByMemory.put(4, 0);
        zramTypeByMemory.put(6, 0);
        zramTypeByMemory.put(8, 1);
        zramTypeByMemory.put(12, 0);
        zramTypeByMemory.put(16, 0);
    }

    /**
     * Wrapped as unmodifiable, so adding to these lists throws, unlike the tables above.
     */
    public static final List<String> protectedSystemProcesses =
            Collections.unmodifiableList(Arrays.asList(
                    "com.android.launcher",
                    "com.android.systemui"));

    public static final List<String> protectedAppProcesses =
            Collections.unmodifiableList(Arrays.asList(
                    "com.tencent.mm",
                    "android.process.contacts"));
}
