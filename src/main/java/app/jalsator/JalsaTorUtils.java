/*
 * Static helpers for the swap logic: feature flags cached at class load, storage and swap-space
 * queries, and scene lookups that map scene codes 1001 and 1002 to values from ClearConfigHelper.
 * Any other scene code gets the fallback result.
 */
package app.jalsator;

import android.os.Environment;
import android.os.StatFs;

import app.clear.ClearConfigHelper;
import app.helper.PerfServiceHelper;
import memory.MemoryUtil;
import app.util2.Logger;

public class JalsaTorUtils {

    private static final String TAG = "JalsaTor";

    /**
     * Both flags are read once when the class is initialized and not refreshed afterwards.
     */
    private static final boolean hybridSwapSupported = PerfServiceHelper.isOswapVersion2();
    private static final boolean kernel510Supported = PerfServiceHelper.isKernelVersionAtLeast510();

    /**
     * Cache for getDataSizeTier; -1 means not yet computed.
     */
    private static int cachedSizeGb = -1;

    public static int getSceneStatus(int scene) {
        switch (scene) {
            case 1001:
                return ClearConfigHelper.getInstance().getRecentKeepLimit();
            case 1002:
                return ClearConfigHelper.getInstance().getSceneKeepLimit();
        }
        return -1;
    }

    public static long getAvailableDataBytes() {
        final StatFs fs = new StatFs(Environment.getDataDirectoryPath());
        return fs.getAvailableBytes();
    }

    public static int getDataSizeTier() {
        if (cachedSizeGb > 0) {
            return cachedSizeGb;
        }
        StatFs fs = new StatFs(Environment.getDataDirectoryPath());
        // Integer division truncates to whole GiB: 119.6 GiB becomes 119, which then rounds up to
        // the 128 tier.
        int devGb = (int) (fs.getTotalBytes() / 1073741824L);
        // 向上取整到 16GB 到 1024GB 之间的 2 的幂
        for (int bit = 4; bit <= 10; bit++) {
            int tier = 1 << bit;
            if (devGb <= tier) {
                cachedSizeGb = tier;
                return tier;
            }
        }
        // Above 1024 GiB no tier matches, so -1 is returned, and because the cache stays -1 the
        // size is computed again on every call.
        return cachedSizeGb;
    }

    public static boolean isSwapFreeEnough() {
        int[] swaps = MemoryUtil.getSwapSizesMb();
        int total = swaps[0];
        int free = swaps[1];
        // Free swap in MB decides at once above 800 or below 200. In between it must exceed a
        // percentage of the total: 4000 MB total at the default 15 gives 600, so 500 free returns
        // false.
        if (free > 800) {
            return true;
        }
        if (free < 200) {
            return false;
        }
        int limitMb = total * ClearConfigHelper.getInstance().getPrefInt("ratio_swap_free_limit", 15) / 100;
        return free > limitMb;
    }

    public static boolean isKernel510Supported() {
        return kernel510Supported;
    }

    public static boolean isHybridSwapSupported() {
        return hybridSwapSupported;
    }

    public static boolean isSceneToggleOpen(int scene) {
        int status = -1;
        switch (scene) {
            case 1001:
                status = ClearConfigHelper.getInstance().getMinVisibleTasks();
                break;
            case 1002:
                status = ClearConfigHelper.getInstance().getMaxVisibleTasks();
                break;
        }
        Logger.debugAssert(TAG, "isToggleOpen  scene=" + scene + " result=" + status);
        // A scene other than 1001 or 1002 leaves status at -1 and returns false.
        return status == 1;
    }

}
