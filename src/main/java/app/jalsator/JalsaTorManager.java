/*
 * Pushes hybrid swap settings from a map of config entries into the kernel through
 * PerfServiceHelper, and reads them back for diagnostics. applyConfigs walks every JalsaTorParam,
 * and applyParam looks up each one's entry by an integer id built in resolveId. Zram-wide values
 * are written once, memcg values once per CgroupScope, and disableReadahead runs last. dump reads
 * every parameter back from the kernel, and isReclaimEnabled parses the text of the enable
 * parameter. The only shared state is the switch mask read from SwapConfigStore, which gates the
 * readahead write.
 */
package app.jalsator;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;

import hybrid.swap.SwapConfigStore;
import app.helper.PerfServiceHelper;
import app.util.CollectionUtils;
import app.util2.Logger;

public class JalsaTorManager {

    private static final String TAG = "JalsaTor";

    JalsaTorManager() {

    }

    // ==================== 内部枚举 ====================

    private enum CgroupScope {
        /**
         * Three scopes. path is passed to readMemcgParam in dump, while level is added into the
         * config id in resolveId so that one parameter can have a separate entry per scope.
         */
        ROOT("/", 0),
        SYSTEM("system", 1),
        APPS("apps", 2);

        private final String path;
        private final int level;

        CgroupScope(String path, int level) {
            this.path = path;
            this.level = level;
        }
    }

    /**
     * 混合交换参数定义。
     * 分为 zram 全局参数（memcgParam=false）和 memcg 参数（memcgParam=true）；
     * applyOnChange=true 的参数由 applyParam() 写入内核，dump() 读取全部参数。
     */
    public enum JalsaTorParam {
        // ---- zram 全局参数 ----
        HYB_ENABLE("jalsator_enable", 100, 0, false, true),
        HYB_CORE_ENABLE("jalsator_core_enable", 101, 1, false, true),
        HYB_DEV_LIFE("jalsator_dev_life", 102, 2, false, false),
        HYB_LOGLEVEL("jalsator_loglevel", 103, 3, false, true),
        HYB_QUOTA_DAY("jalsator_quota_day", 104, 4, false, true),
        HYB_SWAPD_PAUSE("jalsator_swapd_pause", 105, 5, false, false),
        HYB_ZRAM_INCREASE("jalsator_zram_increase", 106, 6, false, false),
        HYB_VMSTAT("jalsator_vmstat", 107, 7, false, false),
        HYB_STAT_SNAP("jalsator_stat_snap", 108, 8, false, false),
        HYB_REPORT("jalsator_report", 109, 9, false, false),
        HYB_AVAIL_BUFFERS("memory.avail_buffers", 110, 10, false, true),
        HYB_TOTAL_INFO_PER_APP("memory.total_info_per_app", 111, 11, false, false),
        HYB_STORED_WM_RATIO("memory.stored_wm_ratio", 112, 12, false, false),
        HYB_ZRAM_WM_RATIO("memory.zram_wm_ratio", 113, 13, false, true),
        HYB_ZRAM_COMPRESS_RATIO("memory.compress_ratio", 114, 14, false, false),
        HYB_SWAPD_PID("memory.swapd_pid", 115, 15, false, false),
        HYB_SWAPD_MAX_RECLAIM_SIZE("memory.swapd_max_reclaim_size", 116, 16, false, true),
        HYB_AREA_ANON_REFAULT_THRESHOLD("memory.area_anon_refault_threshold", 117, 17, false, true),
        HYB_EMPTY_ROUND_CHECK_THRESHOLD("memory.empty_round_check_threshold", 118, 18, false, true),
        HYB_EMPTY_ROUND_SKIP_INTERVAL("memory.empty_round_skip_interval", 119, 19, false, true),
        HYB_MAX_SKIP_INTERVAL("memory.max_skip_interval", 120, 20, false, true),
        HYB_ANON_REFAULT_SNAPSHOT_MIN("memory.anon_refault_snapshot_min_interval", 121, 21, false, false),
        HYB_SWAPD_MEMCG_PARAM("memory.swapd_memcgs_param", 122, 22, false, true),
        HYB_ZRAM_CRITICAL_THRESHOLD("memory.zram_critical_threshold", 123, 23, false, false),
        HYB_CPULOAD_THRESHOLD("memory.cpuload_threshold", 124, 24, false, false),
        HYB_RECLAIM_EXCEED_SLEEP_MS("memory.reclaim_exceed_sleep_ms", 125, 25, false, true),
        HYB_SWAPD_BIND("memory.swapd_bind", 126, 26, false, true),
        HYB_MAX_RECLAIMIN_SIZE_MB("memory.max_reclaimin_size_mb", 127, 27, false, true),
        HYB_SWAPD_SHRINK_PARAM("memory.swapd_shrink_parameter", 128, 28, false, true),
        HYB_ACTIVE_APP_INFO_LIST("memory.active_app_info_list", 129, 29, false, false),
        HYB_PSI("memory.psi", 130, 30, false, false),

        // ---- memcg 参数（memcgParam=true）----
        MEMCG_NAME("memory.name", 200, 0, true, false),
        MEMCG_SWAP_STAT("memory.swap_stat", 201, 1, true, false),
        MEMCG_APP_UID("memory.app_uid", 202, 2, true, false),
        MEMCG_APP_SCORE("memory.app_score", 203, 3, true, true),
        MEMCG_UB_UFS2ZRAM_RATIO("memory.ub_ufs2zram_ratio", 204, 4, true, false),
        MEMCG_SWAPD_SINGLE_MEMCG_PARAM("memory.swapd_single_memcg_param", 205, 5, true, false);

        private final String key;
        private final int code;
        /**
         * index is what the kernel read/write calls receive (dump, isReclaimEnabled, the readahead
         * write); code, in the range 100–130 or 200–205, is only used to build the lookup id into
         * the config map.
         */
        private final int index;
        /**
         * memcgParam decides whether a parameter is applied and dumped per cgroup scope; with
         * applyOnChange false, applyParam skips the parameter, though dump still reads it.
         */
        private final boolean memcgParam;
        private final boolean applyOnChange;

        JalsaTorParam(String key, int code, int index, boolean memcgParam, boolean applyOnChange) {
            this.key = key;
            this.code = code;
            this.index = index;
            this.memcgParam = memcgParam;
            this.applyOnChange = applyOnChange;
        }

        public int getId() {
            return index;
        }

        public int getCode() {
            return code;
        }

        public String getKey() {
            return key;
        }

    }

    // ==================== Config Resolution ====================

    private int resolveId(JalsaTorParam param, CgroupScope cgroup) {
        // Only a memcg parameter with a scope gets a per-scope id, code times ten plus level:
        // MEMCG_APP_SCORE (203) under APPS (level 2) gives 2032. Zram parameters, or a null scope,
        // keep the bare code, so HYB_SWAPD_MEMCG_PARAM resolves to 122.
        if (!(cgroup == null || !param.memcgParam)) {
            return param.getCode() * 10 + cgroup.level;
        } else {
            return param.getCode();
        }
    }

    private SwapConfigStore.SwapConfigEntry getEntry(JalsaTorParam param, CgroupScope cgroup,
                                     Map<Integer, SwapConfigStore.SwapConfigEntry> configs) {
        int id = resolveId(param, cgroup);
        // Gives null when the map has no entry for the id, which callers take as nothing to write.
        return configs.get(id);
    }

    // ==================== Apply ====================

    private void applyParam(JalsaTorParam param, Map<Integer, SwapConfigStore.SwapConfigEntry> configs) {
        if (param == null || !param.applyOnChange) {
            return;
        }
        // Zram-wide parameters are looked up once with no scope and written with the entry's own
        // action rather than the enum index.
        if (!param.memcgParam) {
            SwapConfigStore.SwapConfigEntry config = getEntry(param, null, configs);
            if (config != null) {
                PerfServiceHelper.writeZramParam(config.action, config.value);
                Logger.debugAssert(TAG, "hybrid Swap Zram Para: action: "
                        + config.action + " value: " + config.value);
            }
            return;
        }
        CgroupScope[] cgroups = CgroupScope.values();
        if (CollectionUtils.isEmptyArray(cgroups)) {
            Logger.debugAssert(TAG, "no memcg needs to be updated.");
            return;
        }
        // Each scope is looked up separately, so one memcg parameter can be written up to three
        // times; the cgroup written comes from the entry's cgroupType, not from the scope being
        // looped over.
        for (CgroupScope cgroup : cgroups) {
            SwapConfigStore.SwapConfigEntry config = getEntry(param, cgroup, configs);
            if (config != null) {
                PerfServiceHelper.writeMemcgParam(config.action, config.cgroupType, config.value);
                Logger.debugAssert(TAG, "hybrid Swap Memcg Para: action: " + config.action
                        + " cgroup: " + config.cgroupType + " value: " + config.value);
            }
        }
    }

    /**
     * Writes the swapd memcg parameter under its enum index, using the configured value at id 122
     * when one exists and otherwise a fixed default string.
     */
    private void disableReadahead(Map<Integer, SwapConfigStore.SwapConfigEntry> configs) {
        // 开关位 1 控制是否下发 readahead 参数
        if (isFeatureDisabled(1)) {
            return;
        }
        JalsaTorParam param = JalsaTorParam.HYB_SWAPD_MEMCG_PARAM;
        int id = resolveId(param, null);
        SwapConfigStore.SwapConfigEntry config = configs.get(id);
        String value;
        if (config != null) {
            value = config.value;
        } else {
            value = "3 0 99 0 0 0 100 399 60 0 0 400 499 50 0 0";
        }
        PerfServiceHelper.writeZramParam(param.index, value);
        Logger.debugAssert(TAG, "notify to kernel: close readahead. + " + value);
    }

    // ==================== Public API ====================

    /** 判断功能是否被屏蔽。mask 来自配置项 hybrid_swap_switch_status，默认为 1 */
    public boolean isFeatureDisabled(int flag) {
        // A flag counts as disabled when none of its bits are set in the mask; for example mask
        // 0x01 with flag 2 gives 0, so flag 2 reports disabled.
        int mask = SwapConfigStore.getInstance().getPrefInt("hybrid_swap_switch_status", 0x01);
        return (mask & flag) == 0;
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String prefix, String[] args, int flags) {
        // Each parameter, or each parameter and scope pair for memcg parameters, prints a header
        // with key, enum index and scope name, then the raw kernel text, then a dashed separator.
        for (JalsaTorParam each : JalsaTorParam.values()) {
            if (each.memcgParam) {
                for (CgroupScope cg : CgroupScope.values()) {
                    // Memcg values are read by scope path, so ROOT is read at "/".
                    final String value = PerfServiceHelper.readMemcgParam(each.getId(), cg.path);
                    writer.println(each.getKey() + " " + each.getId() + " " + cg.name() + " :");
                    writer.println(value);
                    writer.println("----------------------------");
                }
                continue;
            }
            final String value = PerfServiceHelper.readZramParam(each.getId());
            writer.println(each.getKey() + " " + each.getId() + " :");
            writer.println(value);
            writer.println("----------------------------");
        }
    }

    /** 检查内核混合交换是否启用，包括简单的模式检测 */
    public boolean isReclaimEnabled() {
        String raw = PerfServiceHelper.readZramParam(JalsaTorParam.HYB_ENABLE.getId());
        if (TextUtils.isEmpty(raw)) {
            return false;
        }
        // The text is split on whitespace runs and tokens 0 and 1 are not checked: "x y reclaim_in
        // enable swapd enable" returns true, while fewer than six tokens or either mode not
        // "enable" returns false.
        String[] tokens = raw.split("\\s+");
        return tokens.length >= 6
                && "reclaim_in".equals(tokens[2])
                && "swapd".equals(tokens[4])
                && TextUtils.equals(tokens[3], "enable")
                && TextUtils.equals(tokens[5], "enable");
    }

    /** 将配置写入内核 */
    public void applyConfigs(ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> configs) {
        // Does nothing for an empty map or without hybrid swap support, so the readahead write
        // is skipped as well.
        if (CollectionUtils.isMapEmpty(configs)) {
            return;
        }
        // This support flag is computed once when JalsaTorUtils is loaded.
        if (!JalsaTorUtils.isHybridSwapSupported()) {
            return;
        }
        final JalsaTorParam[] paramArray = JalsaTorParam.values();
        if (CollectionUtils.isEmptyArray(paramArray)) {
            Logger.debugAssert(TAG, "no config needs to be updated.");
            return;
        }
        for (JalsaTorParam param : paramArray) {
            applyParam(param, configs);
        }
        // Runs after every parameter has been applied, and its gate check and write happen once
        // per call.
        disableReadahead(configs);
    }

}
