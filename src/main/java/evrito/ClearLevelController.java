/*
 * Chooses memory-clearing thresholds for the device's RAM size and answers lookups against them.
 * At construction it reads the RAM size in GB once. There and on each refreshAll it fetches four
 * config maps keyed by RAM size, with the static tables below handed in alongside the config keys.
 * It picks the row for totalMemoryGb and parses it into a compress threshold plus three TreeMaps
 * of FastClearParam keyed by triggerMem. Callers then ask findStartRule or findPsiRule with the
 * current available memory, or call shouldCompressMemory. The rule maps are swapped as whole
 * objects under one lock, so a lookup sees either the old table or the new one.
 */
package evrito;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.android.internal.util.ArrayUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.clear.ClearConfigHelper;
import app.util.CommonUtils;
import app.util2.Logger;
import memory.MemoryUtil;
import checker.FastClearParam;

public class ClearLevelController {
    /**
     * RAM size in GB; every update method picks its table row with it, so it must be set before
     * refreshAll runs, and refreshAll reuses it rather than re-reading it.
     */
    private int totalMemoryGb;
    /**
     * Read by shouldCompressMemory without the lock; volatile makes the value written by a refresh
     * visible to those readers.
     */
    private volatile long compressThresholdMb;
    /**
     * The three rule tables are only replaced, never edited, and both the assignments and the
     * reads happen under lock.
     */
    private TreeMap<Long, FastClearParam> levelRules = new TreeMap<>();
    private TreeMap<Long, FastClearParam> bigAppStartRules = new TreeMap<>();
    private TreeMap<Long, FastClearParam> bigAppPsiRules = new TreeMap<>();
    /**
     * Guards the three rule maps; Java monitors are reentrant, so findPsiRule and findRule can
     * both take it on one thread.
     */
    private final Object lock = new Object();

    /**
     * Static tables keyed by RAM size in GB as strings; each value is a '|'-separated list of
     * rules of the form from-end-adj as parseRuleList reads them, e.g. "400-500-79" yields from
     * 400, end 500, adjValue 79.
     */
    private static final Map<String, String> defaultLevelRules = new ArrayMap<>();
    private static final Map<String, String> defaultBigAppStartRules;
    private static final Map<String, String> defaultBigAppPsiRules;
    /**
     * Compress thresholds in MB by RAM size, handed to ClearConfigHelper with the
     * memory_on_compress_threshold key.
     */
    private static final Map<String, Long> defaultCompressThresholds;

    static {
        defaultLevelRules.put("2", "400-500-79|500-600-59|600-800-39");
        defaultLevelRules.put("3", "400-500-79|600-700-59|800-900-39|1000-1200-19");
        defaultLevelRules.put("4", "400-500-79|700-900-59|1100-1300-39|1400-1600-19");
        defaultLevelRules.put("6", "600-800-79|1000-1200-59|1300-1500-39|1600-1800-19");
        defaultLevelRules.put("8", "600-900-79|1000-1300-59|1500-1800-39|2000-2200-19");
        defaultLevelRules.put("12", "1000-1400-79|1400-1800-59|2200-2600-39|2800-3200-19");

        defaultBigAppStartRules = new ArrayMap<>();
        defaultBigAppStartRules.put("2", "600-800-69");
        defaultBigAppStartRules.put("3", "1000-1200-69");
        defaultBigAppStartRules.put("4", "1300-1600-69");
        defaultBigAppStartRules.put("6", "1700-1800-69");
        defaultBigAppStartRules.put("8", "1900-2000-69");
        defaultBigAppStartRules.put("12", "2800-3000-69");

        defaultBigAppPsiRules = new ArrayMap<>();
        defaultBigAppPsiRules.put("2", "600-800-69");
        defaultBigAppPsiRules.put("3", "800-1000-69");
        defaultBigAppPsiRules.put("4", "1000-1200-69");
        defaultBigAppPsiRules.put("6", "1400-1500-69");
        defaultBigAppPsiRules.put("8", "1500-1600-69");
        defaultBigAppPsiRules.put("12", "2000-2200-69");

        defaultCompressThresholds = new ArrayMap<>();
        defaultCompressThresholds.put("2", 1000L);
        defaultCompressThresholds.put("3", 1300L);
        defaultCompressThresholds.put("4", 1500L);
        defaultCompressThresholds.put("6", 2000L);
        defaultCompressThresholds.put("8", 2500L);
        defaultCompressThresholds.put("12", 3000L);
    }

    /**
     * The context argument is not read; construction reads the RAM size and fills every table at
     * once.
     */
    public ClearLevelController(Context context) {
        initTotalMemory();
    }

    /**
     * Returns the rule with the smallest key at or above availMemoryMb (ceilingEntry). With keys
     * 500, 700 and 900, 650 gives the rule at 700, 900 gives the rule at 900, and 950 gives null;
     * negative input or an empty table also gives null.
     */
    private FastClearParam findRule(long availMemoryMb, TreeMap<Long, FastClearParam> rules) {
        if (availMemoryMb < 0) return null;
        synchronized (lock) {
            if (rules.isEmpty()) return null;
            Map.Entry<Long, FastClearParam> entry = rules.ceilingEntry(availMemoryMb);
            if (entry != null) return entry.getValue();
        }
        return null;
    }

    private void initTotalMemory() {
        totalMemoryGb = MemoryUtil.getRamSizeGb();
        refreshAll();
    }

    /**
     * The config map's string keys are turned into ints, then CommonUtils.floorLongValue picks the
     * value for totalMemoryGb, in MB. The logged cost is in microseconds (nanoseconds divided by
     * 1000).
     */
    private void updateCompressThreshold() {
        long startTime = System.nanoTime();
        Map<String, Long> map = ClearConfigHelper.getInstance()
                .getLongMapInto("memory_on_compress_threshold", defaultCompressThresholds);
        Map<Integer, Long> keyMap = CommonUtils.toIntKeyMap(map);
        compressThresholdMb = CommonUtils.floorLongValue(totalMemoryGb, keyMap);
        long cost = System.nanoTime() - startTime;
        Logger.debugAssert("EvriToAction", "spend mm time:" + cost / 1000 + " to update compress memory with " + compressThresholdMb + "MB");
    }

    private void updateLevelRules() {
        long startTime = System.nanoTime();
        // The custom_memory_level_threshold map takes precedence; only when it is null or empty is
        // memory_level_threshold with the default table used.
        Map<String, String> map = ClearConfigHelper.getInstance().getStringMap("custom_memory_level_threshold");
        if(ArrayUtils.isEmpty(map)){
            map = ClearConfigHelper.getInstance()
                    .getStringMapInto("memory_level_threshold", defaultLevelRules);
        }
        synchronized (lock) {
            // Parsing happens inside the lock, so lookups wait until the new table is in place.
            Map<Integer, String> keyMap = CommonUtils.toIntKeyMap(map);
            String rules = CommonUtils.floorValue(totalMemoryGb, keyMap);
            TreeMap<Long, FastClearParam> params = parseRules(rules);
            // An unparseable rule string leaves an empty map.
            levelRules = params;
        }
        long cost = System.nanoTime() - startTime;
        Logger.debugAssert("EvriToAction", "spend mm time:" + cost / 1000 + " to update level param");
    }

    /**
     * True only when available memory is strictly below the threshold; an equal value does not
     * trigger compression.
     */
    public boolean shouldCompressMemory() {
        long availMemoryMb = MemoryUtil.getAvailableMemoryMb();
        Logger.debugAssert("EvriToAction", "compressMemory " +
                getCompressThresholdMb() + "MB, availMemory " + availMemoryMb + "MB");
        return availMemoryMb < getCompressThresholdMb();
    }

    /**
     * Prints only levelRules, in ascending key order since it is a TreeMap; the big-app tables are
     * not dumped and args is not read.
     */
    public void dump(PrintWriter pw, String[] args) {
        pw.println("clear level(" + totalMemoryGb + "G):");
        synchronized (lock) {
            for (Map.Entry<Long, FastClearParam> entry : levelRules.entrySet()) {
                pw.println(entry.getValue().toString());
            }
        }
    }

    public FastClearParam findPsiRule(long availMemoryMb) {
        synchronized (lock) {
            return findRule(availMemoryMb, bigAppPsiRules);
        }
    }

    public FastClearParam findStartRule(long availMemoryMb) {
        synchronized (lock) {
            return findRule(availMemoryMb, bigAppStartRules);
        }
    }

    public long getCompressThresholdMb() {
        return compressThresholdMb;
    }

    /**
     * A null or empty string gives an empty map, because parseRuleList returns an empty list for
     * it.
     */
    protected TreeMap<Long, FastClearParam> parseRules(String rules) {
        TreeMap<Long, FastClearParam> newRules = new TreeMap<>();
        List<FastClearParam> values = parseRuleList(rules);
        for (FastClearParam param : values) {
            // Entries with the same triggerMem collapse, and the later entry in the string wins.
            newRules.put(param.triggerMem, param);
        }
        return newRules;
    }

    protected List<FastClearParam> parseRuleList(String rules) {
        List<FastClearParam> params = new ArrayList<>();
        if (TextUtils.isEmpty(rules)) return params;
        // The sort-rule map and the two preference ints are read once per call, before any rule is
        // parsed.
        Map<String, Integer> map = ClearConfigHelper.getInstance()
                .getIntMapInto("memory_guard_proc_sort_rule", EvriToAction.defaultSortRule);
        Map<Integer, Integer> intKeyMap = CommonUtils.toIntKeyMap(map);

        int defaultMinAdj = ClearConfigHelper.getInstance()
                .getPrefInt("memory_guard_skip_system_app_min_adj", 500);
        int defaultAdjMin = ClearConfigHelper.getInstance()
                .getPrefInt("memory_guard_adj_threshold", 99);

        // split takes a regex, so the pipe is escaped.
        for (String rule : rules.split("\\|")) {
            String[] vals = rule.split("-");
            // Rules without exactly three parts are skipped without a log. A negative field as in
            // "400--5-79" splits into four parts and is dropped; "400-500-" is dropped too,
            // because split discards the trailing empty part.
            if (vals.length != 3) continue;
            try {
                int adjValue = Integer.parseInt(vals[2]);
                // adjMin comes from the sort-rule map via CommonUtils.ceilingValue on adjValue;
                // when that yields null, the memory_guard_skip_system_app_min_adj preference
                // (default argument 500) is used.
                Integer adjMin = CommonUtils.ceilingValue(adjValue, intKeyMap);
                if (adjMin == null) {
                    adjMin = defaultMinAdj;
                }
                long from = Integer.parseInt(vals[0]);
                long end = Integer.parseInt(vals[1]);
                // Each rule records the available memory at the moment it is built, so rules from
                // one string may carry slightly different values.
                long initAvailMem = MemoryUtil.getAvailableMemoryMb();
                params.add(new FastClearParam(from, end, adjValue, adjMin, defaultAdjMin, initAvailMem));
            } catch (NumberFormatException e) {
                Logger.errorThrowable("EvriToAction", rule + " is invalid", e);
            }
        }
        return params;
    }

    /**
     * Each step reads its own config independently; a failure in one step stops the steps after
     * it.
     */
    public void refreshAll() {
        updateCompressThreshold();
        updateLevelRules();
        updateBigAppStartRules();
        updateBigAppPsiRules();
    }

    /**
     * Same steps as updateLevelRules, but with no custom override key.
     */
    private void updateBigAppStartRules() {
        long startTime = System.nanoTime();
        Map<String, String> map = ClearConfigHelper.getInstance()
                .getStringMapInto("big_app_start_memory_level_threshold",
                        defaultBigAppStartRules);
        synchronized (lock) {
            Map<Integer, String> keyMap = CommonUtils.toIntKeyMap(map);
            String rules = CommonUtils.floorValue(totalMemoryGb, keyMap);
            TreeMap<Long, FastClearParam> params = parseRules(rules);
            bigAppStartRules = params;
        }
        long cost = System.nanoTime() - startTime;
        Logger.debugAssert("EvriToAction", "spend mm time:"
                + cost / 1000 + " to update big app start level param");
    }

    /**
     * Same steps as updateBigAppStartRules, for the PSI table.
     */
    private void updateBigAppPsiRules() {
        long startTime = System.nanoTime();
        Map<String, String> map = ClearConfigHelper.getInstance()
                .getStringMapInto("big_app_psi_memory_level_threshold", defaultBigAppPsiRules);
        synchronized (lock) {
            Map<Integer, String> keyMap = CommonUtils.toIntKeyMap(map);
            String rules = CommonUtils.floorValue(totalMemoryGb, keyMap);
            TreeMap<Long, FastClearParam> params = parseRules(rules);
            bigAppPsiRules = params;
        }
        long cost = System.nanoTime() - startTime;
        Logger.debugAssert("EvriToAction", "spend mm time:" + cost / 1000 + " to update big app psi level param");
    }
}
