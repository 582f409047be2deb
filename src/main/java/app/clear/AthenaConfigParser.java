/*
 * Loads the athena clear XML config into the ClearConfigHelper singleton. Each tag name that
 * reaches onTagParsed is matched by findHandler against the table built in registerHandlers, first
 * by exact key and then by key prefix. The chosen handler reads either the element's k/v
 * attributes or its text and writes the parsed value into the helper. The run of elements from a
 * clear_config start tag to its end tag builds one CareRule in mBuilder, which onEndTag adds as a
 * policy. onParseStart wipes the helper and the builder before a pass, and onParseSucceeded
 * publishes the result after it.
 */
package app.clear;

import android.util.ArrayMap;

import app.athena.action.AthenaKillNotifier;
import app.config.FeatureConfigParser;
import app.config.MapConfigParser;
import app.config.TypedConfigParser;
import app.config.XmlListConfigParser;
import app.config.keys.ConfigKeyLists;
import app.policy.CareRule;
import app.util.CollectionUtils;
import app.util2.Logger;
import app.config.parser.BaseConfigParser;
import app.config.parser.TagHandler;
import scene.AppEventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Predicate;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AthenaConfigParser extends BaseConfigParser {

    /**
     * Delegates for the generic config, config_list, config_map and feature_switch elements. Each
     * one fills a container that its handler takes from ClearConfigHelper.
     */
    private final XmlListConfigParser configListParser;
    private final MapConfigParser configMapParser;
    private final TypedConfigParser itemParser;
    private final FeatureConfigParser featureParser; // 特性开关

    /**
     * Maps a tag name to its handler and is filled once by registerHandlers in the constructor.
     * Keys such as bmos_ and cc_ reach elements like cc_name only through the prefix fallback in
     * findHandler.
     */
    private Map<String, TagHandler> handlers;

    /**
     * Set to SAC_Parser here, then overwritten by the constructor argument, which is also handed
     * to the base class and to the four sub-parsers.
     */
    public String tag = "SAC_Parser";
    /**
     * Rule under construction. A clear_config start tag creates it, cc_ and caller_name elements
     * fill it, and the clear_config end tag builds it and resets it to null. While it is null,
     * those elements are read but their values are dropped.
     */
    private CareRule.Builder mBuilder = null;

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public String getFileName() {
        return "sys_athena_config_list";
    }

    private void parseSappShouldBeKill(XmlPullParser parser) {
        // The k attribute stays a string key and only v is parsed. For example, k="x" v="3" stores
        // 3 under "x". A missing attribute skips the element silently, while a non-integer v
        // throws NumberFormatException out of the handler.
        String k = parser.getAttributeValue(null, "k");
        String v = parser.getAttributeValue(null, "v");

        if (k == null || v == null) {
            return;
        }

        ClearConfigHelper.getInstance().putConfigValue(k, Integer.parseInt(v));
    }

    private void parseAthenaLmkTriggerInv(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Like every text-based handler here, this reads the element text with nextText, which
        // leaves the parser on the element's end tag.
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        // The config gives seconds and the helper takes milliseconds, so "5" becomes 5000. The
        // 1000L operand makes the product a long, so a large second count does not overflow int.
        ClearConfigHelper.getInstance().setLowMemoryIntervalMs(i * 1000L);
    }

    /**
     * Tries an exact lookup first and, only on a miss, scans for a registered key that prefixes
     * the name. For example, "config_list" hits its own key, and "cc_name" misses and then matches
     * "cc_", which gives parseCcEntry. ArrayMap iterates by key hash rather than by registration
     * order. If two keys both prefix one name, the winner therefore depends on that order. The
     * method returns null when nothing matches.
     */
    private TagHandler findHandler(String name) {
        TagHandler handler = handlers.get(name);
        if (handler == null) {
            // fall back to the first registered key that is a prefix of the tag name
            Predicate<Map.Entry<String, TagHandler>> filterPredicate = entry -> AthenaConfigParser.matchesPrefix(name, entry);
            handler = handlers.entrySet().stream()
                    .filter(filterPredicate)
                    .findFirst()
                    .map(Map.Entry::getValue)
                    .orElse(null);
        } else {
            Logger.debugIfDebugEnabled(tag, name + " function is null");
        }
        return handler;
    }

    /**
     * Registers one entry per element name, and a repeated key would replace the earlier handler.
     * This must complete before any tag is dispatched, which is why the constructor calls it.
     */
    private void registerHandlers() {
        handlers = new ArrayMap<>();

        handlers.put("auto_cleanup_mem_threshold", this::parseAutoCleanupMemThreshold);
        handlers.put("athena_lmk_mem_threshold", this::parseAthenaLmkMemThreshold);
        handlers.put("athena_lmk_trigger_inv_second", this::parseAthenaLmkTriggerInv);
        handlers.put("sapp_killer_mem_threshold", this::parseSappKillerMemThreshold);
        handlers.put("athena_lmk_adj_threshold", this::parseAthenaLmkAdjThreshold);
        handlers.put("qp_frequent_trigger_hours", this::parseQpFrequentTriggerHours);
        handlers.put("qp_once_task_wait_ms", this::parseQpOnceTaskWaitMs);
        handlers.put("sapp_should_be_kill", this::parseSappShouldBeKill);
        handlers.put("deep_clear_enabled", this::parseDeepClearEnabled);
        handlers.put("deep_clear_wait_ms", this::parseDeepClearWaitMs);
        handlers.put("deep_clear_inv_hour", this::parseDeepClearInvHour);
        handlers.put("athena_app_change_max_record", this::parseAppChangeMaxRecord);
        handlers.put("athena_app_change_save_days", this::parseAppChangeSaveDays);


        handlers.put("smart_clear_enabled", this::parseSmartClearEnabled);
        handlers.put("smart_clear_keep_recent", this::parseSmartClearKeepRecent);
        handlers.put("compact_memory_enabled", this::parseCompactMemoryEnabled);
        handlers.put("scroff_compact_memory_inv", this::parseScroffCompressMemoryInv);
        // SWL配置
        handlers.put("smart_white_list_toggle", this::parseWhiteListToggle);
        handlers.put("smart_white_update_algorithm", this::parseWhiteUpdateAlgorithm);
        handlers.put("smart_white_update_interval", this::parseWhiteUpdateInterval);
        handlers.put("smart_white_statistic_interval", this::parseStatisticInterval);
        handlers.put("smart_white_statistic_weight", this::parseStatisticWeights);
        handlers.put("smart_white_active_threshold", this::parseSmartWhiteActiveThreshold);
        handlers.put("smart_white_active_app_list_num", this::parseSmartWhiteActiveAppListNum);
        handlers.put("smart_white_currently_used_threshold", this::parseSmartWhiteCurrentlyUsedThreshold);

        //smart memory compress toggle
        handlers.put("smart_memory_compress_toggle", this::parseSmartMemoryCompressToggle);
        handlers.put("smart_memory_compress_monitor_interval", this::parseSmartMemoryCompressMonitorInterval);
        handlers.put("smart_memory_compress_boot", this::parseSmartMemoryCompressBoot);
        handlers.put("smart_memory_compress_screenoff", this::parseSmartMemoryCompressScreenoff);
        handlers.put("smart_memory_compress_ai", this::parseSmartMemoryCompressAi);
        handlers.put("boot_compress_delay", this::parseBootCompressDelay);
        handlers.put("screenoff_compress_delay", this::parseScreenoffCompressDelay);
        handlers.put("boot_compress_mem_size", this::parseBootCompressMemSize);
        handlers.put("screenoff_compress_mem_size", this::parseScreenoffCompressMemSize);
        handlers.put("screenoff_compress_min_interval", this::parseScreenoffCompressMinInterval);
        handlers.put("screenon_compress_max_interval", this::parseScreenonCompressMaxInterval);
        handlers.put("screenon_compress_large_swap_space_switch", this::parseScreenonCompressLargeSwapSwitch);
        handlers.put("screenon_threshold_size_when_no_enough_swap", this::parseScreenonThresholdSizeNoSwap);
        handlers.put("switch_slide_stop", this::parseSwitchSlideStop);
        handlers.put("switch_donovan_exp_force_stop", this::parseSwitchDonovanExpForceStop);
        handlers.put("switch_guardelf_exp_force_stop", this::parseSwitchGuardelfExpForceStop);
        //onekey clear interval
        handlers.put("onekey_clear_interval", this::parseOnekeyClearInterval);
        handlers.put("athena_lmk_skip_max_count", this::parseLmkSkipMaxCount);
        handlers.put("athena_lmk_trigger_min_inv_second", this::parseLmkTriggerMinInterval);
        handlers.put("min_process_activity_suffix_range", this::parseMinProcessActivitySuffixRange);
        // Prefix key: any tag that begins with bmos_ and has no exact key of its own is handled by
        // parseBmosAction.
        handlers.put("bmos_", this::parseBmosAction);

        handlers.put("fast_clear_scene_config", this::parseFastClearScene);
        handlers.put("fast_clear_app", this::parseFastClearApp);
        handlers.put("fast_clear_activity", this::parseFastClearActivity);
        // Opens a CareRule. The matching end tag is handled in onEndTag, not by a handler here.
        handlers.put("clear_config", this::startClearConfig);
        // Prefix key that catches every cc_ element, cc_allow_caller included, since none of them
        // has an exact entry.
        handlers.put("cc_", this::parseCcEntry);
        handlers.put("caller_name", this::parseCallerName);

        // "config" is also a prefix of config_list and config_map. Those names still reach their
        // own handlers because the exact lookup runs first.
        handlers.put("config", this::parseConfig);
        handlers.put("config_list", this::parseConfigList);
        handlers.put("config_map", this::parseConfigMap);
        handlers.put("feature_switch", this::parseFeatureSwitch);

        handlers.put("psi_threshold", this::parsePsiThreshold);
    }

    private static boolean matchesPrefix(String name, Map.Entry<String, TagHandler> entry) {
        // A plain startsWith test, so the registered key must be the leading part of the tag name.
        // For example, "bmos_x" matches "bmos_", but "x_bmos_" does not.
        return name.startsWith(entry.getKey());
    }
    // region Handler implementation

    private void parseAutoCleanupMemThreshold(XmlPullParser parser) {
        // Both attributes must be integers. For example, k="4" v="300" stores threshold 300 under
        // key 4. The two handlers below follow the same pattern for the kill and sapp threshold
        // tables.
        String keyState = parser.getAttributeValue(null, "k");
        String values = parser.getAttributeValue(null, "v");
        if (keyState == null || values == null) {
            return;
        }

        int k = Integer.parseInt(keyState);
        int v = Integer.parseInt(values);
        ClearConfigHelper.getInstance().putClearThreshold(k, v);
    }

    private void parseAthenaLmkMemThreshold(XmlPullParser parser) {
        String k = parser.getAttributeValue(null, "k");
        String v = parser.getAttributeValue(null, "v");
        if (k == null || v == null) {
            return;
        }

        int kk = Integer.parseInt(k);
        int vv = Integer.parseInt(v);
        ClearConfigHelper.getInstance().putKillThreshold(kk, vv);
    }

    private void parseSappKillerMemThreshold(XmlPullParser parser) {
        String k = parser.getAttributeValue(null, "k");
        String v = parser.getAttributeValue(null, "v");
        if (k == null || v == null) {
            return;
        }

        int kk = Integer.parseInt(k);
        int vv = Integer.parseInt(v);
        ClearConfigHelper.getInstance().putSappThreshold(kk, vv);
    }

    /**
     * The whole text must be an int. No range check is made here, so 0 or negative values are
     * passed on as given.
     */
    private void parseAthenaLmkAdjThreshold(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setKillMinTasks(i);
    }

    private void parseQpFrequentTriggerHours(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setMinRecentTasks(i);
    }

    private void parseQpOnceTaskWaitMs(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }

        int i = Integer.parseInt(v);

        ClearConfigHelper.getInstance().setMonitorPeriodMs(i);
    }

    private void parseDeepClearEnabled(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        // Only the integer 1 enables the switch, and "0" or "2" both give false. A text such as
        // "true" is not an integer and throws NumberFormatException.
        boolean b = Integer.parseInt(v) == 1;
        ClearConfigHelper.getInstance().setAutoClearEnabled(b);
    }

    private void parseDeepClearWaitMs(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        // The value is stored as given, with no unit conversion, even though the element name ends
        // in _ms.
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setBootRetryCount(i);
    }

    private void parseDeepClearInvHour(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setActiveTaskHours(i);
    }

    private void parseAppChangeMaxRecord(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setAppChangeMaxRecord(i);
    }

    private void parseAppChangeSaveDays(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setAppChangeSaveDays(i);
    }

    private void parseSmartClearEnabled(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        boolean b = Integer.parseInt(v) == 1;
        ClearConfigHelper.getInstance().setBgClearEnabled(b);
    }

    private void parseSmartClearKeepRecent(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setSmartClearKeepRecent(i);
    }

    private void parseCompactMemoryEnabled(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }

        int i = Integer.parseInt(v);
        // Same rule as deep_clear_enabled: 1 gives true and any other integer gives false.
        boolean fastClearEnabled;
        if (1 == i) {
            fastClearEnabled = true;
        } else {
            fastClearEnabled = false;
        }
        ClearConfigHelper.getInstance().setFastClearEnabled(fastClearEnabled);
    }

    private void parseScroffCompressMemoryInv(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        // Converts seconds to milliseconds as a long, so "60" becomes 60000.
        long millis = i * 1000L;
        ClearConfigHelper.getInstance().setScreenoffCompactInterval(millis);
    }

    private void parseWhiteListToggle(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setSwlToggle(i);
    }

    private void parseWhiteUpdateAlgorithm(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setSwlUpdateAlgorithm(i);
    }

    private void parseWhiteUpdateInterval(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        // Long.parseLong accepts values beyond int range, and the number is stored unchanged.
        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setSwlUpdateInterval(i);
    }

    private void parseStatisticInterval(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setSwlStatisticInterval(i);
    }

    private void parseStatisticWeights(XmlPullParser parser) throws IOException, XmlPullParserException {
        String s = parser.nextText();
        if (s == null) {
            return;
        }
        // Expects three integers separated by slashes. For example, "5/3/2" gives {5, 3, 2}.
        String[] split = s.split("/");
        // With fewer than three parts, the element is logged and skipped, leaving the helper
        // unchanged. With more than three, such as "5/3/2/9", only the first three are used.
        if (split.length < 3) {
            Logger.debugAssert(tag, "swl statistics invalid weights: " + s);
            return;
        }
        int[] weights = new int[3];
        for (int i = 0; i < 3; i++) {
            weights[i] = Integer.parseInt(split[i]);
        }
        ClearConfigHelper.getInstance().setSwlStatisticWeights(weights);
    }

    private void parseSmartWhiteActiveThreshold(XmlPullParser parser) throws IOException, XmlPullParserException {
        String s = parser.nextText();
        if (s == null) {
            return;
        }
        String[] split = s.split("/");
        // The same scheme as the statistic weights, but with four fields. For example,
        // "10/20/30/40" gives {10, 20, 30, 40}, and "10/20/30" is logged and dropped.
        if (split.length < 4) {
            Logger.debugAssert(tag, "swl active threshold invalid threshold: " + s);
            return;
        }
        int[] weights = new int[4];
        for (int i = 0; i < 4; i++) {
            weights[i] = Integer.parseInt(split[i]);
        }
        ClearConfigHelper.getInstance().setSwlActiveThreshold(weights);
    }

    private void parseSmartWhiteActiveAppListNum(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setSwlActiveAppListNum(i);
    }

    private void parseSmartWhiteCurrentlyUsedThreshold(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setSwlCurrentlyUsedThreshold(i);
    }

    private void parseSmartMemoryCompressToggle(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }

        // The integer is forwarded as is rather than reduced to a boolean, so values other than 0
        // and 1 reach the helper unchanged.
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setCompressToggle(i);
    }

    private void parseSmartMemoryCompressMonitorInterval(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }

        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setCompressMonitorInterval(i);
    }

    private void parseSmartMemoryCompressBoot(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        // The boot and screenoff integers go to the visible-task limits without any range check.
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setMinVisibleTasks(i);
    }

    private void parseSmartMemoryCompressScreenoff(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setMaxVisibleTasks(i);
    }

    private void parseSmartMemoryCompressAi(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setAiCompressToggle(i);
    }

    private void parseBootCompressDelay(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        // The delays and intervals in this group are stored exactly as written, unlike the
        // *_second elements, which are multiplied by 1000.
        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setBootDelayMs(i);
    }

    private void parseScreenoffCompressDelay(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setScreenoffCompressDelay(i);
    }

    private void parseBootCompressMemSize(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        // The mem-size integers are passed on unchanged as keep limits.
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setRecentKeepLimit(i);
    }

    private void parseScreenoffCompressMemSize(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setSceneKeepLimit(i);
    }

    private void parseScreenoffCompressMinInterval(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setScreenoffCompressMinInterval(i);
    }

    private void parseScreenonCompressMaxInterval(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setStaleTaskIntervalMs(i);
    }

    private void parseScreenonCompressLargeSwapSwitch(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case, so "1" gives false
        // here. This differs from the integer-coded switches such as deep_clear_enabled.
        boolean b = Boolean.parseBoolean(v);
        ClearConfigHelper.getInstance().setEvriToEnabled(b);
        Logger.debugAssert(tag, "screenon_compress_large_swap_space_switch : " + b);
    }

    private void parseScreenonThresholdSizeNoSwap(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setCacheSizeLimit(i);
    }

    private void parseSwitchSlideStop(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        // The switch_* elements use the same true/false text rule. Any text other than "true"
        // turns the switch off.
        boolean b = Boolean.parseBoolean(v);
        ClearConfigHelper.getInstance().setSlideStop(b);
    }

    private void parseSwitchDonovanExpForceStop(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        boolean b = Boolean.parseBoolean(v);
        ClearConfigHelper.getInstance().setDonovanExpForceStop(b);
    }

    private void parseSwitchGuardelfExpForceStop(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        boolean b = Boolean.parseBoolean(v);
        ClearConfigHelper.getInstance().setGuardelfExpForceStop(b);
    }

    private void parseOnekeyClearInterval(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        long i = Long.parseLong(v);
        ClearConfigHelper.getInstance().setOnekeyClearInterval(i);
    }

    private void parseLmkSkipMaxCount(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        // Plain integer, forwarded unchanged.
        int i = Integer.parseInt(v);
        ClearConfigHelper.getInstance().setPsiReportCount(i);
    }

    private void parseLmkTriggerMinInterval(XmlPullParser parser) throws IOException, XmlPullParserException {
        String v = parser.nextText();
        if (v == null) {
            return;
        }
        int i = Integer.parseInt(v);
        // Seconds to milliseconds, so "3" becomes 3000. The long multiply avoids int overflow.
        ClearConfigHelper.getInstance().setLmkTriggerMinInterval(i*1000L);
    }

    private void parseMinProcessActivitySuffixRange(XmlPullParser parser) throws IOException, XmlPullParserException {
        String s = parser.nextText();
        if (s == null) {
            return;
        }
        // The raw text is passed on without parsing, so this handler cannot throw
        // NumberFormatException.
        ClearConfigHelper.getInstance().setCompressRatio(s);
    }

    private void parseBmosAction(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The attributes are read on the start tag, before nextText moves the parser to the end
        // tag. The element must carry exactly two attributes; any other count drops the entry.
        int count = parser.getAttributeCount();
        String k = parser.getAttributeValue(null, "action_code");
        String s = parser.getAttributeValue(null, "switch");
        String vv = parser.nextText();
        if (vv == null || count != 2) {
            return;
        }

        if (k == null || s == null) {
            return;
        }

        // Strips a leading 0x or 0X and parses the rest as hex, so "0x1F" and "1F" both give 31.
        // Values above 7FFFFFFF do not fit Integer.parseInt and throw NumberFormatException.
        int action = Integer.parseInt(k.replaceFirst("0x", "").replaceFirst("0X", ""), 16);
        int i = Integer.parseInt(s);

        // "0" disables the action and any other integer enables it, so "2" also gives true.
        boolean enable = i != 0;
        ClearConfigHelper.getInstance().setBootActionSwitch(action, enable);
    }

    private void parseFastClearActivity(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Only an element with exactly three attributes is used. Any other count is skipped, but
        // the parser still advances to the end of the element below.
        if (parser.getAttributeCount() == 3) {
            String name = parser.getAttributeValue(null, "name");
            String delta = parser.getAttributeValue(null, "delta");
            String recentKeep = parser.getAttributeValue(null, "recent_keep");
            if (name != null && delta != null && recentKeep != null) {
                try {
                    // Number errors are caught and logged here, so one bad entry is dropped
                    // without aborting the rest of the parse.
                    ClearConfigHelper.getInstance().putActClearConfig(name, Integer.parseInt(delta), Integer.parseInt(recentKeep));
                } catch (Exception e) {
                    Logger.errorThrowable("SAC_Parser", "parser fast clear act config error: ", e);
                }
            }
        }
        // skip to the end of this element
        int next;
        do {
            // Advances until the first END_TAG or END_DOCUMENT. For a self-closing element, the
            // first next() already returns its END_TAG, leaving the parser where the text handlers
            // leave it.
            next = parser.next();
        } while (next != XmlPullParser.END_TAG && next != XmlPullParser.END_DOCUMENT);
    }

    private void parseFastClearApp(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getAttributeCount() == 3) {
            String name = parser.getAttributeValue(null, "name");
            String delta = parser.getAttributeValue(null, "delta");
            String recentKeep = parser.getAttributeValue(null, "recent_keep");
            if (name != null && delta != null && recentKeep != null) {
                try {
                    ClearConfigHelper.getInstance().putAppClearConfig(name, Integer.parseInt(delta), Integer.parseInt(recentKeep));
                } catch (Exception e) {
                    Logger.errorThrowable("SAC_Parser", "parser fast clear config error: ", e);
                }
            }
        }
        // skip to the end of this element
        int next;
        do {
            next = parser.next();
        } while (next != XmlPullParser.END_TAG && next != XmlPullParser.END_DOCUMENT);
    }

    private void parseFastClearScene(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Scene entries need four attributes, and code is parsed as an integer alongside delta and
        // recent_keep.
        if (parser.getAttributeCount() == 4) {
            String name = parser.getAttributeValue(null, "name");
            String code = parser.getAttributeValue(null, "code");
            String delta = parser.getAttributeValue(null, "delta");
            String recentKeep = parser.getAttributeValue(null, "recent_keep");
            if (name != null && code != null && delta != null && recentKeep != null) {
                try {
                    ClearConfigHelper.getInstance().putSceneClearConfig(name, Integer.parseInt(code), Integer.parseInt(delta),
                            Integer.parseInt(recentKeep));
                } catch (Exception e) {
                    Logger.errorThrowable("SAC_Parser", "parser scene config error: ", e);
                }
            }
        }
        // skip to the end of this element
        int next;
        do {
            next = parser.next();
        } while (next != XmlPullParser.END_TAG && next != XmlPullParser.END_DOCUMENT);
    }

    private void parsePsiThreshold(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The whole element is handed to a static parser, and no field of this class is read or
        // changed.
        PsiThresholdParser.parsePsiThreshold(parser);
    }
    // endregion

    /**
     * 对应的cc_开头节点解析
     */
    private void parseCcEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name = parser.getName();
        // No text is read for this element, so the parser stays on its start tag. The whitelist is
        // replaced by a new empty list, and caller_name elements read later append to it.
        if ("cc_allow_caller".equals(name)) {
            if (mBuilder != null) {
                mBuilder.setWhitelist(new ArrayList<>());
            }
        } else {
            // All other cc_ names consume their text, even when applyCcField does not recognise
            // the name and ignores it.
            String v = parser.nextText();
            applyCcField(name, v, mBuilder);
        }
    }

    private void parseCallerName(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (mBuilder != null) {
            // The text is read only while a rule is open. Outside clear_config, the element is
            // left unread.
            mBuilder.addWhitelistEntry(parser.nextText());
        }
    }

    /**
     * Applies one cc_ field to the rule by exact name. Filter type, recent-used count and
     * high-priority count are parsed as integers, while every other field uses the "true"-only
     * boolean rule. A null builder or null text changes nothing.
     */
    private void applyCcField(String k, String v, CareRule.Builder builder) {
        if (builder == null || v == null) {
            return;
        }

        if ("cc_name".equals(k)) {
            builder.setPackageName(v);
        } else if ("cc_skip_athena_white".equals(k)) {
            builder.setFilterType(Integer.parseInt(v));
        } else if ("cc_skip_recent_used_num".equals(k)) {
            builder.setRecentKeepNum(Integer.parseInt(v));
        } else if ("cc_skip_recent_lock".equals(k)) {
            builder.setRecentLock(Boolean.parseBoolean(v));
        } else if ("cc_skip_audio".equals(k)) {
            builder.setAudio(Boolean.parseBoolean(v));
        } else if ("cc_skip_navigating".equals(k)) {
            builder.setNavigating(Boolean.parseBoolean(v));
        } else if ("cc_skip_downloading".equals(k)) {
            builder.setDownloading(Boolean.parseBoolean(v));
        } else if ("cc_skip_perceptible".equals(k)) {
            builder.setPerceptible(Boolean.parseBoolean(v));
        } else if ("cc_skip_inputmethod".equals(k)) {
            builder.setInputMethod(Boolean.parseBoolean(v));
        } else if ("cc_skip_foreground".equals(k)) {
            builder.setForeground(Boolean.parseBoolean(v));
        } else if ("cc_skip_live_wallpaper".equals(k)) {
            builder.setLivePaper(Boolean.parseBoolean(v));
        } else if ("cc_skip_bluetooth".equals(k)) {
            builder.setBluetooth(Boolean.parseBoolean(v));
        } else if ("cc_skip_widget".equals(k)) {
            builder.setWidget(Boolean.parseBoolean(v));
        } else if ("cc_skip_home".equals(k)) {
            builder.setHome(Boolean.parseBoolean(v));
        } else if ("cc_skip_keyguard".equals(k)) {
            builder.setKeyguard(Boolean.parseBoolean(v));
        } else if ("cc_skip_vpn".equals(k)) {
            builder.setVpn(Boolean.parseBoolean(v));
        } else if ("cc_skip_pip".equals(k)) {
            builder.setPip(Boolean.parseBoolean(v));
        } else if ("cc_skip_persistent".equals(k)) {
            // cc_skip_persistent and cc_skip_persistent_new both write the persist flag, so
            // whichever appears later in the rule wins.
            builder.setPersist(Boolean.parseBoolean(v));
        } else if ("cc_skip_persistent_new".equals(k)) {
            builder.setPersist(Boolean.parseBoolean(v));
        } else if ("cc_skip_background_protect".equals(k)) {
            builder.setBackgroundProtect(Boolean.parseBoolean(v));
        } else if ("cc_skip_foreground_service".equals(k)) {
            builder.setForegroundService(Boolean.parseBoolean(v));
        } else if ("cc_skip_protected_game".equals(k)) {
            builder.setProtectedGame(Boolean.parseBoolean(v));
        } else if ("cc_do_remove_task".equals(k)) {
            builder.setTask(Boolean.parseBoolean(v));
        } else if ("cc_do_clear_trash".equals(k)) {
            builder.setTrash(Boolean.parseBoolean(v));
        } else if ("cc_do_show_toast".equals(k)) {
            builder.setToast(Boolean.parseBoolean(v));
        } else if ("cc_skip_appmanager".equals(k)) {
            builder.setAppManager(Boolean.parseBoolean(v));
        } else if ("cc_skip_preload_protect".equals(k)) {
            builder.setPreloadProtect(Boolean.parseBoolean(v));
        } else if ("cc_skip_high_priority_count".equals(k)) {
            builder.setHighPriorityCount(Integer.parseInt(v));
        }
    }

    private void parseFeatureSwitch(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Each delegate gets the helper's matching container to fill: flags here, then lists, maps
        // and prefs below.
        featureParser.readFeature(ClearConfigHelper.getInstance().getFlags(), parser);
    }

    private void parseConfigList(XmlPullParser parser) throws IOException, XmlPullParserException {
        configListParser.parseListItem(ClearConfigHelper.getInstance().getLists(), parser);
    }

    private void parseConfigMap(XmlPullParser parser) throws IOException, XmlPullParserException {
        configMapParser.parseMapItem(ClearConfigHelper.getInstance().getMaps(), parser);
    }

    private void parseConfig(XmlPullParser parser) throws IOException, XmlPullParserException {
        itemParser.parseConfigItem(ClearConfigHelper.getInstance().getPrefs(), parser);
    }

    private void startClearConfig(XmlPullParser parser) {
        // A builder that is still open and not yet built is replaced and lost. For example, two
        // clear_config starts without an end tag between them leave only the second rule.
        mBuilder = new CareRule.Builder();
    }

    @Override
    protected boolean acceptDefaultTag(String name) {
        // A name in memoryThresholdKeys is always accepted. Otherwise the name is rejected only if
        // it is in reservedKeysA, and a name in neither list is accepted.
        if (CollectionUtils.contains(ConfigKeyLists.memoryThresholdKeys, name)) {
            return true;
        }
        return !CollectionUtils.contains(ConfigKeyLists.reservedKeysA, name);
    }

    @Override
    protected boolean acceptRemoteTag(String name) {
        // The mirror of acceptDefaultTag: a name in reservedKeysA is always accepted, and a name
        // found only in memoryThresholdKeys is rejected.
        if (CollectionUtils.contains(ConfigKeyLists.reservedKeysA, name)) {
            return true;
        }
        return !CollectionUtils.contains(ConfigKeyLists.memoryThresholdKeys, name);
    }

    @Override
    protected void onEndTag(XmlPullParser parser) {
        super.onEndTag(parser);
        // Only a clear_config end tag closes the rule. It is built and added if present, then the
        // builder is cleared either way, so stray cc_ elements after it are ignored.
        if ("clear_config".equals(parser.getName())) {
            if (mBuilder != null) {
                ClearConfigHelper.getInstance().addPolicy(mBuilder.build());
            }
            mBuilder = null;
        }
    }

    @Override
    protected void onParseSucceeded(boolean bReadDefaultConfig, boolean bRestart) {
        super.onParseSucceeded(bReadDefaultConfig, bRestart);
        // Only the system service's pass (compat mode) applies the policy defaults and broadcasts
        // event 114 along with the kill notifier update. The app's pass only refreshes the
        // recent-task config and sends event 301.
        if (bReadDefaultConfig) {
            // context is the application context that BaseConfigParser took at construction.
            ClearConfigHelper.getInstance().applyPolicyDefaults(context);
            ClearConfigHelper.getInstance().updateMonitorParamToAms();
            AppEventBus.getInstance().notifyScene(114, null);
            AthenaKillNotifier.getInstance().notifyClearParamChanged();
        } else {
            ClearConfigHelper.getInstance().refreshRecentTaskConfig();
            AppEventBus.getInstance().notifyScene(301, null);
        }
    }

    @Override
    protected void onParseStart(boolean bReadDefaultConfig) {
        super.onParseStart(bReadDefaultConfig);
        // Clears the helper before any tag is read, so values from an earlier pass never mix with
        // this one. Resetting the builder drops any rule an earlier pass left open.
        ClearConfigHelper.getInstance().clear();
        mBuilder = null;
    }

    @Override
    protected void onTagParsed(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        // A name with no exact or prefix handler is logged and skipped.
        TagHandler handler = findHandler(name);
        if (handler == null) {
            Logger.debugIfDebugEnabled(tag, name + ": function is null.");
            return;
        }
        // Handler exceptions propagate, including the unchecked NumberFormatException that most
        // handlers throw on non-numeric input.
        handler.handleNode(parser);
    }

    //region -Constructor-
    public AthenaConfigParser() {
        // Default names: tag SAC_Parser, the XML file name, and the alarm name without the
        // extension.
        this("SAC_Parser", "sys_athena_config_list.xml", "sys_athena_config_list");
    }

    AthenaConfigParser(String tag, String configName, String sdcardAlarmName) {
        super(tag, configName, sdcardAlarmName);
        this.tag = tag;
        configListParser = new XmlListConfigParser(tag, null, null);
        configMapParser = new MapConfigParser(this.tag, null, null);
        itemParser = new TypedConfigParser(this.tag, null, null);
        featureParser = new FeatureConfigParser(this.tag, null, null);
        // Runs last, after the sub-parsers are assigned, so the handler table exists before the
        // first parse.
        registerHandlers();
    }
    //endregion
}
