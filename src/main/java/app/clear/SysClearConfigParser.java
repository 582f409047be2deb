/*
 * Parses the system clear configuration XML into the MemConfig singleton. The base class calls
 * onParseStart, which resets MemConfig, and then onTagParsed for each tag. For each tag,
 * findParser picks a handler by exact name or else by prefix. Each handler writes one kind of
 * entry: typed prefs, lists, maps, feature flags, per-app memory watermarks, tip counts or force
 * limits. Four helper parsers share the same memory and dalvik key lists, and after a successful
 * parse onParseSucceeded posts a scene event on AppEventBus.
 */
package app.clear;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import app.config.FeatureConfigParser;
import app.config.MapConfigParser;
import app.config.TypedConfigParser;
import app.config.XmlListConfigParser;
import app.config.keys.ConfigKeyLists;
import scene.AppEventBus;
import app.memory2.AppMemWaterMark;
import app.config.parser.BaseConfigParser;
import app.config.parser.TagHandler;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SysClearConfigParser extends BaseConfigParser {
    /**
     * These keys, together with dalvikConfigKeys, are passed unchanged to every helper parser
     * built in the constructor.
     */
    private static final List<String> memConfigKeys = Collections.unmodifiableList(Arrays.asList("em_mem_monitor_config",
            "em_update_hmwm_deadline_random_begin_minutes", "em_update_hmwm_deadline_random_end_minutes",
            "em_update_hmwm_restrict_minutes", "em_force_update_app_hmwm_minutes", "mem_abnormal_monitor_enable"));
    private static final List<String> dalvikConfigKeys = Collections.unmodifiableList(Arrays.asList("proc_dalvik_buffer_size",
            "dalvik_low_interval", "dalvik_medium_interval", "dalvik_high_interval", "dalvik_low_threshold",
            "dalvik_high_threshold", "abnormal_kill_skip_fg"));
    private final MapConfigParser mapConfigParser;
    private final FeatureConfigParser featureSwitchParser;
    private final XmlListConfigParser listConfigParser;
    private final TypedConfigParser configParser;
    public String logTag = "SCC_Parser";
    private Map<String, TagHandler> tagParsers;

    public SysClearConfigParser() {
        this("SCC_Parser", "sys_clear_config.xml", "sys_clear_config");
    }

    /**
     * All four helper parsers get the same two key lists and this instance's log tag.
     * registerParsers then builds the tag map that findParser reads.
     */
    public SysClearConfigParser(String logTag, String configFileName, String rootTag) {
        super(logTag, configFileName, rootTag);
        this.logTag = logTag;
        List<String> memKeys = memConfigKeys;
        List<String> dalvikKeys = dalvikConfigKeys;
        this.listConfigParser = new XmlListConfigParser(logTag, memKeys, dalvikKeys);
        this.mapConfigParser = new MapConfigParser(this.logTag, memKeys, dalvikKeys);
        this.configParser = new TypedConfigParser(this.logTag, memKeys, dalvikKeys);
        this.featureSwitchParser = new FeatureConfigParser(this.logTag, memKeys, dalvikKeys);
        registerParsers();
    }

    /**
     * An exact tag-name match wins. Otherwise the first registered key that the tag starts with is
     * used. ArrayMap orders entries by key hash, not by insertion, so when several keys are
     * prefixes the choice follows that order. Example: "config_map_x" has no exact entry, and both
     * "config" and "config_map" are prefixes of it. "abc" matches nothing and gives null.
     */
    private TagHandler findParser(String tagName) {
        TagHandler handler = this.tagParsers.get(tagName);
        if (handler == null) {
            handler = this.tagParsers.entrySet().stream().filter(entry -> matchesPrefix(tagName, entry)).findFirst().map(Map.Entry::getValue).orElse(null);
        }
        return handler;
    }

    private void registerParsers() {
        this.tagParsers = new ArrayMap<>();
        // Each lambda calls back into this instance, so the handlers use the helper parsers
        // assigned in the constructor.
        this.tagParsers.put("config", (TagHandler) parser -> SysClearConfigParser.this.parseConfig(parser));
        this.tagParsers.put("config_list", (TagHandler) parser -> SysClearConfigParser.this.parseConfigList(parser));
        this.tagParsers.put("config_map", (TagHandler) parser -> SysClearConfigParser.this.parseConfigMap(parser));
        this.tagParsers.put("feature_switch", (TagHandler) parser -> SysClearConfigParser.this.parseFeatureSwitch(parser));
        this.tagParsers.put("appmem_config", (TagHandler) parser -> SysClearConfigParser.this.parseAppMemConfig(parser));
        this.tagParsers.put("em_filter", (TagHandler) parser -> SysClearConfigParser.this.parseEmFilter(parser));
        this.tagParsers.put("abnormal_memory", (TagHandler) parser -> SysClearConfigParser.this.parseAbnormalMemory(parser));
    }

    private static boolean matchesPrefix(String tagName, Map.Entry entry) {
        return tagName.startsWith((String) entry.getKey());
    }

    /**
     * All three attributes must be present; otherwise only an error is logged. type and strategy
     * go through parseIntOrDefault with a default of 0, while label is passed on as given.
     */
    private void parseAbnormalMemory(XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "type");
        String label = parser.getAttributeValue(null, "label");
        String strategy = parser.getAttributeValue(null, "strategy");
        if (type != null && label != null && strategy != null) {
            Logger.debugAssert(this.logTag, "parse abnormal memory, type:" + type + ",label:" + label + ",strategy:" + strategy);
            MemConfig.getInstance().addForceLimit(
                    CommonUtils.parseIntOrDefault(type, 0),
                    label,
                    CommonUtils.parseIntOrDefault(strategy, 0));
        } else {
            Logger.error(this.logTag, "parse abnormal memory error, type:" + type + ",label:" + label + ",strategy:" + strategy);
        }
    }

    private void parseAppMemConfig(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The attributes are read on the start tag; nextText (below) moves the parser to the end
        // tag. Needs at least two attributes and non-null element text; otherwise nothing is stored.
        int count = parser.getAttributeCount();
        if (count < 2) {
            return;
        }
        String pkg = null;
        AppMemWaterMark appMemWaterMark = new AppMemWaterMark();
        // Every branch advances i exactly once. Unknown attribute names are ignored, and
        // proc_limit is expanded by parseProcMemLimit into the watermark's procConfig. dev_type is
        // the only value kept as a string.
        for (int i = 0; i < count; ) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (key == null || value == null) {
                i++;
            } else if ("pkg".equals(key)) {
                pkg = value;
                i++;
            } else if ("trend_support".equals(key)) {
                appMemWaterMark.trendSupport = CommonUtils.parseShort(value);
                i++;
            } else if ("trend_pss".equals(key)) {
                appMemWaterMark.trendPss = CommonUtils.parseShort(value);
                i++;
            } else if ("fk_rss".equals(key)) {
                appMemWaterMark.tipFkRss = CommonUtils.parseShort(value);
                i++;
            } else if ("fk_pss".equals(key)) {
                appMemWaterMark.tipFkPss = CommonUtils.parseShort(value);
                i++;
            } else if ("fk_gpu".equals(key)) {
                appMemWaterMark.tipFkGpu = CommonUtils.parseShort(value);
                i++;
            } else if ("fk_ion".equals(key)) {
                appMemWaterMark.tipFkIon = CommonUtils.parseShort(value);
                i++;
            } else if ("tip_rss".equals(key)) {
                appMemWaterMark.tipAbRss = CommonUtils.parseShort(value);
                i++;
            } else if ("tip_pss".equals(key)) {
                appMemWaterMark.tipAbPss = CommonUtils.parseShort(value);
                i++;
            } else if ("tip_gpu".equals(key)) {
                appMemWaterMark.tipAbGpu = CommonUtils.parseShort(value);
                i++;
            } else if ("tip_ion".equals(key)) {
                appMemWaterMark.tipAbIon = CommonUtils.parseShort(value);
                i++;
            } else if ("rss".equals(key)) {
                appMemWaterMark.rss = CommonUtils.parseShort(value);
                i++;
            } else if ("gpu".equals(key)) {
                appMemWaterMark.gpu = CommonUtils.parseShort(value);
                i++;
            } else if ("ion".equals(key)) {
                appMemWaterMark.ion = CommonUtils.parseShort(value);
                i++;
            } else if ("vss32".equals(key)) {
                appMemWaterMark.vss32 = CommonUtils.parseShort(value);
                i++;
            } else if ("shmem".equals(key)) {
                appMemWaterMark.shmem = CommonUtils.parseShort(value);
                i++;
            } else if ("pss".equals(key)) {
                appMemWaterMark.pss = CommonUtils.parseShort(value);
                i++;
            } else if ("tla_delta".equals(key)) {
                appMemWaterMark.tlaDelta = CommonUtils.parseShort(value);
                i++;
            } else if ("dev_type".equals(key)) {
                appMemWaterMark.devType = value;
                i++;
            } else {
                i++;
                if ("proc_limit".equals(key)) {
                    parseProcMemLimit(appMemWaterMark, value);
                }
            }
        }
        // The element text is only checked for null; its value is not stored.
        String id = parser.nextText();
        if (id == null) {
            return;
        }
        // pkg selects the target. "prefix#name" goes to putProcConfig and "type#name" to
        // putPidConfig. Any other "a#b" form is dropped, and a pkg without '#' goes to
        // putAppConfig. Without a pkg attribute, the parsed watermark is discarded.
        if (pkg != null) {
            if (pkg.contains("#")) {
                String[] parts = pkg.split("#");
                // split drops trailing empty strings, so "prefix#" gives one part and returns
                // here. "a#b#c", with three parts, also returns here.
                if (parts.length != 2) {
                    return;
                }
                String procType = parts[0];
                String procPresent = parts[1];
                if (TextUtils.isEmpty(procPresent)) {
                    return;
                }
                if ("prefix".equals(procType)) {
                    MemConfig.getInstance().putProcConfig(procPresent, appMemWaterMark);
                } else if ("type".equals(procType)) {
                    MemConfig.getInstance().putPidConfig(procPresent, appMemWaterMark);
                }
            } else {
                MemConfig.getInstance().putAppConfig(pkg, appMemWaterMark);
            }
        }
    }

    /**
     * Both k and v must be present. v is converted with parseIntOrDefault using 0 as its default.
     */
    private void parseEmFilter(XmlPullParser parser) {
        String key = parser.getAttributeValue(null, "k");
        String value = parser.getAttributeValue(null, "v");
        if (key != null && value != null) {
            MemConfig.getInstance().putTipCount(key, CommonUtils.parseIntOrDefault(value, 0));
        }
    }

    /**
     * Feature switches, lists, maps and typed prefs are all filled by their helper parser into the
     * matching MemConfig collection.
     */
    private void parseFeatureSwitch(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.featureSwitchParser.readFeature(MemConfig.getInstance().getFlags(), parser);
    }

    private void parseConfigList(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.listConfigParser.parseListItem(MemConfig.getInstance().getLists(), parser);
    }

    private void parseConfigMap(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.mapConfigParser.parseMapItem(MemConfig.getInstance().getMaps(), parser);
    }

    /**
     * Returns the same type value, 6, as SaccConfigParser.
     */
    @Override
    public int getType() {
        return 6;
    }

    /**
     * value is a comma-separated list of "proc|rss|pss" triples, and each triple becomes procName
     * mapped to Pair(rss, pss) in procConfig. Example: "a:b|100|200,c|5" stores a:b with (100,
     * 200) and skips "c|5" because it has two parts. An exception in one token is logged, and the
     * loop moves on to the next token.
     */
    private void parseProcMemLimit(AppMemWaterMark appProcMemConfig, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        Logger.debugAssert("EmMem", "parseProcMemLimitString line: " + value);
        while (tokenizer.hasMoreTokens()) {
            try {
                String token = tokenizer.nextToken();
                Logger.debugAssert("EmMem", "parseProcMemLimitString subContent: " + token);
                if (TextUtils.isEmpty(token)) {
                    continue;
                }
                // The pipe is escaped because split takes a regex. split also drops trailing empty
                // parts, so "x|1|" has two parts and is skipped.
                String[] parts = token.split("\\|");
                if (parts.length != 3) {
                    continue;
                }
                String procName = parts[0].trim();
                short parseRss = CommonUtils.parseShort(parts[1].trim());
                short parsePss = CommonUtils.parseShort(parts[2].trim());
                Pair pair = new Pair<>(Short.valueOf(parseRss), Short.valueOf(parsePss));
                appProcMemConfig.procConfig.put(procName, pair);
            } catch (Exception e) {
                Logger.debugAssert("EmMem", "parseProcMemLimitString get error: " + e);
            }
        }
    }

    @Override
    public String getFileName() {
        return "sys_clear_config";
    }

    @Override
    protected boolean acceptDefaultTag(String filePath) {
        // Returns true unless filePath is in abnormalMemoryOnlyKeys and absent from
        // appMemConfigKeys.
        return !CollectionUtils.contains(ConfigKeyLists.abnormalMemoryOnlyKeys, filePath) || CollectionUtils.contains(ConfigKeyLists.appMemConfigKeys, filePath);
    }

    @Override
    protected boolean acceptRemoteTag(String abnormalMemoryFile) {
        // Returns true when the name is in abnormalMemoryOnlyKeys or absent from appMemConfigKeys.
        // A name in both lists or in neither passes this check and acceptDefaultTag. A name in
        // just one list passes only one of the two.
        return CollectionUtils.contains(ConfigKeyLists.abnormalMemoryOnlyKeys, abnormalMemoryFile) || !CollectionUtils.contains(ConfigKeyLists.appMemConfigKeys, abnormalMemoryFile);
    }

    @Override
    protected void onParseSucceeded(boolean compatMode, boolean isRemote) {
        // The system service (compat mode) announces 204, the app 303.
        if (compatMode) {
            AppEventBus.getInstance().notifyScene(204, null);
        } else {
            AppEventBus.getInstance().notifyScene(303, null);
        }
    }

    @Override
    protected void onTagParsed(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // A tag with no handler is only logged at debug level; this method does nothing else with
        // it.
        TagHandler handec = findParser(tag);
        if (handec == null) {
            Logger.debugIfDebugEnabled(this.logTag, tag + ": function is null.");
        } else {
            handec.handleNode(parser);
        }
    }

    private void parseConfig(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.configParser.parseConfigItem(MemConfig.getInstance().getPrefs(), parser);
    }

    @Override
    protected void onParseStart(boolean compatMode) {
        // The base class step runs first, then the three MemConfig clear calls. All of this
        // happens before any tag handler writes into MemConfig.
        super.onParseStart(compatMode);
        MemConfig.getInstance().clear();
        MemConfig.getInstance().clearLimitRecords();
        MemConfig.getInstance().clearTipCounts();
    }
}
