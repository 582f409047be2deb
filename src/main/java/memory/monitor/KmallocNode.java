/*
 * Parses the kmalloc usage text from PerfServiceHelper into a map keyed "kmalloc-" plus the first
 * column, valued by a PidValue of the second column. Returns null when the text is empty or no
 * line yields an entry.
 */
package memory.monitor;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.helper.PerfServiceHelper;
import app.util2.Logger;
import process.memory.MemoryInfo;
import process.memory.PidValue;

import java.util.Map;
import java.util.Scanner;

/**
 * kmalloc当前申请的slab大小
 */
public class KmallocNode extends MemoryNode<String> {

    @Override
    public Map<String, MemoryInfo> collect() {
        Map<String, MemoryInfo> slabInfoMap = new ArrayMap<>();
        String kmallocInfo = PerfServiceHelper.getKmallocUsed();
        if (TextUtils.isEmpty(kmallocInfo)) {
            Logger.debugAssert("KmallocNode", "kmallocInfo is empty.");
            return null;
        }

        try (Scanner sc = new Scanner(kmallocInfo)) {
            while (sc.hasNext()) {
                String[] parts = sc.nextLine().split("\\s+");
                // Only lines with exactly two whitespace-separated fields are kept, so "64 1200"
                // becomes "kmalloc-64" with 1200, while a line with a leading space splits into
                // three parts and is skipped.
                if (parts.length == 2) {
                    String name = "kmalloc-" + parts[0];
                    int used = Integer.parseInt(parts[1]);
                    slabInfoMap.put(name, new PidValue(used));
                }
            }
        } catch (Exception e) {
            // A bad number ends parsing here, but the entries already put are still returned.
            Logger.errorThrowable("KmallocNode", "parse kmalloc info error:", e);
        }
        return slabInfoMap.size() > 0 ? slabInfoMap : null;
    }
}
