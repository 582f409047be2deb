/*
 * Parses the app-filter XML list into the StartupFilterManager instance, calling the handler
 * registered for each tag name. When a parse starts, the manager and the local diff map are
 * cleared. The tags then fill scope flags, the append and subtract black lists, the force-stop
 * list, thermal clear types, and list and map items through shared list and map parsers. Values
 * from "p_diff" tags are held in parsedValues and applied to the scope flags only after the parse
 * succeeds; outside compat mode, scope-based app lists are then pushed to the one-key protect
 * store and to GuardElfManager.
 */
package app.clear;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.config.MapConfigParser;
import app.config.XmlListConfigParser;
import app.config.keys.ConfigKeyLists;
import app.helper.ConfigInfoStore;
import app.config.parser.BaseConfigParser;
import app.config.parser.TagHandler;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;
import athena.core.AthenaContext;
import com.oplus.athena.client.action.oplusguardelf.GuardElfManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SafFilterParser extends BaseConfigParser {

    /**
     * readVersionValue scans this list from last to first, so when several version attributes are
     * present the last one listed here wins.
     */
    private static final List<String> SUPPORTED_VERSIONS = Arrays.asList("v_11.3", "v_12.0", "v_13.0");

    /**
     * Maps a p_diff key to its version value; it is cleared in onParseStart and applied in
     * onParseSucceeded.
     */
    private final Map<String, Integer> parsedValues = new ArrayMap<>();
    private final StartupFilterManager filterPolicy = StartupFilterManager.getInstance();
    private final XmlListConfigParser listParser = new XmlListConfigParser("SAF_Parser", null, null);
    private final MapConfigParser configMapParser = new MapConfigParser("SAF_Parser", null, null);
    /**
     * Maps a tag name to its handler; tags with no handler are logged and skipped.
     */
    private Map<String, TagHandler> handlers;

    public SafFilterParser() {
        super("SAF_Parser", "sys_athena_appfilter_list.xml", "sys_athena_appfilter_list");
        registerHandlers();
    }

    /**
     * Returns the first non-empty attribute found, scanning from the last version name back. With
     * v_12.0="3" and an empty v_13.0, the result is 3. If no attribute is set, versionVal stays
     * null and goes to parseIntOrDefault with 0 as the fallback.
     */
    private int readVersionValue(XmlPullParser parser) {
        String versionVal = null;
        int index = SUPPORTED_VERSIONS.size() - 1;
        while (index >= 0) {
            String value = parser.getAttributeValue(null, SUPPORTED_VERSIONS.get(index));
            if (!TextUtils.isEmpty(value)) {
                versionVal = value;
                break;
            }
            index--;
        }
        return CommonUtils.parseIntOrDefault(versionVal, 0);
    }

    /**
     * A value of 0 adds the key to the subtract list and a positive value adds it to the append
     * list. A negative value, such as the -1 a non-numeric v produces, changes nothing. The
     * contains check under each list's lock keeps repeated keys out.
     */
    private void handleBlackList(String key, int value) {
        Logger.debugAssert("SAF_Parser", "handle bp=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (value == 0) {
            synchronized (filterPolicy.subtractBlackList) {
                if (!filterPolicy.subtractBlackList.contains(key)) {
                    filterPolicy.subtractBlackList.add(key);
                }
            }
        } else if (value > 0) {
            synchronized (filterPolicy.appendBlackList) {
                if (!filterPolicy.appendBlackList.contains(key)) {
                    filterPolicy.appendBlackList.add(key);
                }
            }
        }
    }

    private void registerHandlers() {
        handlers = new ArrayMap<>();
        handlers.put("config_list", (TagHandler) parser -> parseConfigList(parser));
        handlers.put("config_map", (TagHandler) parser -> parseConfigMap(parser));
        handlers.put("p", (TagHandler) parser -> parseParamTag(parser));
        handlers.put("bp", (TagHandler) parser -> parseBlackListTag(parser));
        handlers.put("q_more_replace", (TagHandler) parser -> parseQMoreReplace(parser));
        handlers.put("thermal_control_clear", (TagHandler) parser -> parseThermalClear(parser));
        handlers.put("force_stop", (TagHandler) parser -> parseForceStop(parser));
        handlers.put("p_diff", (TagHandler) parser -> parseDiff(parser));
    }

    /**
     * A positive value sets the flag and zero or less removes it, so a p_diff with no matching
     * version attribute deletes the flag. Because this runs after the whole parse, p_diff wins
     * over "p" or "q_more_replace" for the same key, whatever their order in the document.
     */
    private void applyParsedValues() {
        if (CollectionUtils.isMapEmpty(parsedValues)) {
            return;
        }
        for (Map.Entry<String, Integer> entry : parsedValues.entrySet()) {
            String key = entry.getKey();
            int value = entry.getValue();
            synchronized (filterPolicy.scopeFlags) {
                if (value > 0) {
                    filterPolicy.scopeFlags.put(key, value);
                } else {
                    filterPolicy.scopeFlags.remove(key);
                }
            }
        }
    }

    /**
     * Both k and v must be present; -1 as the fallback keeps an unparsable v from being read as 0,
     * which would put the key on the subtract list.
     */
    private void parseBlackListTag(XmlPullParser parser) {
        String key = parser.getAttributeValue(null, "k");
        String valStr = parser.getAttributeValue(null, "v");
        if (key != null && valStr != null) {
            try {
                int value = CommonUtils.parseIntOrDefault(valStr, -1);
                handleBlackList(key, value);
            } catch (Exception e) {
                Logger.errorThrowable("SAF_Parser", "parser black list error: ", e);
            }
        }
    }

    /**
     * Writes scopeFlags directly during parsing, with 0 as the fallback for an unparsable value.
     */
    private void parseParamTag(XmlPullParser parser) {
        String key = parser.getAttributeValue(null, "k");
        String valStr = parser.getAttributeValue(null, "v");
        if (key != null && valStr != null) {
            synchronized (filterPolicy.scopeFlags) {
                filterPolicy.scopeFlags.put(key, CommonUtils.parseIntOrDefault(valStr, 0));
            }
        }
    }

    /**
     * Reads the element's text content; unlike the black lists, repeated package names are not
     * filtered out here.
     */
    private void parseForceStop(XmlPullParser parser) throws IOException, XmlPullParserException {
        String packageName = parser.nextText();
        if (!TextUtils.isEmpty(packageName)) {
            synchronized (filterPolicy.mustForceStopList) {
                filterPolicy.mustForceStopList.add(packageName);
            }
        }
    }

    private void parseConfigList(XmlPullParser parser) throws IOException, XmlPullParserException {
        listParser.parseListItem(StartupFilterManager.getInstance().getLists(), parser);
    }

    private void parseConfigMap(XmlPullParser parser) throws IOException, XmlPullParserException {
        configMapParser.parseMapItem(StartupFilterManager.getInstance().getMaps(), parser);
    }

    private void parseQMoreReplace(XmlPullParser parser) {
        String key = parser.getAttributeValue(null, "k");
        String valStr = parser.getAttributeValue(null, "v");
        if (key != null && valStr != null) {
            synchronized (filterPolicy.scopeFlags) {
                filterPolicy.scopeFlags.put(key, CommonUtils.parseIntOrDefault(valStr, 0));
            }
        }
    }

    /**
     * Both level and type must be non-empty, otherwise the pair is logged and skipped.
     */
    private void parseThermalClear(XmlPullParser parser) {
        String levelStr = parser.getAttributeValue(null, "level");
        String type = parser.getAttributeValue(null, "type");
        if (TextUtils.isEmpty(levelStr) || TextUtils.isEmpty(type)) {
            Logger.error("SAF_Parser", "parser thermal control clear error, clearType: " + type + ",clearLevel: " + levelStr);
        } else {
            int level = CommonUtils.parseIntOrDefault(levelStr, 0);
            filterPolicy.setClearType(level, type);
        }
    }

    /**
     * The version value is read even when k is absent, but it is stored only under a present key,
     * and a later tag with the same key overwrites it.
     */
    private void parseDiff(XmlPullParser parser) {
        String key = parser.getAttributeValue(null, "k");
        int value = readVersionValue(parser);
        if (key != null) {
            parsedValues.put(key, value);
        }
    }

    /**
     * Apps are fetched for scope values 16, 64 and 32 and passed as the self-start, cross-start
     * and indirect-start lists, in that order. This needs an AthenaContext instance to exist.
     */
    private void updateGuardelfFilter() {
        Logger.debugAssert("SAF_Parser", "update guardelf filter");
        List<String> selfStart = filterPolicy.getAppsByScope(16);
        List<String> crossStart = filterPolicy.getAppsByScope(64);
        List<String> indirectStart = filterPolicy.getAppsByScope(32);
        GuardElfManager.getInstance(AthenaContext.peekInstance().getContext()).updateFilterLists(selfStart, crossStart, indirectStart);
    }

    /**
     * Apps in scope 1 are written under the onekey_protect_list key.
     */
    private void updateOnekeyProtect() {
        List<String> appsByScope = filterPolicy.getAppsByScope(1);
        ConfigInfoStore.putConfigStringList(appsByScope, "onekey_protect_list", "onekey_protect_list");
    }

    private void applyAll() {
        updateOnekeyProtect();
        updateGuardelfFilter();
    }

    /**
     * With acceptRemoteTag, an id found only in abnormalMemoryKeys is taken only from the remote
     * source, and an id found only in emFilterKeys only from the default one. An id in both lists,
     * or in neither, is accepted from both sources.
     */
    @Override
    protected boolean acceptDefaultTag(String id) {
        return CollectionUtils.contains(ConfigKeyLists.emFilterKeys, id) ||
                !CollectionUtils.contains(ConfigKeyLists.abnormalMemoryKeys, id);
    }

    @Override
    protected boolean acceptRemoteTag(String id) {
        return CollectionUtils.contains(ConfigKeyLists.abnormalMemoryKeys, id) ||
                !CollectionUtils.contains(ConfigKeyLists.emFilterKeys, id);
    }

    /**
     * Parsed diff values are applied after every successful parse. Pushing filters to the one-key
     * list and GuardElf only happens in the app (not in the system service's compat mode).
     */
    @Override
    protected void onParseSucceeded(boolean compatMode, boolean isRemote) {
        super.onParseSucceeded(compatMode, isRemote);
        applyParsedValues();
        if (!compatMode) {
            applyAll();
        }
    }

    /**
     * clear and clearAll run before any tag, so leftovers from an earlier parse cannot mix into
     * this one.
     */
    @Override
    protected void onParseStart(boolean compatMode) {
        // The base class runs first, then the manager and this parser's diff map are emptied.
        super.onParseStart(compatMode);
        filterPolicy.clear();
        filterPolicy.clearAll();
        parsedValues.clear();
    }

    @Override
    protected void onTagParsed(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // The tag name alone selects the handler; attributes and text are left for the handler to
        // read.
        TagHandler handler = handlers.get(tag);
        if (handler == null) {
            Logger.debugIfDebugEnabled("SAF_Parser", tag + ": function is null.");
        } else {
            handler.handleNode(parser);
        }
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public String getFileName() {
        return "sys_athena_appfilter_list";
    }
}
