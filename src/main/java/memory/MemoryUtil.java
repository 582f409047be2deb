/*
 * Reads memory, swap and zram figures from /proc/meminfo and zram sysfs nodes. Meminfo values come
 * in kB, and the Kb, Mb and Bytes methods scale them. Static fields cache results across calls:
 * the RAM size class, the swap-mode decision and whether each zram node exists and can be read.
 * Once set, these checks are not repeated for the life of the process.
 */
package memory;

import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.CollectionUtils;

import app.util2.Logger;

public class MemoryUtil {
    /**
     * Kept ascending; getRamSizeGb picks the smallest entry at least as large as the measured
     * total.
     */
    private static final List<Integer> RAM_SIZE_CANDIDATES_GB = Arrays.asList(2, 3, 4, 6, 8, 12, 16, 18);

    /**
     * 0 means undecided, 1 means the special swap mode applies and -1 means it does not. It is
     * stored only once swap exists.
     */
    private static final AtomicInteger nandSwapState = new AtomicInteger(0);
    /**
     * -1 means not yet computed.
     */
    private static int cachedRamSizeGb = -1;

    // Node states: 0 unchecked, 1 readable, -1 missing, -2 unreadable
    private static int jalsaTorState = 0;
    private static int mmStatState = 0;

    public static long getAvailableMemoryBytes() {
        return getAvailableMemoryKb() * 1024;
    }

    public static long getAvailableMemoryKb() {
        return readMemInfoValue("MemAvailable:");
    }

    public static long getAvailableMemoryMb() {
        return getAvailableMemoryKb() / 1024;
    }

    /**
     * The result array starts at 0, so a tag that readProcLines does not fill in reads as 0, not
     * as an error.
     */
    private static long readMemInfoValue(String tag) {
        final long[] result = new long[1];
        android.os.Process.readProcLines("/proc/meminfo", new String[] { tag }, result);
        return result[0];
    }

    public static long[] readMemInfoValues(String[] tags) {
        final long[] result = new long[tags.length];
        android.os.Process.readProcLines("/proc/meminfo", tags, result);
        return result;
    }

    public static int getRamSizeGb() {
        // Example: MemTotal 7,800,000 kB is 7.44 GB, and the smallest candidate at or above that
        // is 8. A total above 18 GB matches no candidate and falls back to the last one, 18.
        if (cachedRamSizeGb == -1) {
            double memGb = getTotalMemoryKb() * 1.0 / (1024 * 1024);
            cachedRamSizeGb = RAM_SIZE_CANDIDATES_GB.stream()
                    .filter(memGiga -> isRatioAtLeast(memGb, memGiga))
                    .min(Integer::compareTo)
                    .orElse(RAM_SIZE_CANDIDATES_GB.get(RAM_SIZE_CANDIDATES_GB.size() - 1));
        }
        return cachedRamSizeGb;
    }

    public static long getTotalMemoryKb() {
        return readMemInfoValue("MemTotal:");
    }

    /**
     * Returns the second whitespace-separated token as an int, e.g. "ZST: 1048576 kB" gives
     * 1048576. Lines with fewer than three tokens give -1, and a non-numeric token throws
     * NumberFormatException.
     */
    private static int parseSecondInt(String trim) {
        String[] parts = trim.split("\\s+");
        if (CollectionUtils.isEmptyArray(parts) || parts.length <= 2) {
            return -1;
        }
        int val = Integer.parseInt(parts[1]);
        return val;
    }

    /**
     * Divides the third field by 1024, e.g. "a b 4194304 ..." gives 4096. Lines with fewer than
     * three fields give -1.
     */
    private static long parseMmStatValueMb(String originStr) {
        String[] stats = originStr.trim().split("\\s+");
        if (CollectionUtils.isEmptyArray(stats) || stats.length < 3) {
            return -1;
        }

        String originUsedZramString = stats[2];
        long usedZram = Long.parseLong(originUsedZramString) / 1024;
        return usedZram;
    }

    /**
     * With fallbackValue <= 0 the first readable node's value is returned as is, even 0 or -1.
     * With a positive fallback only a positive reading replaces it, and mm_stat is tried only when
     * jalsator gives none.
     */
    public static long getZramUsageOr(long fallbackValue) {
        // Returns as soon as one node gives an accepted value. Example: with fallback 100 and a
        // jalsator reading of 0, the code moves on to mm_stat, and if that read fails, the error
        // is logged and 100 is returned.
        long zramUsage = -1;
        detectZramNodes();
        if (jalsaTorState == 1) {
            final long[] result = new long[1];
            String[] tags = new String[] { "ZSU_C:" };
            String path = "/sys/block/zram0/jalsator_meminfo";
            android.os.Process.readProcLines(path, tags, result);
            if (fallbackValue <= 0) {
                return result[0];
            } else if (result[0] > 0){
                return result[0];
            }
        }
        if (mmStatState == 1) {
            File mmStatFile = new File("/sys/block/zram0/mm_stat");
            try (BufferedReader reader = new BufferedReader(new FileReader(mmStatFile))) {
                String oriMmString = reader.readLine();
                // An empty mm_stat returns the fallback at once, whatever its sign.
                if (oriMmString == null) {
                    return fallbackValue;
                }
                zramUsage = parseMmStatValueMb(oriMmString);
                if (fallbackValue <= 0) {
                    return zramUsage;
                } else if (zramUsage > 0){
                    return zramUsage;
                }
            } catch (Exception e) {
                Logger.warn("MemoryUtil", "failed to read mm_stat Exception e = " + e);
            }
        }

        return fallbackValue;
    }

    /**
     * True when the candidate size is at least the measured size, e.g. 8 against 7.44.
     */
    private static boolean isRatioAtLeast(double memGb, Integer memGiga) {
        return memGiga >= memGb;
    }

    /**
     * Returns {total, free} in MB. Both properties are always read, and both must be true for
     * state 1. The decision is cached only when SwapTotal is positive, so a device whose swap is
     * not yet active decides again on the next call.
     */
    public static int[] getSwapSizesMb() {
        int[] swapSizes = null;

        AtomicInteger atomicState = nandSwapState;
        int state = atomicState.get();
        if (state == 0) {
            final boolean nandswap =
                    SystemProperties.getBoolean("persist.sys.oplus.nandswap", false) &
                    SystemProperties.getBoolean("persist.sys.oplus.nandswap.condition", false);
            state = nandswap ? 1 : -1;
            if (readMemInfoValue("SwapTotal:") > 0) {
                atomicState.set(state);
            }
        }

        if (state == 1) {
            swapSizes = readJalsaTorMb();
        } else {
            swapSizes = readSwapTotalAndFree();
        }
        return swapSizes;
    }

    private static int[] readSwapTotalAndFree() {
        long[] swapSizes = readMemInfoValues(new String[]{"SwapTotal:", "SwapFree:"});
        // kB to MB by integer division, e.g. 2,097,148 kB gives 2047.
        return new int[] { (int) (swapSizes[0] / 1024), (int) (swapSizes[1] / 1024) };
    }

    /**
     * Returns {0, 0} when the node is missing or gives no positive ZST. Otherwise it returns {ZST,
     * max(ZST minus ZSU_O, 0)} in MB, e.g. 4194304 and 1048576 kB give {4096, 3072}. If a tag
     * repeats, the last matching line wins, and values read before an exception are still used.
     */
    private static int[] readJalsaTorMb() {
        final File node = new File("/sys/block/zram0/jalsator_meminfo");
        int zstMb = 0;
        int swapUsedMb = 0;
        int[] result = new int[2];
        if (!node.exists()) {
            return result;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(node))) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.contains("ZST:")) {
                    zstMb = (int) (parseSecondInt(line) / 1024);
                } else if (line.contains("ZSU_O:")) {
                    swapUsedMb = (int) (parseSecondInt(line)/ 1024);
                }
            }
        } catch (Exception e) {
            Logger.errorThrowable("MemoryUtil", "failed to read hybrid swap meminfo: ", e);
        }

        if (zstMb > 0 && swapUsedMb >= 0) {
            result[0] = zstMb;
            result[1] = Math.max(zstMb - swapUsedMb, 0);
        }
        return result;
    }

    /**
     * Each state is settled on the first call to 1, -1 or -2 and never checked again, so a node
     * that appears later is not noticed. An exception while probing counts as unreadable.
     */
    public static void detectZramNodes() {
        if (jalsaTorState == 0) {
            try {
                final File node = new File("/sys/block/zram0/jalsator_meminfo");
                if (!node.exists()) {
                    jalsaTorState = -1;
                } else if (!node.canRead()) {
                    jalsaTorState = -2;
                } else {
                    jalsaTorState = 1;
                }
            } catch (Exception e) {
                jalsaTorState = -2;
                Logger.warn("MemoryUtil", "failed to check hybrid node Exception e = " + e);
            }
        }
        if (mmStatState == 0) {
            try {
                final File node = new File("/sys/block/zram0/mm_stat");
                if (!node.exists()) {
                    mmStatState = -1;
                } else if (!node.canRead()) {
                    mmStatState = -2;
                } else {
                    mmStatState = 1;
                }
            } catch (Exception e) {
                mmStatState = -2;
                Logger.warn("MemoryUtil", "failed to check mm_stat node Exception e = " + e);
            }
        }
    }
}
