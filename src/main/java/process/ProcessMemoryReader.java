package process;

import android.content.Context;
import android.os.Debug;

import app.util2.Logger;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads per-process memory from /proc/&lt;pid&gt;/smaps_rollup into Debug.MemoryInfo records, one per
 * requested pid and in the same order. The rollup has no heap breakdown, so its totals are kept
 * in the "other" figures (Rss, Pss, SwapPss, dirty/clean) and the dalvik and native figures stay 0.
 */
public class ProcessMemoryReader {

    /**
     * A pid whose rollup cannot be read (it died, or access is denied) keeps an all-zero record,
     * so the result always has one entry per pid. Null or empty pids give null.
     */
    public static Debug.MemoryInfo[] readMemoryInfo(Context context, int[] pids) {
        if (pids == null || pids.length == 0) {
            return null;
        }
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Set for every pid, so otherSwappedOutPss counts as the swap figure even when the
            // read fails and it stays 0.
            infos[i].hasSwappedOutPss = true;
            readRollup(pids[i], infos[i]);
        }
        return infos;
    }

    /**
     * Lines look like "Pss:   256 kB"; the values stay in kB, the unit of Debug.MemoryInfo.
     */
    private static void readRollup(int pid, Debug.MemoryInfo info) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/smaps_rollup"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose first field ends in a colon are used, so the header line and
                // lines without a value are skipped.
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2 || !parts[0].endsWith(":")) {
                    continue;
                }
                int kb;
                try {
                    // A non-numeric value or one out of int range is skipped, and the field keeps
                    // whatever it held.
                    kb = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    continue;
                }
                switch (parts[0]) {
                    case "Rss:": info.otherRss = kb; break;
                    case "Pss:": info.otherPss = kb; break;
                    case "SwapPss:": info.otherSwappedOutPss = kb; break;
                    case "Swap:": info.otherSwappedOut = kb; break;
                    case "Private_Dirty:": info.otherPrivateDirty = kb; break;
                    case "Shared_Dirty:": info.otherSharedDirty = kb; break;
                    case "Private_Clean:": info.otherPrivateClean = kb; break;
                    case "Shared_Clean:": info.otherSharedClean = kb; break;
                    default: break;
                }
            }
        } catch (Exception e) {
            // A failure part way through keeps the fields already read; the record is still
            // returned.
            Logger.debugAssert("EmMem", "read smaps_rollup of " + pid + " error=" + e);
        }
    }
}
