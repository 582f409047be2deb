/*
 * Reads the vmalloc usage text from PerfServiceHelper and reports it as a single "vmalloc" entry.
 * Returns null when the text is empty or nothing is parsed.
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
 * vmalloc当前申请的大小
 */
public class VmallocNode extends MemoryNode<String> {

    @Override
    public Map<String, MemoryInfo> collect() {
        Map<String, MemoryInfo> memoryInfoMap = new ArrayMap<>();
        String vmallocInfo = PerfServiceHelper.getVmallocUsed();
        if (TextUtils.isEmpty(vmallocInfo)) {
            Logger.warn("VmallocNode", "vmallocInfo is empty.");
            return null;
        }

        try (Scanner sc = new Scanner(vmallocInfo)) {
            // Every line is parsed as a long under the same key, so the last parsed line wins. A
            // non-numeric line ends the loop through the catch and keeps the value already stored.
            while (sc.hasNext()) {
                String info = sc.nextLine();
                memoryInfoMap.put("vmalloc", new PidValue(Long.parseLong(info)));
            }
        } catch (Exception e) {
            Logger.errorThrowable("VmallocNode", "parse vmalloc info error:", e);
        }
        return memoryInfoMap.size() > 0 ? memoryInfoMap : null;
    }
}
