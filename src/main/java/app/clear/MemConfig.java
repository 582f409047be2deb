/*
 * Stores memory-watermark settings as one process-wide instance: per-app, per-process-prefix and
 * per-type watermarks added through the put methods; size limits read from a threshold map picked
 * by RAM size; and runtime and preference values read through StoreHub. The lookups getWatermark,
 * getProcessConfig and getAppConfig pick the most specific stored watermark and wrap it in a new
 * AppMemWaterMark. For non-system apps they raise rss to the app's memory score, then fill every
 * unset field from the volatile limit fields. loadDefaultLimits refreshes those limits and runs
 * from onLoadComplete and reloadDefaults, so lookups made after a reload see the new limits. The
 * three watermark maps share one lock, while limitRecords and tipCounts are each locked on
 * themselves.
 */
package app.clear;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import containers.EmptyableTriple;
import app.helper.NativeMethodWrapper;
import app.evdavia.ParseRule;
import app.memory.HmwmDataManager;
import app.memory2.AppMemWaterMark;
import app.memory2.MemValue;
import app.memory2.ProcessInfo;
import app.memory3.MemoryUploader;
import app.util.CommonUtils;
import com.oplus.athena.client.info.em.memory.SlabType;
import memory.MemoryUtil;

public class MemConfig extends StoreHub {

    private static final Long DEFAULT_RECORD_PERIOD = 604800000L;
    private static final Long DEFAULT_MIN_AB_INV = 14400000L; // 4h
    /**
     * The force-kill interval defaults to the same value as the abort-tip interval, so changing
     * DEFAULT_MIN_AB_INV changes both defaults unless the preferences set them.
     */
    private static final Long DEFAULT_MIN_FK_INV = MemConfig.DEFAULT_MIN_AB_INV;
    private static final Long DEFAULT_MIN_USER_INV = 720000L;

    /**
     * True only when libc.debug.hooks.enable equals "svelte"; an absent property gives false,
     * because equals is called on the literal. isAging and dump report it.
     */
    private final boolean hooksEnabled;
    private final int totalRamGb;
    /**
     * Decides which devType variant the put methods keep: "l" entries win on low-RAM devices and
     * "h" entries win on the rest.
     */
    private final boolean lowRamDevice;

    /**
     * Set by enableDebugMode and never cleared anywhere in this class; isTestMode ORs it with a
     * system property.
     */
    private final AtomicBoolean debugMode = new AtomicBoolean(false);
    /**
     * Guards appConfigs, procConfigs and pidConfigs, for both the put and the find methods.
     */
    private final Object lock = new Object();

    /**
     * Force-limit records as (uid, appName, rss) triples, filled by addForceLimit and read by
     * getForceLimitList, always under a lock on this object.
     */
    private final EmptyableTriple<Integer, String, Integer> limitRecords = new EmptyableTriple<>();
    private final Map<String, AppMemWaterMark> appConfigs = new ArrayMap<>();
    /**
     * Keyed by process-name prefix rather than by full name; findProcConfig matches these keys
     * with startsWith.
     */
    private final Map<String, AppMemWaterMark> procConfigs = new ArrayMap<>();
    /**
     * putPidConfig writes only key 1 for "java" and key 2 for "native"; findPidConfig reads
     * whatever int its caller passes.
     */
    private final Map<Integer, AppMemWaterMark> pidConfigs = new ArrayMap<>();
    /**
     * Per-app counts that isTipCountReached tests with CommonUtils.hasFlag; locked on the map
     * itself.
     */
    private final Map<String, Integer> tipCounts = new ArrayMap<>();

    /**
     * These starting values equal the fallbacks in loadDefaultLimits, so the limits are the same
     * before the first load as after loading a map that lacks a key. They are volatile because
     * loadDefaultLimits writes them while lookups read them without any lock.
     */
    private volatile short tlaPssLimit = 1200;
    private volatile short llaIonLimit = 2800;
    private volatile short llaGpuLimit = 2000;
    private volatile short llaVss32Limit = 3900;
    private volatile short llaShmemLimit = 1024;
    private volatile short rssLimit = 4096;
    private volatile short pssLimit = 400;
    private volatile short tlaStableDelta = 60;
    private volatile int kernelStackLimit = 250;
    private volatile int kernelSunreclaimLimit = 1200;
    private volatile int kernelVmallocLimit = 450;
    private volatile int kernelKmallocLimit = 300;
    private volatile int kernelUnaccountedLimit = 3000;
    private volatile int classifyGrowthMinCount = 4;
    private volatile int procCheckMinRss = 20;

    private MemConfig() {
        // Runs once, inside InstanceHolder's class initialisation, so the property and RAM size
        // are read once for the life of the process.
        hooksEnabled = "svelte".equals(NativeMethodWrapper.getSystemProperty("libc.debug.hooks.enable", null));
        // The value of getRamSizeGb is taken as total RAM in GB. The same number selects the
        // threshold map and decides lowRamDevice, so below 8 counts as low-RAM.
        totalRamGb = MemoryUtil.getRamSizeGb();
        lowRamDevice = totalRamGb < 8;
    }

    /**
     * The holder class is initialised on the first call, and the JVM runs that initialisation once
     * across threads, so every caller gets the same instance.
     */
    public static MemConfig getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Reads a string map from RAM size to config key and turns it into integer keys.
     * CommonUtils.floorValue picks a config key for totalRamGb, and the integer map stored under
     * that key is returned. Each getThreshold call rebuilds this map, so loadDefaultLimits
     * resolves it once per limit.
     */
    private Map<String, Integer> loadThresholdMap() {
        Map<String, String> rawMap = getStringMapInto("em_mem_default_threshold_map_for_ram", new ArrayMap<>());
        Map<Integer, String> intKeyMap = CommonUtils.toIntKeyMap(rawMap);
        String configKey = CommonUtils.floorValue(totalRamGb, intKeyMap);
        return getIntMap(configKey);
    }

    /**
     * Edits the given watermark in place; a field that is zero or negative counts as unset and
     * takes the current limit. trendPss is derived from the caller's pss before pss itself is
     * filled: pss 300 with tlaPssLimit 1200 gives trendPss 300, while pss 0 gives trendPss 1200
     * and then pss 400. Moving the pss step first would change that result.
     */
    private void fillDefaults(AppMemWaterMark config) {
        if (config == null) {
            return;
        }
        if (config.trendPss <= 0) {
            config.trendPss = config.pss > 0 ? (short) Math.min(config.pss, tlaPssLimit) : tlaPssLimit;
        }
        if (config.ion <= 0) {
            config.ion = llaIonLimit;
        }
        if (config.gpu <= 0) {
            config.gpu = llaGpuLimit;
        }
        if (config.vss32 <= 0) {
            config.vss32 = llaVss32Limit;
        }
        if (config.shmem <= 0) {
            config.shmem = llaShmemLimit;
        }
        if (config.tlaDelta <= 0) {
            config.tlaDelta = tlaStableDelta;
        }
        if (config.rss <= 0) {
            config.rss = rssLimit;
        }
        if (config.pss <= 0) {
            config.pss = pssLimit;
        }
    }

    /**
     * Uses getWatermark, so each line shows the fully resolved value, score and defaults included,
     * with the process name padded to 40 characters.
     */
    private void dumpAppWatermark(PrintWriter writer, ProcessInfo info) {
        AppMemWaterMark config = getWatermark(info.processName, info.uid, info.persistent);
        String line = CommonUtils.padStringRight(info.processName, 40) + config.toDetailString();
        writer.println(line);
    }

    private static void dumpRuntimeEntry(PrintWriter writer, String name, Integer value) {
        writer.println("  " + name + " = " + value);
    }

    private static void dumpThresholdEntry(PrintWriter writer, String name, Integer value) {
        writer.println("  " + name + " = " + value);
    }

    /**
     * fillDefaults runs on the stored appConfigs entry itself, not on a new object, so after a
     * dump those entries hold the filled-in values.
     */
    private void dumpDefaultEntry(PrintWriter writer, String name, AppMemWaterMark config) {
        fillDefaults(config);
        String line = CommonUtils.padStringRight(name, 40) + config.toDetailString();
        writer.println(line);
    }

    private static void addForceLimitEntry(List list, Integer uid, String appName, Integer rss) {
        list.add(new ParseRule(uid, appName, rss));
    }

    public void clearLimitRecords() {
        synchronized (limitRecords) {
            limitRecords.clear();
        }
    }

    /**
     * Only the flag is set; it stays on until the process restarts, since nothing here resets it.
     */
    public void enableDebugMode(PrintWriter writer, String[] args, int idx) {
        debugMode.set(true);
        writer.println("set debug mode done, reboot phone to restore normal mode!");
    }

    public void clearTipCounts() {
        synchronized (tipCounts) {
            tipCounts.clear();
        }
    }

    /**
     * A null name dumps every running app that MemoryUploader reports, through getWatermark; a
     * given name goes through getAppConfig. An empty or missing app list prints the failure line
     * and returns without the DONE line.
     */
    public void dumpAppConfig(PrintWriter writer, String appName) {
        if (appName == null) {
            writer.println("### Dump real app mem watermark config of running app");
            List<ProcessInfo> runningApps = MemoryUploader.getInstance().getRunningApps();
            if (runningApps == null || runningApps.isEmpty()) {
                writer.println("### FAILED, empty app list, please waiting for app mem monitor data");
                return;
            }
            // Each ProcessInfo supplies its process name, uid and persistent flag, so system
            // processes can fall back to prefix and pid entries here.
            runningApps.forEach(info -> dumpAppWatermark(writer, info));
        } else {
            writer.println("### Dump real app mem watermark config of " + appName);
            AppMemWaterMark config = getAppConfig(appName);
            writer.println(CommonUtils.padStringRight(appName, 40) + config.toDetailString());
        }
        writer.println("### DONE");
    }

    public void dumpDefaultConfig(PrintWriter writer) {
        writer.println("### Dump default app mem watermark config from file");
        synchronized (lock) {
            appConfigs.forEach((name, config) -> dumpDefaultEntry(writer, name, config));
        }
        writer.println("### DONE");
    }

    /**
     * The rules are gathered into a new list under the limitRecords lock, so callers can walk the
     * result while addForceLimit keeps writing.
     */
    public List<ParseRule> getForceLimitList() {
        List<ParseRule> rules = new ArrayList<>();
        synchronized (limitRecords) {
            limitRecords.forEach((uid, appName, rss) -> addForceLimitEntry(rules, uid, appName, rss));
            return rules;
        }
    }

    public int getForceLimitCycle() {
        return getPrefInt("mem_app_force_limit_cycle", 120000);
    }

    /**
     * Consults only appConfigs, with no prefix or pid fallback, and always applies the memory
     * score. A null name returns a bare watermark without defaults, while an unknown name gives a
     * watermark built from null and then filled.
     */
    public AppMemWaterMark getAppConfig(String appName) {
        if (appName == null) {
            return new AppMemWaterMark();
        }
        AppMemWaterMark config;
        synchronized (lock) {
            config = appConfigs.get(appName);
        }
        config = new AppMemWaterMark(config);
        MemValue memScore = HmwmDataManager.getInstance().getMemScore(appName);
        // Only raises rss, never lowers it: a stored rss of 300 and a score of 512 give 512, and
        // the result is cast back to short.
        config.rss = (short) Math.max(config.rss, memScore.value);
        fillDefaults(config);
        return config;
    }

    /**
     * The search order is an exact app entry first, then, for system apps only, a process-prefix
     * entry, then the pid entry keyed by uid. A system app is either persistent or has a name that
     * CommonUtils.hasKnownPrefix accepts. A non-system app without an exact entry gets an empty
     * watermark raised to its score and filled with defaults.
     */
    public AppMemWaterMark getWatermark(String appName, int uid, boolean persistent) {
        if (appName == null) {
            return new AppMemWaterMark();
        }
        boolean isSystemApp = persistent || CommonUtils.hasKnownPrefix(appName);
        AppMemWaterMark config = findAppConfig(appName);
        if (config == null && isSystemApp) {
            config = findProcConfig(appName);
            if (config == null) {
                config = findPidConfig(uid);
            }
        }
        config = new AppMemWaterMark(config);
        // Only non-system apps have rss raised to their memory score; system apps keep the
        // configured or default rss.
        if (!isSystemApp) {
            MemValue memScore = HmwmDataManager.getInstance().getMemScore(appName);
            config.rss = (short) Math.max(config.rss, memScore.value);
        }
        fillDefaults(config);
        return config;
    }

    /**
     * Reads from the em_mem_monitor_config integer map and returns an int, which the long getters
     * widen. A missing map or key gives the default.
     */
    public int getLongConfig(String key, int defaultValue) {
        return getIntOrDefault(getRuntimeConfig(), key, defaultValue);
    }

    public int getIntOrDefault(Map<String, Integer> map, String key, int defaultValue) {
        if (map != null) {
            return map.getOrDefault(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Integer.shortValue keeps only the low 16 bits, so a configured 40000 becomes -25536. A key
     * that is present but mapped to null also keeps the default.
     */
    public short getShortOrDefault(Map<String, Integer> map, String key, short defaultValue) {
        if (map != null && map.containsKey(key)) {
            Integer val = map.get(key);
            if (val != null) {
                defaultValue = val.shortValue();
            }
        }
        return defaultValue;
    }

    public Map<String, Integer> loadRuntimeMap(String key) {
        return getIntMap(key);
    }

    public int getThresholdInt(String key, int defaultValue) {
        return getIntOrDefault(loadThresholdMap(), key, defaultValue);
    }

    public short getThresholdShort(String key, short defaultValue) {
        return getShortOrDefault(loadThresholdMap(), key, defaultValue);
    }

    /**
     * Each line reads "name - count", in tipCounts iteration order.
     */
    public List<String> getSkipMonitorList() {
        List<String> list = new ArrayList<>();
        synchronized (tipCounts) {
            for (String appName : tipCounts.keySet()) {
                list.add(appName + " - " + tipCounts.get(appName));
            }
            return list;
        }
    }

    public long getMonitorStartDelay() {
        return getLongConfig("monitor_start_delay", 900000);
    }

    /**
     * Lists stored app names whose watermark reports tip values; the process prefix and pid maps
     * are not checked.
     */
    public List<String> getAppsNeedingMonitor() {
        List<String> list = new ArrayList<>();
        synchronized (lock) {
            for (Map.Entry<String, AppMemWaterMark> entry : appConfigs.entrySet()) {
                if (entry.getValue().hasTipValues()) {
                    list.add(entry.getKey());
                }
            }
            return list;
        }
    }

    public int getForceLimitRecordCapacity() {
        return getPrefInt("force_limit_record_buffer_capacity", 2);
    }

    public long getSampleTimeKernel() {
        return getLongConfig("sample_time_kernel", 7200000);
    }

    /**
     * KERNEL_STACK, SUNRECLAIM, VMALLOC and UNACCOUNTED have their own limits. Any type whose
     * getValue lies between KMALLOC_64 and KMALLOC_208192 inclusive shares the kmalloc limit. A
     * null type or any other type returns 0.
     */
    public int getKernelLimit(SlabType type) {
        if (type != null) {
            if (type == SlabType.KERNEL_STACK) {
                return kernelStackLimit;
            } else if (type == SlabType.SUNRECLAIM) {
                return kernelSunreclaimLimit;
            } else if (type == SlabType.VMALLOC) {
                return kernelVmallocLimit;
            } else if (type == SlabType.UNACCOUNTED) {
                return kernelUnaccountedLimit;
            } else if (type.getValue() >= SlabType.KMALLOC_64.getValue() && type.getValue() <= SlabType.KMALLOC_208192.getValue()) {
                return kernelKmallocLimit;
            }
        }
        return 0;
    }

    public int getTipAbCountToForceKill() {
        return getPrefInt("max_tip_ab_count_to_force_kill", 3);
    }

    public int getTipFkCountToUninstall() {
        return getPrefInt("max_tip_fk_count_to_uninstall", 10);
    }

    public long getMaxPeriodOfRecord() {
        return getPrefLong("max_period_of_record", DEFAULT_RECORD_PERIOD);
    }

    public long getMinTipAbInvPerApp() {
        return getPrefLong("min_tip_ab_inv_per_app", DEFAULT_MIN_AB_INV);
    }

    public long getMinTipFkInvPerApp() {
        return getPrefLong("min_tip_fk_inv_per_app", DEFAULT_MIN_FK_INV);
    }

    /**
     * Only appConfigs is emptied here; procConfigs, pidConfigs, tipCounts and limitRecords keep
     * their contents.
     */
    @Override
    public void clear() {
        super.clear();
        synchronized (lock) {
            appConfigs.clear();
        }
    }

    public long getMinTipInvForUser() {
        return getPrefLong("min_tip_inv_for_user", DEFAULT_MIN_USER_INV);
    }

    /**
     * The RAM size is read again from MemoryUtil, and the threshold map is resolved now. The
     * printed thresholds can therefore differ from the limit fields until loadDefaultLimits runs
     * again.
     */
    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        writer.println("\n\n--------------------------------------");
        writer.println("### current config ###");
        writer.println("Aging: " + hooksEnabled);
        writer.println("TotalRam: " + MemoryUtil.getRamSizeGb() + "GB");
        writer.println("\nDefault Runtime Config:");
        Map<String, Integer> runtime = getRuntimeConfig();
        if (runtime != null) {
            runtime.forEach((name, value) -> dumpRuntimeEntry(writer, name, value));
        }
        writer.println("\nDefault Threshold Config:");
        Map<String, Integer> thresholds = loadThresholdMap();
        if (thresholds != null) {
            thresholds.forEach((name, value) -> dumpThresholdEntry(writer, name, value));
        }
        writer.println("\nSkip Monitor List:");
        getSkipMonitorList().forEach(line -> writer.println(line));
    }

    public int getProcCheckMinRss() {
        return procCheckMinRss;
    }

    public int getClassifyGrowthMinCount() {
        return classifyGrowthMinCount;
    }

    public long getSampleTimeProc() {
        return getLongConfig("sample_time_proc", 120000);
    }

    /**
     * Resolves the watermark the same way as getWatermark, then lets the per-process entry for
     * procName replace rss and pss, including any rss raised by the score. Because fillDefaults
     * runs afterwards, an override of (800, 0) ends as rss 800 and pss 400 with the default
     * limits.
     */
    public AppMemWaterMark getProcessConfig(String appName, String procName, int uid, boolean persistent) {
        if (appName == null) {
            return new AppMemWaterMark();
        }
        boolean isSystemApp = persistent || CommonUtils.hasKnownPrefix(appName);
        AppMemWaterMark config = findAppConfig(appName);
        if (config == null && isSystemApp) {
            config = findProcConfig(appName);
            if (config == null) {
                config = findPidConfig(uid);
            }
        }
        config = new AppMemWaterMark(config);
        if (!isSystemApp) {
            MemValue memScore = HmwmDataManager.getInstance().getMemScore(appName);
            config.rss = (short) Math.max(config.rss, memScore.value);
        }
        Pair<Short, Short> procConf = config.procConfig.get(procName);
        if (procConf != null) {
            config.rss = procConf.first;
            config.pss = procConf.second;
        }
        fillDefaults(config);
        return config;
    }

    public Map<String, Integer> getRuntimeConfig() {
        return getIntMap("em_mem_monitor_config");
    }

    /**
     * True if enableDebugMode has run, or if sys.em.mem.test.mode reads as true.
     */
    public boolean isTestMode() {
        return debugMode.get() || NativeMethodWrapper.getBooleanSystemProperty("sys.em.mem.test.mode", false);
    }

    /**
     * Each limit is read from the threshold map chosen for this RAM size. A key missing from that
     * map resets the limit to its built-in fallback, not to the value it held before.
     */
    public void loadDefaultLimits() {
        tlaPssLimit = getThresholdShort("proc_tla_pss", (short) 1200);
        llaGpuLimit = getThresholdShort("proc_lla_gpu", (short) 2000);
        llaIonLimit = getThresholdShort("proc_lla_ion", (short) 2800);
        llaVss32Limit = getThresholdShort("proc_lla_vss32", (short) 3900);
        llaShmemLimit = getThresholdShort("proc_lla_shmem", (short) 1024);
        rssLimit = getThresholdShort("rss_limit", (short) 4096);
        pssLimit = getThresholdShort("pss_limit", (short) 400);
        tlaStableDelta = getThresholdShort("proc_tla_stable_delta", (short) 60);
        kernelStackLimit = getThresholdInt("kernel_stack", 250);
        kernelSunreclaimLimit = getThresholdInt("kernel_sunreclaim", 1200);
        kernelVmallocLimit = getThresholdInt("kernel_vmalloc", 450);
        kernelKmallocLimit = getThresholdInt("kernel_kmalloc", 300);
        kernelUnaccountedLimit = getThresholdInt("kernel_unaccounted", 3000);
        classifyGrowthMinCount = getThresholdInt("proc_classify_growth_min_count", 4);
        procCheckMinRss = getThresholdInt("proc_check_min_rss", 20);
    }

    /**
     * Returns false for a null name, a value of zero or less, or an app without a stored count.
     * Otherwise the stored count and the value go to CommonUtils.hasFlag.
     */
    public boolean isTipCountReached(String appName, int value) {
        if (appName != null && value > 0) {
            synchronized (tipCounts) {
                Integer count = tipCounts.get(appName);
                if (count != null) {
                    return CommonUtils.hasFlag(count, value);
                }
            }
        }
        return false;
    }

    public boolean isAging() {
        return hooksEnabled;
    }

    public void reloadDefaults() {
        loadDefaultLimits();
    }

    /**
     * The first entry for a name is always stored. A later entry replaces it only if its devType
     * is "a", or "l" on a low-RAM device, or "h" on any other device. On a 6 GB device, for
     * example, an "h" entry arriving after an existing one is dropped, while an "l" entry replaces
     * it.
     */
    public void putAppConfig(String appName, AppMemWaterMark config) {
        synchronized (lock) {
            if (!appConfigs.containsKey(appName)
                    || "a".equals(config.devType)
                    || (lowRamDevice && "l".equals(config.devType))
                    || (!lowRamDevice && "h".equals(config.devType))) {
                appConfigs.put(appName, config);
            }
        }
    }

    public void putTipCount(String appName, int count) {
        synchronized (tipCounts) {
            tipCounts.put(appName, count);
        }
    }

    /**
     * Only "native" (key 2) and "java" (key 1) are stored; any other type is ignored. Unlike
     * putAppConfig, devType "a" does not replace an existing entry here.
     */
    public void putPidConfig(String type, AppMemWaterMark config) {
        synchronized (lock) {
            if ("native".equals(type)) {
                if (!pidConfigs.containsKey(2)
                        || (lowRamDevice && "l".equals(config.devType))
                        || (!lowRamDevice && "h".equals(config.devType))) {
                    pidConfigs.put(2, config);
                }
            } else if ("java".equals(type)) {
                if (!pidConfigs.containsKey(1)
                        || (lowRamDevice && "l".equals(config.devType))
                        || (!lowRamDevice && "h".equals(config.devType))) {
                    pidConfigs.put(1, config);
                }
            }
        }
    }

    /**
     * Follows the same replacement rule as putPidConfig: a first entry is kept, and later ones win
     * only when their devType matches this device's RAM class.
     */
    public void putProcConfig(String procName, AppMemWaterMark config) {
        synchronized (lock) {
            if (!procConfigs.containsKey(procName)
                    || (lowRamDevice && "l".equals(config.devType))
                    || (!lowRamDevice && "h".equals(config.devType))) {
                procConfigs.put(procName, config);
            }
        }
    }

    /**
     * Returns the stored object itself, without filling defaults; getWatermark and
     * getProcessConfig build a new watermark from it before changing fields.
     */
    public AppMemWaterMark findAppConfig(String appName) {
        synchronized (lock) {
            return appConfigs.get(appName);
        }
    }

    /**
     * Returns the first prefix, in the map's iteration order, that appName starts with. When
     * several prefixes match, that first one wins, not the longest. The callers here check appName
     * for null before calling.
     */
    public AppMemWaterMark findProcConfig(String appName) {
        synchronized (lock) {
            for (String prefix : procConfigs.keySet()) {
                if (appName.startsWith(prefix)) {
                    return procConfigs.get(prefix);
                }
            }
            return null;
        }
    }

    /**
     * A null or empty name is dropped before the lock is taken.
     */
    public void addForceLimit(int uid, String appName, int rss) {
        if (TextUtils.isEmpty(appName)) {
            return;
        }
        synchronized (limitRecords) {
            limitRecords.put(uid, appName, rss);
        }
    }

    public AppMemWaterMark findPidConfig(int pid) {
        synchronized (lock) {
            return pidConfigs.get(pid);
        }
    }

    /**
     * A newly parsed sys_clear_config may carry other threshold maps, so the limits are read
     * again.
     */
    public void onLoadComplete() {
        loadDefaultLimits();
    }

    private static class InstanceHolder {
        private static final MemConfig instance = new MemConfig();
    }
}
