/*
 * Reads chosen fields of /proc/meminfo through Process.readProcLines and reports three kB values:
 * unreclaimable slab, kernel stack, and an "unaccounted" amount. That amount is what is left of
 * MemTotal after subtracting the other tracked fields and a swap-based estimate. Returns null when
 * reading fails before any entry is put.
 */
package memory.monitor;

import android.util.ArrayMap;

import app.util2.Logger;
import memory.MemoryUtil;
import process.memory.MemoryInfo;
import process.memory.PidValue;

import java.util.Map;

/**
 * /proc/meminfo监控
 */
public class MeminfoNode extends MemoryNode<String> {

    @Override
    public Map<String, MemoryInfo> collect() {
        final Map<String, MemoryInfo> infoMap = new ArrayMap<>();
        long unaccounted;
        try {
            // meminfo[i] receives the value for keys[i], so the fixed indexes used below depend on
            // this exact order.
            String[] keys = {
                    "MemTotal:",
                    "MemFree:",
                    "Cached:",
                    "Buffers:",
                    "SwapCached:",
                    "AnonPages:",
                    "VmallocUsed:",
                    "SUnreclaim:",
                    "KernelStack:",
                    "PageTables:",
                    "KReclaimable:",
                    "IonTotalUsed:",
                    "GPUTotalUsed:",
                    "SwapTotal:",
                    "SwapFree:",
                    "HugePagePool:"
            };

            long[] meminfo = new long[keys.length];
            android.os.Process.readProcLines("/proc/meminfo", keys, meminfo);

            // 未统计内存 = MemTotal - 其余各项 - 由(SwapTotal - SwapFree)估算的值
            long tmpfsUsed = (long) ((meminfo[13] - meminfo[14]) * 0.33f);

            // The fallback estimate is a third of swap in use. For example, SwapTotal 3,000,000
            // and SwapFree 1,500,000 give 495,000. That value is passed to
            // MemoryUtil.getZramUsageOr, and the call's result is what gets subtracted.
            tmpfsUsed = MemoryUtil.getZramUsageOr(tmpfsUsed);

            // MemTotal minus indexes 1 to 12, the tmpfs figure cast to int, and HugePagePool. The
            // result can go negative when the subtracted parts exceed the total.
            unaccounted = (meminfo[0] - meminfo[1] - meminfo[2] - meminfo[3] - meminfo[4] - meminfo[5]
                    - meminfo[6] - meminfo[7] - meminfo[8] - meminfo[9]
                    - meminfo[10] - meminfo[11] - meminfo[12] - (int) tmpfsUsed
                    - meminfo[15]) /* kb */;

            infoMap.put("sunreclaim", new PidValue(meminfo[7]));
            infoMap.put("kernelstack", new PidValue(meminfo[8]));

            infoMap.put("unaccounted", new PidValue(unaccounted));
        } catch (Exception e) {
            // An exception here means no entry was put, so collect returns null.
            Logger.debugAssert("EmMem", "read /proc/meminfoget error=" + e);
        }
        return infoMap.size() > 0 ? infoMap : null;
    }
}
