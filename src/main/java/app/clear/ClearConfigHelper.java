/*
 * Holds the process-wide memory-clear settings: scalar switches and limits, per-package care
 * rules, fast-clear configs for apps, activities and scenes, PSI thresholds, boot action switches
 * and RAM-keyed threshold tables. A single instance comes from the holder class. Its constructor
 * fills the defaults and resolves the clear, kill and sapp thresholds for the device RAM size, and
 * the put*Threshold methods resolve them again when a table entry changes. Callers fill the stores
 * through setters and put/add methods. shouldAutoClear and shouldSappClear compare live free
 * memory with the resolved thresholds, while updateRecentTaskConfig and updateMonitorParamToAms
 * push bundles out through ConfigInfoStore.
 */
package app.clear;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.oplus.athena.client.psi.PsiThreshold;

import app.athena.clear.LevelThresholds;
import app.feature.AppFeatureUtils;
import app.helper.ConfigInfoStore;
import app.policy.CareRule;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;
import athena.core.AthenaContext;
import memory.MemoryUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ClearConfigHelper extends StoreHub {
    /**
     * Care rules keyed by package name, or by one_key# plus a whitelist entry; every access is
     * synchronized on the map itself.
     */
    private final Map<String, CareRule> policies = new ArrayMap<>();
    /**
     * Int values by key from putConfigValue; getConfigValueKeys hands out the map's live key view.
     */
    private final Map<String, Integer> configValues = new ArrayMap<>();
    /**
     * App fast-clear configs keyed by name; actClearConfigs holds the same for activity names, and
     * sceneClearConfigs is keyed by scene code instead.
     */
    private final Map<String, FastClearConfig> appClearConfigs = new ArrayMap<>();//fast clear
    private final Map<String, FastClearConfig> actClearConfigs = new ArrayMap<>();//fast clear
    private final Map<Integer, SceneClearConfig> sceneClearConfigs = new ArrayMap<>();//fast clear
    /**
     * Kept free of duplicates by addPsiThreshold, using PsiThreshold.equals.
     */
    private final List<PsiThreshold> psiThresholds = new ArrayList<>();
    /**
     * Action code to on/off; a code with no entry reads as false in getBootActionSwitch.
     */
    private final Map<Integer, Boolean> bootActionSwitches = new ArrayMap<>();
    /**
     * The clear, kill and sapp tables map a RAM-size key to a threshold. The entry chosen for this
     * device is held in clearThresholdRam, killThresholdRam or sappThresholdRam, which is compared
     * with available memory in MB.
     */
    private final Map<Integer, Integer> clearThresholdLevels = new ArrayMap<>();
    private final Map<Integer, Integer> killThresholdLevels = new ArrayMap<>();
    private final Map<Integer, Integer> sappThresholdLevels = new ArrayMap<>();
    private final Map<Integer, String> actionNames = new ArrayMap<>();
    /**
     * Built-in recent-task table shared by all instances: a RAM-size key to
     * "min,max,durationHours[,globalMax]", used as the defaults by updateRecentTaskConfig.
     */
    private static final Map<String, String> recentTaskConfigs = new ArrayMap<>();//recent task config
    private boolean autoClearEnabled = true;
    private boolean fastClearEnabled = true;
    private boolean forceClearEnabled = false;
    private boolean sceneClearEnabled = true;
    private boolean bgClearEnabled = true;
    private boolean cacheClearEnabled = true;
    private boolean appClearEnabled = true;
    private boolean evriToEnabled = true;
    private long cacheSizeLimit = 1024L;
    private int killMinTasks = 800;
    private int minRecentTasks = 2;
    private long monitorPeriodMs = 5000L;
    private long validTrafficIntervalMs = 500L;
    private int activeTaskHours = 24;
    private long bootDelayMs;
    private long lowMemoryIntervalMs;
    private int bootRetryCount;
    /**
     * Resolved from the matching level table for the current RAM size; only the constructor and
     * the put*Threshold methods assign these three.
     */
    private int killThresholdRam;
    private int clearThresholdRam;
    private int sappThresholdRam;
    private int minVisibleTasks;
    private int maxVisibleTasks;
    private long staleTaskIntervalMs;
    private int recentKeepLimit;
    private int sceneKeepLimit;
    private int psiReportCount;
    private int appActiveLimit;
    private int fastClearDelta;
    private int fastClearRecentKeep;
    private String compressRatio;
    // Read from sys_athena_config_list by AthenaConfigParser; printed by dumpConfig.
    private boolean slideStop;
    private boolean donovanExpForceStop;
    private boolean guardelfExpForceStop;
    private int appChangeMaxRecord;
    private int appChangeSaveDays;
    private int smartClearKeepRecent;
    private int compressToggle;
    private int swlToggle;
    private int swlUpdateAlgorithm;
    private long compressMonitorInterval;
    private long lmkTriggerMinInterval;
    private long onekeyClearInterval;
    private long screenoffCompactInterval;
    private long screenoffCompressDelay;
    private long screenoffCompressMinInterval;
    private long swlCurrentlyUsedThreshold;
    private long swlStatisticInterval;
    private long swlUpdateInterval;
    private int[] swlActiveThreshold;
    private int[] swlStatisticWeights;
    private int swlActiveAppListNum;

    static {
        recentTaskConfigs.put("18", "40,-1,6,55");
        recentTaskConfigs.put("16", "40,-1,6");
        recentTaskConfigs.put("12", "30,-1,6");
        recentTaskConfigs.put("8", "20,-1,6");
    }

    public static ClearConfigHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Turns the kill, GC and compress boot switches on and fills the three tables. For example, if
     * the lookup picks key 4, the clear threshold is 800, kill is 1024 and sapp is 600.
     */
    private void initDefaultThresholds() {
        bootActionSwitches.put(ClearAction.ACTION_KILL.getCode(), true);
        bootActionSwitches.put(ClearAction.ACTION_GC.getCode(), true);
        bootActionSwitches.put(ClearAction.ACTION_COMPRESS.getCode(), true);
        clearThresholdLevels.put(10, 1024);
        clearThresholdLevels.put(8, 1024);
        clearThresholdLevels.put(6, 1024);
        clearThresholdLevels.put(4, 800);
        clearThresholdLevels.put(3, 600);
        clearThresholdLevels.put(2, 600);
        killThresholdLevels.put(10, 2048);
        killThresholdLevels.put(8, 2048);
        killThresholdLevels.put(6, 2048);
        killThresholdLevels.put(4, 1024);
        killThresholdLevels.put(3, 600);
        killThresholdLevels.put(2, 600);
        sappThresholdLevels.put(10, 800);
        sappThresholdLevels.put(8, 800);
        sappThresholdLevels.put(6, 800);
        sappThresholdLevels.put(4, 600);
        sappThresholdLevels.put(3, 400);
        sappThresholdLevels.put(2, 400);
    }

    /**
     * Pushes the recent-task limits for the current RAM size. It stops quietly when the app
     * feature is off, the remote flag is off, no entry matches, or the value has fewer than three
     * fields.
     */
    private void updateRecentTaskConfig() {
        // A result of 0 from the feature lookup stops the push before the remote flag is even
        // read.
        if (AppFeatureUtils.getRecentTaskConfigSupport(AthenaContext.peekInstance().getContext(), 1) == 0) {
            Logger.info("ConfigureHelper", "not support update recent task config due to app feature");
            return;
        }
        if (!getFlag("support_ams_recent_task_config", true)) {
            Logger.info("ConfigureHelper", "not support update recent task config due to remote");
            return;
        }
        // Takes the remote map under ams_recent_task_config_new, with the built-in table passed in
        // as the defaults.
        Map<String, String> configs = getStringMapInto("ams_recent_task_config_new", recentTaskConfigs);
        if (CollectionUtils.isMapEmpty(configs)) {
            return;
        }
        try {
            int ram = MemoryUtil.getRamSizeGb();
            // Keys arrive as strings such as "12" and become ints, so the entry can be picked
            // against the RAM size in GB.
            Map<Integer, String> intKeyMap = CommonUtils.toIntKeyMap(configs);
            String value = CommonUtils.floorValue(ram, intKeyMap);
            Logger.debugAssert("ConfigureHelper", "recent task config: " + value + ", ram=" + ram);
            if (TextUtils.isEmpty(value)) {
                Logger.info("ConfigureHelper", "recent task config not found for ram=" + ram);
                return;
            }
            // For example, "40,-1,6,55" gives min 40, max -1, duration 6 hours and global max 55,
            // while "30,-1,6" sends only the first three keys and logs global_max=-1.
            String[] parts = value.split(",");
            if (parts.length < 3) {
                return;
            }
            // A non-numeric field throws NumberFormatException, which the catch below logs, so no
            // bundle is sent.
            int min = Integer.parseInt(parts[0]);
            int max = Integer.parseInt(parts[1]);
            int duration = Integer.parseInt(parts[2]);
            int globalMax = -1;
            Bundle bundle = new Bundle();
            bundle.putInt("min_visible_task_num", min);
            bundle.putInt("max_visible_task_num", max);
            bundle.putInt("active_task_duration_hour", duration);
            if (parts.length >= 4) {
                globalMax = Integer.parseInt(parts[3]);
                bundle.putInt("global_max_task_num", globalMax);
            }
            Logger.info("ConfigureHelper", "update recent task config to ams, min=" + min + ", max=" + max + ", duration=" + duration + ", global_max=" + globalMax);
            // Reached only after every field has parsed; the bundle is stored under recent_config.
            ConfigInfoStore.putConfigBundle(bundle, "recent_config");
        } catch (Exception e) {
            Logger.errorThrowable("ConfigureHelper", "update recent task config error: ", e);
        }
    }

    /**
     * Holds the list's lock while writing each threshold, so a concurrent addPsiThreshold waits
     * until the dump ends.
     */
    public void dumpPsiInfo(FileDescriptor file, PrintWriter writer, String tag, String[] keys, int flag) {
        writer.println("print psi info");
        synchronized (psiThresholds) {
            for (PsiThreshold threshold : psiThresholds) {
                writer.println(threshold);
            }
        }
    }

    public void setRecentKeepLimit(int limit) {
        this.recentKeepLimit = limit;
    }

    /**
     * For example, a first swap reading of 2048 returns true whatever evriToEnabled says; 4096
     * returns evriToEnabled.
     */
    public boolean isEvriToAllowed() {
        int[] swapInfo = MemoryUtil.getSwapSizesMb();
        // At 4000 or more, follow the switch; otherwise always allow
        if (swapInfo[0] >= 4000) {
            return evriToEnabled;
        }
        return true;
    }

    public void setMinVisibleTasks(int count) {
        this.minVisibleTasks = count;
    }

    public long getBootDelayMs() {
        return this.bootDelayMs;
    }

    public void setBootActionSwitch(int action, boolean enabled) {
        Logger.debugAssert("ConfigureHelper", "set boot action code=" + action + ", switch=" + enabled);
        synchronized (bootActionSwitches) {
            bootActionSwitches.put(action, enabled);
        }
    }

    public int getPsiReportCount() {
        return psiReportCount;
    }

    /**
     * Null rules and rules with an empty package name are dropped. A rule filed under an existing
     * key replaces the old one.
     */
    public void addPolicy(CareRule rule) {
        if (rule == null) {
            return;
        }
        String name = rule.packageName;
        if (TextUtils.isEmpty(name)) {
            Logger.debugAssert("ConfigureHelper", "skip policy with name null!");
            return;
        }
        // A one_key# rule is filed once per whitelist entry, and every key shares the same object.
        // For example, whitelist [a, b] stores one_key#a and one_key#b, and packageName ends as
        // one_key#b because each pass overwrites it. A null or empty whitelist stores nothing, and
        // the incoming one_key# name itself is never a key.
        if (name.startsWith("one_key#")) {
            List<String> whitelist = rule.whitelist;
            if (whitelist == null) {
                return;
            }
            for (String item : whitelist) {
                rule.packageName = "one_key#" + item;
                String key = rule.packageName;
                synchronized (policies) {
                    policies.put(key, rule);
                }
            }
            return;
        }
        synchronized (policies) {
            policies.put(name, rule);
        }
    }

    public int getRecentKeepLimit() {
        return recentKeepLimit;
    }

    public void setFastClearEnabled(boolean enabled) {
        this.fastClearEnabled = enabled;
    }

    public int getMinVisibleTasks() {
        return minVisibleTasks;
    }

    public void setEvriToEnabled(boolean enabled) {
        this.evriToEnabled = enabled;
    }

    /**
     * Returns null when no rule is filed under the name.
     */
    public CareRule getPolicy(String name) {
        synchronized (this.policies) {
            return this.policies.get(name);
        }
    }

    public void setAutoClearEnabled(boolean enabled) {
        this.autoClearEnabled = enabled;
    }

    public String getActionName(int action) {
        synchronized (actionNames) {
            return actionNames.get(action);
        }
    }

    public void setAppActiveLimit(int limit) {
        this.appActiveLimit = limit;
    }

    public boolean getFastClearEnabled() {
        return fastClearEnabled;
    }

    public void setActiveTaskHours(int hours) {
        this.activeTaskHours = hours;
    }

    public boolean getAutoClearEnabled() {
        return autoClearEnabled;
    }

    public void setBootRetryCount(int count) {
        this.bootRetryCount = count;
    }

    public int getAppActiveLimit() {
        return appActiveLimit;
    }

    public void setValidTrafficIntervalMs(long interval) {
        this.validTrafficIntervalMs = interval;
    }

    public int getActiveTaskHours() {
        return activeTaskHours;
    }

    public void setDonovanExpForceStop(boolean donovanExpForceStop) {
        this.donovanExpForceStop = donovanExpForceStop;
    }

    public boolean isDonovanExpForceStop() {
        return donovanExpForceStop;
    }

    public int getBootRetryCount() {
        return bootRetryCount;
    }

    public void setGuardelfExpForceStop(boolean guardelfExpForceStop) {
        this.guardelfExpForceStop = guardelfExpForceStop;
    }

    public boolean isGuardelfExpForceStop() {
        return guardelfExpForceStop;
    }

    public long getValidTrafficIntervalMs() {
        return validTrafficIntervalMs;
    }

    public void onBoolHookN(boolean z) {
    }

    /**
     * Returns a copy of the names, so later puts or clearAll do not change it.
     */
    public List<String> getActClearConfigNames() {
        synchronized (actClearConfigs) {
            return new ArrayList<>(actClearConfigs.keySet());
        }
    }

    public void setLowMemoryIntervalMs(long interval) {
        this.lowMemoryIntervalMs = interval;
    }

    /**
     * A null or empty name returns null without taking the lock.
     */
    public FastClearConfig getActClearConfig(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        synchronized (actClearConfigs) {
            return actClearConfigs.get(name);
        }
    }

    public void setCompressRatio(String ratio) {
        this.compressRatio = ratio;
    }

    /**
     * A null or empty name returns null without taking the lock.
     */
    public FastClearConfig getAppClearConfig(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        synchronized (appClearConfigs) {
            return appClearConfigs.get(name);
        }
    }

    public void setScreenoffCompactInterval(long screenoffCompactInterval) {
        this.screenoffCompactInterval = screenoffCompactInterval;
    }

    public long getScreenoffCompactInterval() {
        return screenoffCompactInterval;
    }

    /**
     * The list is new, but the config objects in it are the same ones held in the map.
     */
    public List<SceneClearConfig> getSceneClearConfigList() {
        List<SceneClearConfig> list = new ArrayList<>();
        synchronized (sceneClearConfigs) {
            for (Map.Entry<Integer, SceneClearConfig> entry : sceneClearConfigs.entrySet()) {
                SceneClearConfig config = entry.getValue();
                list.add(config);
            }
        }
        return list;
    }

    public void setMonitorPeriodMs(int periodMs) {
        this.monitorPeriodMs = periodMs;
    }

    public void setMinRecentTasks(int limit) {
        this.minRecentTasks = limit;
    }

    public long getLowMemoryIntervalMs() {
        return lowMemoryIntervalMs;
    }

    public void setAppClearEnabled(boolean enabled) {
        this.appClearEnabled = enabled;
    }

    public String getCompressRatio() {
        return compressRatio;
    }

    public void setScreenoffCompressMinInterval(long screenoffCompressMinInterval) {
        this.screenoffCompressMinInterval = screenoffCompressMinInterval;
    }

    public long getScreenoffCompressMinInterval() {
        return screenoffCompressMinInterval;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it without holding the lock.
     */
    public List<PsiThreshold> getPsiThresholds() {
        synchronized (psiThresholds) {
            return new ArrayList<>(psiThresholds);
        }
    }

    public void setSwlCurrentlyUsedThreshold(long swlCurrentlyUsedThreshold) {
        this.swlCurrentlyUsedThreshold = swlCurrentlyUsedThreshold;
    }

    public long getSwlCurrentlyUsedThreshold() {
        return swlCurrentlyUsedThreshold;
    }

    public long getMonitorPeriodMs() {
        return monitorPeriodMs;
    }

    public void setSceneKeepLimit(int limit) {
        this.sceneKeepLimit = limit;
    }

    public int getMinRecentTasks() {
        return minRecentTasks;
    }

    public void setSwlStatisticInterval(long swlStatisticInterval) {
        this.swlStatisticInterval = swlStatisticInterval;
    }

    public long getSwlStatisticInterval() {
        return swlStatisticInterval;
    }

    public boolean getAppClearEnabled() {
        return appClearEnabled;
    }

    public void setStaleTaskIntervalMs(long interval) {
        this.staleTaskIntervalMs = interval;
    }

    public int getSceneKeepLimit() {
        return sceneKeepLimit;
    }

    public void setMaxVisibleTasks(int count) {
        this.maxVisibleTasks = count;
    }

    /**
     * Runs the base-class clear first, then empties this class's collection stores through
     * clearAll.
     */
    @Override
    public void clear() {
        super.clear();
        clearAll();
    }

    public long getStaleTaskIntervalMs() {
        return staleTaskIntervalMs;
    }

    public void setBgClearEnabled(boolean enabled) {
        this.bgClearEnabled = enabled;
    }

    public int getMaxVisibleTasks() {
        return maxVisibleTasks;
    }

    public void setFastClearDelta(int delta) {
        this.fastClearDelta = delta;
    }

    public boolean getBgClearEnabled() {
        return bgClearEnabled;
    }

    public void setForceClearEnabled(boolean enabled) {
        this.forceClearEnabled = enabled;
    }

    public int getFastClearDelta() {
        return fastClearDelta;
    }

    public void setSceneClearEnabled(boolean enabled) {
        this.sceneClearEnabled = enabled;
    }

    public boolean getForceClearEnabled() {
        return forceClearEnabled;
    }

    public void setFastClearRecentKeep(int keep) {
        this.fastClearRecentKeep = keep;
    }

    public boolean getSceneClearEnabled() {
        return sceneClearEnabled;
    }

    public void setCacheClearEnabled(boolean enabled) {
        this.cacheClearEnabled = enabled;
    }

    public int getFastClearRecentKeep() {
        return fastClearRecentKeep;
    }

    public void setSlideStop(boolean slideStop) {
        this.slideStop = slideStop;
    }

    public boolean isSlideStop() {
        return slideStop;
    }

    public boolean getCacheClearEnabled() {
        return cacheClearEnabled;
    }

    public void setAppChangeMaxRecord(int appChangeMaxRecord) {
        this.appChangeMaxRecord = appChangeMaxRecord;
    }

    public int getAppChangeMaxRecord() {
        return appChangeMaxRecord;
    }

    /**
     * Returns the live key view rather than a copy, so later putConfigValue calls show up in it.
     */
    public Set<String> getConfigValueKeys() {
        return configValues.keySet();
    }

    public void setCompressMonitorInterval(long compressMonitorInterval) {
        this.compressMonitorInterval = compressMonitorInterval;
    }

    public long getCompressMonitorInterval() {
        return compressMonitorInterval;
    }

    public int getKillThresholdRam() {
        return killThresholdRam;
    }

    public void setAppChangeSaveDays(int appChangeSaveDays) {
        this.appChangeSaveDays = appChangeSaveDays;
    }

    public int getAppChangeSaveDays() {
        return appChangeSaveDays;
    }

    public int getKillMinTasks() {
        return killMinTasks;
    }

    public void setSmartClearKeepRecent(int smartClearKeepRecent) {
        this.smartClearKeepRecent = smartClearKeepRecent;
    }

    public int getSmartClearKeepRecent() {
        return smartClearKeepRecent;
    }

    public int getClearThresholdRam() {
        return clearThresholdRam;
    }

    public void setSwlActiveThreshold(int[] swlActiveThreshold) {
        this.swlActiveThreshold = swlActiveThreshold;
    }

    public int[] getSwlActiveThreshold() {
        return swlActiveThreshold;
    }

    public long getCacheSizeLimit() {
        return cacheSizeLimit;
    }

    public void setLmkTriggerMinInterval(long lmkTriggerMinInterval) {
        this.lmkTriggerMinInterval = lmkTriggerMinInterval;
    }

    public long getLmkTriggerMinInterval() {
        return lmkTriggerMinInterval;
    }

    public void setOnekeyClearInterval(long onekeyClearInterval) {
        this.onekeyClearInterval = onekeyClearInterval;
    }

    public long getOnekeyClearInterval() {
        return onekeyClearInterval;
    }

    public void refreshRecentTaskConfig() {
        updateRecentTaskConfig();
    }

    public void setSwlStatisticWeights(int[] swlStatisticWeights) {
        this.swlStatisticWeights = swlStatisticWeights;
    }

    public int[] getSwlStatisticWeights() {
        return swlStatisticWeights;
    }

    public void setCompressToggle(int compressToggle) {
        this.compressToggle = compressToggle;
    }

    public int getCompressToggle() {
        return compressToggle;
    }

    /**
     * Stores an activity config under its name, replacing any earlier one, and logs only the last
     * 15 characters. For example, a 40-character name gives offset 25, and a 10-character name
     * gives start -5, which is clamped to 0 so the whole name is logged.
     */
    public void putActClearConfig(String name, int delta, int keep) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        int start = name.length() - 15;
        int offset = start > 0 ? start : 0;

        FastClearConfig config = new FastClearConfig();
        config.name = name;
        config.delta = delta;
        config.recentKeep = keep;
        Logger.debugAssert("ConfigureHelper", "put fast clear act config: [" + name.substring(offset) + " | " + delta + " | " + keep + "]");
        synchronized (actClearConfigs) {
            actClearConfigs.put(name, config);
        }
    }

    public void setSwlToggle(int swlToggle) {
        this.swlToggle = swlToggle;
    }

    public int getSwlToggle() {
        return swlToggle;
    }

    public void setScreenoffCompressDelay(long screenoffCompressDelay) {
        this.screenoffCompressDelay = screenoffCompressDelay;
    }

    public long getScreenoffCompressDelay() {
        return screenoffCompressDelay;
    }

    /**
     * Same as putActClearConfig but for app names, with the log cut to the last 10 characters; a
     * 25-character name gives offset 15.
     */
    public void putAppClearConfig(String name, int delta, int keep) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        int start = name.length() - 10;
        int offset = start > 0 ? start : 0;

        FastClearConfig config = new FastClearConfig();
        config.name = name;
        config.delta = delta;
        config.recentKeep = keep;
        Logger.debugAssert("ConfigureHelper", "put fast clear app config: [" + name.substring(offset) + " | " + delta + " | " + keep + "]");
        synchronized (appClearConfigs) {
            appClearConfigs.put(name, config);
        }
    }

    /**
     * Keyed by scene code, not by name, so a second config for scene 3 replaces the first even
     * when the names differ.
     */
    public void putSceneClearConfig(String name, int scene, int delta, int keep) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        int start = name.length() - 10;
        int offset = start > 0 ? start : 0;

        SceneClearConfig config = new SceneClearConfig();
        config.code = scene;
        config.name = name;
        config.delta = delta;
        config.recentKeep = keep;
        Logger.debugAssert("ConfigureHelper", "put fast clear scene config: [" + name.substring(offset) + " | " + scene + " | " + delta + " | " + keep + "]");
        synchronized (sceneClearConfigs) {
            sceneClearConfigs.put(scene, config);
        }
    }

    /**
     * Updates one table entry and re-resolves killThresholdRam at once. The new ratio takes effect
     * only if the lookup for this RAM size lands on that key.
     */
    public void putKillThreshold(int ram, int ratio) {
        killThresholdLevels.put(ram, ratio);
        int current = MemoryUtil.getRamSizeGb();
        killThresholdRam = CommonUtils.floorIntValue(current, killThresholdLevels);
    }

    /**
     * Null is ignored, and a threshold equal to one already held is not added again.
     */
    public void addPsiThreshold(PsiThreshold threshold) {
        if (threshold == null) {
            return;
        }
        synchronized (psiThresholds) {
            if (!psiThresholds.contains(threshold)) {
                psiThresholds.add(threshold);
            }
        }
    }

    public void setKillMinTasks(int count) {
        this.killMinTasks = count;
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public void putConfigValue(String key, int value) {
        configValues.put(key, value);
    }

    /**
     * Only logs the toggle; no field changes.
     */
    public void setAiCompressToggle(int toggle) {
        Logger.debugAssert("ConfigureHelper", "setAICompressToggle = " + toggle);
    }

    /**
     * Same pattern as putKillThreshold, here for clearThresholdRam, which shouldAutoClear reads.
     */
    public void putClearThreshold(int ram, int ratio) {
        clearThresholdLevels.put(ram, ratio);
        int current = MemoryUtil.getRamSizeGb();
        clearThresholdRam = CommonUtils.floorIntValue(current, clearThresholdLevels);
    }

    /**
     * Returns true only when the free-memory read succeeded, is above zero and is strictly below
     * clearThresholdRam. For example, with a threshold of 800, 500 MB free gives true, 800 or 900
     * gives false, and a failed read leaves -1 and gives false.
     */
    public boolean shouldAutoClear(Context context) {
        long currentAvailRam = -1L;
        try {
            currentAvailRam = MemoryUtil.getAvailableMemoryMb();
        } catch (Exception e) {
            Logger.debugAssert("ConfigureHelper", "get avail memory Error!");
        }

        Logger.debugAssert("ConfigureHelper", "[autoclear] currentAvailRam :" + currentAvailRam + ",thresholdRam:" + clearThresholdRam);
        if (currentAvailRam <= 0 || currentAvailRam >= clearThresholdRam) {
            Logger.debugAssert("ConfigureHelper", "[autoclear] run: false");
            return false;
        }
        return true;
    }

    /**
     * Same pattern for sappThresholdRam, which shouldSappClear reads.
     */
    public void putSappThreshold(int ram, int ratio) {
        sappThresholdLevels.put(ram, ratio);
        int current = MemoryUtil.getRamSizeGb();
        sappThresholdRam = CommonUtils.floorIntValue(current, sappThresholdLevels);
    }

    /**
     * Same test as shouldAutoClear, but against sappThresholdRam: with 400, 350 MB free gives true
     * and 400 gives false.
     */
    public boolean shouldSappClear(Context context) {
        long currentAvailRam = -1L;
        try {
            currentAvailRam = MemoryUtil.getAvailableMemoryMb();
        } catch (Exception e) {
            Logger.debugAssert("ConfigureHelper", "avail memory Error!");
        }
        Logger.debugAssert("ConfigureHelper", "[sapp] currentAvailRam :" + currentAvailRam + ",thresholdRam:" + sappThresholdRam);
        if (currentAvailRam <= 0 || currentAvailRam >= sappThresholdRam) {
            Logger.debugAssert("ConfigureHelper", "[sapp] return false");
            return false;
        }
        return true;
    }

    public void setSwlUpdateAlgorithm(int swlUpdateAlgorithm) {
        this.swlUpdateAlgorithm = swlUpdateAlgorithm;
    }

    public int getSwlUpdateAlgorithm() {
        return swlUpdateAlgorithm;
    }

    public void setSwlActiveAppListNum(int swlActiveAppListNum) {
        this.swlActiveAppListNum = swlActiveAppListNum;
    }

    public int getSwlActiveAppListNum() {
        return swlActiveAppListNum;
    }

    public void setCacheSizeLimit(long limit) {
        this.cacheSizeLimit = limit;
    }

    /**
     * Empties the PSI list, the care rules and all three fast-clear stores, each under its own
     * lock. Threshold tables, boot switches, configValues and scalar settings are left as they
     * are.
     */
    public void clearAll() {
        synchronized (psiThresholds) {
            psiThresholds.clear();
        }
        synchronized (policies) {
            policies.clear();
        }
        synchronized (sceneClearConfigs) {
            sceneClearConfigs.clear();
        }
        synchronized (appClearConfigs) {
            appClearConfigs.clear();
        }
        synchronized (actClearConfigs) {
            actClearConfigs.clear();
        }
    }

    public void setBootDelayMs(long delayMs) {
        this.bootDelayMs = delayMs;
    }

    /**
     * An unknown code returns false instead of null.
     */
    public boolean getBootActionSwitch(int action) {
        synchronized (bootActionSwitches) {
            Boolean result = bootActionSwitches.get(action);
            if (result == null) {
                return false;
            }
            return result;
        }
    }

    public void dumpBootActions(PrintWriter writer) {
        synchronized (bootActionSwitches) {
            for (int key : bootActionSwitches.keySet()) {
                // Unboxing cannot meet null here, because the map only ever receives primitive
                // boolean values.
                boolean value = bootActionSwitches.get(key);
                writer.println(ClearAction.nameOfCode(key) + ": " + value);
            }
        }
    }

    /**
     * Prints the thresholds and settings read from sys_athena_config_list, then the typed stores.
     */
    public void dumpConfig(PrintWriter writer) {
        writer.println("clear threshold levels=" + clearThresholdLevels + ", ram=" + clearThresholdRam);
        writer.println("kill threshold levels=" + killThresholdLevels + ", ram=" + killThresholdRam
                + ", minTasks=" + killMinTasks);
        writer.println("sapp threshold levels=" + sappThresholdLevels + ", ram=" + sappThresholdRam);
        writer.println("autoClear=" + autoClearEnabled + ", fastClear=" + fastClearEnabled
                + ", bgClear=" + bgClearEnabled + ", appClear=" + appClearEnabled
                + ", forceClear=" + forceClearEnabled + ", sceneClear=" + sceneClearEnabled
                + ", cacheClear=" + cacheClearEnabled + ", evriTo=" + evriToEnabled);
        writer.println("lowMemoryIntervalMs=" + lowMemoryIntervalMs + ", lmkTriggerMinInterval="
                + lmkTriggerMinInterval + ", psiReportCount=" + psiReportCount
                + ", onekeyClearInterval=" + onekeyClearInterval);
        writer.println("appChangeMaxRecord=" + appChangeMaxRecord + ", appChangeSaveDays="
                + appChangeSaveDays + ", smartClearKeepRecent=" + smartClearKeepRecent);
        writer.println("swl toggle=" + swlToggle + ", updateAlgorithm=" + swlUpdateAlgorithm
                + ", updateInterval=" + swlUpdateInterval + ", statisticInterval=" + swlStatisticInterval
                + ", statisticWeights=" + java.util.Arrays.toString(swlStatisticWeights)
                + ", activeThreshold=" + java.util.Arrays.toString(swlActiveThreshold)
                + ", activeAppListNum=" + swlActiveAppListNum
                + ", currentlyUsedThreshold=" + swlCurrentlyUsedThreshold);
        writer.println("compress toggle=" + compressToggle + ", monitorInterval=" + compressMonitorInterval
                + ", screenoffCompactInterval=" + screenoffCompactInterval
                + ", screenoffCompressDelay=" + screenoffCompressDelay
                + ", screenoffCompressMinInterval=" + screenoffCompressMinInterval
                + ", ratio=" + compressRatio);
        writer.println("slideStop=" + slideStop + ", donovanExpForceStop=" + donovanExpForceStop
                + ", guardelfExpForceStop=" + guardelfExpForceStop);
        dumpBootActions(writer);
        dump(writer);
    }

    public void setPsiReportCount(int count) {
        this.psiReportCount = count;
    }

    /**
     * Replaces a negative recentKeepNum or highPriorityCount with the device default keep count,
     * which depends on the low-memory flag; both fields get the same value. For example, a default
     * of 6 turns -1 into 6 and leaves 3 alone. A rule shared by several one_key# keys is updated
     * once, and every key sees the change.
     */
    public void applyPolicyDefaults(Context context) {
        synchronized (policies) {
            if (policies.isEmpty()) {
                return;
            }

            int defaultKeep = AppFeatureUtils.getDefaultRecentKeepNum(context, AthenaContext.peekInstance().isLowMemory());
            for (String key : policies.keySet()) {
                CareRule rule = policies.get(key);
                if (rule.recentKeepNum < 0) {
                    rule.recentKeepNum = defaultKeep;
                    policies.put(key, rule);
                }
                if (rule.highPriorityCount < 0) {
                    rule.highPriorityCount = defaultKeep;
                    policies.put(key, rule);
                }
            }
        }
    }

    public void dumpClearPolicies(FileDescriptor file, PrintWriter writer, String tag, String[] keys, int flag) {
        writer.println("print clear config info");
        synchronized (policies) {
            for (Map.Entry<String, CareRule> entry : policies.entrySet()) {
                writer.println(entry.getKey() + ":" + entry.getValue());
            }
        }
    }

    public void setSwlUpdateInterval(long swlUpdateInterval) {
        this.swlUpdateInterval = swlUpdateInterval;
    }

    public long getSwlUpdateInterval() {
        return swlUpdateInterval;
    }

    /**
     * Reads three traffic-monitor preferences, with 10, 5 and 5 passed as defaults, and stores
     * them as one nested bundle under athena_traffic_monitor_config.
     */
    public void updateMonitorParamToAms() {
        Logger.info("ConfigureHelper", "updateMonitorParamToAms.");
        Bundle bundle = new Bundle();
        int minTrafficThresholdInDownloading = getPrefInt("min_traffic_threshold_in_downloading", 10);
        long minValidTrafficInvSecond = getPrefLong("min_valid_traffic_inv_second", 5L);
        long trafficMonitorPeriodSecond = getPrefLong("traffic_monitor_period_second", 5L);
        bundle.putInt("min_traffic_threshold_in_downloading", minTrafficThresholdInDownloading);
        bundle.putLong("min_valid_traffic_inv_second", minValidTrafficInvSecond);
        bundle.putLong("traffic_monitor_period_second", trafficMonitorPeriodSecond);
        ConfigInfoStore.putNestedConfigBundle(bundle, "athena_traffic_monitor_config", "athena_traffic_monitor_config");
    }

    /**
     * The instance is built on the first call to getInstance, under JVM class initialization.
     */
    private static class SingletonHolder {
        private static final ClearConfigHelper INSTANCE = new ClearConfigHelper();
    }

    /**
     * Sets the scalar defaults: stale tasks after 300000 ms (5 minutes), a boot delay of 15000 ms,
     * a low-memory interval of 60000 ms, keep limits of 20, a fast-clear delta of 4 with 6 kept,
     * and a ratio of 1:9.
     */
    private ClearConfigHelper() {
        int[] lowRams = LevelThresholds.lowThresholds;
        int[] highRams = LevelThresholds.highThresholds;
        this.minVisibleTasks = 1;
        this.maxVisibleTasks = 1;
        this.staleTaskIntervalMs = 5 * 60 * 1000L;
        this.recentKeepLimit = 20;
        this.sceneKeepLimit = 20;
        this.psiReportCount = 5;
        this.bootDelayMs = 15 * 1000L;
        this.lowMemoryIntervalMs = 60 * 1000L;
        this.bootRetryCount = 2;
        this.appActiveLimit = 5;
        this.fastClearDelta = 4;
        this.fastClearRecentKeep = 6;
        this.compressRatio = "1:9";
        // Must run before the lookups below, which read the filled tables.
        initDefaultThresholds();

        // Each threshold is resolved once here for the current RAM size. It is resolved again
        // only when the matching put*Threshold is called.
        this.clearThresholdRam = CommonUtils.floorIntValue(MemoryUtil.getRamSizeGb(), clearThresholdLevels);
        this.killThresholdRam = CommonUtils.floorIntValue(MemoryUtil.getRamSizeGb(), killThresholdLevels);
        this.sappThresholdRam = CommonUtils.floorIntValue(MemoryUtil.getRamSizeGb(), sappThresholdLevels);
    }

    /**
     * Fast-clear entry for an app or activity. equals and hashCode use all four fields, while
     * toString leaves out code.
     */
    public static class FastClearConfig {
        public String name = null;
        public int code = -1;
        public int delta = 0;
        public int recentKeep = -1;

        @Override
        public boolean equals(Object o) {
            FastClearConfig obj;
            if (o != null && FastClearConfig.class == o.getClass()) {
                if (o == this) {
                    return true;
                }
                obj = (FastClearConfig) o;
                return this.name.equals(obj.name)
                        && this.delta == obj.delta
                        && this.recentKeep == obj.recentKeep
                        && this.code == obj.code;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.name, this.code, this.delta, this.recentKeep);
        }

        @Override
        public String toString() {
            return "FastClearConfig{" +
                    "name=" + name +
                    ", delta=" + delta +
                    ", recentKeep=" + recentKeep +
                    '}';
        }

    }

    /**
     * Fast-clear entry for a scene; its code is the key in sceneClearConfigs.
     */
    public static class SceneClearConfig {
        public String name = null;
        public int code = -1;
        public int delta = 0;
        public int recentKeep = -1;

        @Override
        public boolean equals(Object o) {
            SceneClearConfig obj;
            if (o != null && SceneClearConfig.class == o.getClass()) {
                if (o == this) {
                    return true;
                }
                obj = (SceneClearConfig) o;
                return name.equals(obj.name) && code == obj.code && delta == obj.delta && recentKeep == obj.recentKeep;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.name, this.code, this.delta, this.recentKeep);
        }

        @Override
        public String toString() {
            return "FastClearConfig{" +
                    "name=" + name +
                    ", code=" + code +
                    ", delta=" + delta +
                    ", recentKeep=" + recentKeep +
                    '}';
        }
    }

    public interface ConfigListener {
        void accept(String key);
    }

}
