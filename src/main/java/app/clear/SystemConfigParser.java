/*
 * Dispatches the tags of the system config list to handlers. Most handlers read the element text
 * and push it into StartupFilterManager as a list entry or a typed setting. The config,
 * config_list, config_map and feature_switch tags are handed to four sub-parsers, which fill the
 * prefs, lists, maps and flags of ClearConfigHelper. Each pass begins by clearing the
 * process-protect maps. When onParseSucceeded gets a false first flag, the default lists are
 * loaded, the carrier list is applied, everything is pushed on to AMS and the switch state is set
 * to false. Two overrides decide which tag names are accepted, by checking them against two key
 * lists.
 */
package app.clear;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.config.FeatureConfigParser;
import app.config.MapConfigParser;
import app.config.TypedConfigParser;
import app.config.XmlListConfigParser;
import app.config.parser.BaseConfigParser;
import app.config.parser.TagHandler;
import app.config.keys.ConfigKeyLists;
import app.util.CollectionUtils;
import app.util2.Logger;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SystemConfigParser extends BaseConfigParser {

    /**
     * These sub-parsers get null file names and are only handed a parser already sitting on an
     * element.
     */
    private final XmlListConfigParser mListParser;
    private final MapConfigParser mMapParser;
    private final TypedConfigParser mConfigParser;
    private final FeatureConfigParser mSwitchParser;
    private final StartupFilterManager store;
    private Map<String, TagHandler> mFunctions;

    public SystemConfigParser() {
        super("SSC_Parser", "sys_system_config_list.xml", "sys_system_config_list");
        this.mListParser = new XmlListConfigParser("SSC_Parser", null, null);
        this.mMapParser = new MapConfigParser("SSC_Parser", null, null);
        this.mConfigParser = new TypedConfigParser("SSC_Parser", null, null);
        this.mSwitchParser = new FeatureConfigParser("SSC_Parser", null, null);
        this.store = StartupFilterManager.getInstance();
        registerHandlers();
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public String getFileName() {
        return "sys_system_config_list";
    }

    /**
     * Tag names are matched exactly, including their case, against these 17 entries; any other
     * name falls through to the log in onTagParsed.
     */
    private void registerHandlers() {
        mFunctions = new ArrayMap<>();
        mFunctions.put("KillRestartServiceProNew", (TagHandler) this::parseKillRestart);
        mFunctions.put("RemoveTaskFilterProcessNew", (TagHandler) this::parseRemoveTaskFilterProcess);
        mFunctions.put("RemoveTaskFilterPkgNew", (TagHandler) this::parseRemoveTaskFilterPkg);
        mFunctions.put("RedundentTaskClass", (TagHandler) this::parseRedundentTaskClass);
        mFunctions.put("ServiceQuickRestartProc", (TagHandler) this::parseServiceQuickRestart);
        mFunctions.put("SystemDumpHeapEnable", (TagHandler) this::parseSystemDumpHeap);
        mFunctions.put("ProtectSelfWhiteList", (TagHandler) this::parseProtectSelfWhiteList);
        mFunctions.put("ProtectSelfTimeout", (TagHandler) this::parseProtectSelfTimeout);
        mFunctions.put("EmptyProcProtect", (TagHandler) this::parseEmptyProcProtect);
        mFunctions.put("EmptyProcBootupProtect", (TagHandler) this::parseEmptyProcBootup);
        mFunctions.put("CustomizeAmsCleanupSwitch", (TagHandler) this::parseCustomizeAmsCleanup);
        mFunctions.put("EmptySuperProcProtect", (TagHandler) this::parseEmptySuperProc);
        mFunctions.put("config", (TagHandler) this::parseConfig);
        mFunctions.put("config_list", (TagHandler) this::parseConfigList);
        mFunctions.put("config_map", (TagHandler) this::parseConfigMap);
        mFunctions.put("feature_switch", (TagHandler) this::parseFeatureSwitch);
        mFunctions.put("ProtectSelfPolicy", (TagHandler) this::parseProtectSelfPolicy);
    }

    private void parseCustomizeAmsCleanup(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        // Boolean.parseBoolean gives true only for "true" in any letter case, so text like "1" or
        // "yes" stores false.
        if (!TextUtils.isEmpty(t)) {
            store.pushBooleanConfig("customize_ams_cleanup_switch", Boolean.parseBoolean(t));
        }
    }

    private void parseEmptyProcBootup(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (!TextUtils.isEmpty(t)) {
            store.addUpdateList(t);
        }
    }

    private void parseEmptyProcProtect(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (!TextUtils.isEmpty(t)) {
            store.addProtectProc(t);
        }
    }

    private void parseEmptySuperProc(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        // Only null is filtered here, so an empty element still reaches addAgWhite, while the
        // handlers that use TextUtils.isEmpty drop it.
        if (t != null) {
            store.addAgWhite(t);
        }
    }

    private void parseFeatureSwitch(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Passes the whole element to the feature sub-parser, which writes into the shared flags
        // object.
        mSwitchParser.readFeature(ClearConfigHelper.getInstance().getFlags(), parser);
    }

    private void parseKillRestart(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (t != null) {
            store.addKillRestartPkg(t);
        }
    }

    private void parseConfigList(XmlPullParser parser) throws IOException, XmlPullParserException {
        mListParser.parseListItem(ClearConfigHelper.getInstance().getLists(), parser);
    }

    private void parseConfigMap(XmlPullParser parser) throws IOException, XmlPullParserException {
        mMapParser.parseMapItem(ClearConfigHelper.getInstance().getMaps(), parser);
    }

    private void parseProtectSelfTimeout(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (!TextUtils.isEmpty(t)) {
            // Long.parseLong throws NumberFormatException for text like "30s", and that exception
            // leaves this handler uncaught.
            store.pushLongConfig("protect_self_timeout", Long.parseLong(t));
        }
    }

    private void parseProtectSelfWhiteList(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (!TextUtils.isEmpty(t)) {
            store.addProtectSelf(t);
        }
    }

    private void parseRedundentTaskClass(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (t != null) {
            store.addMiniProgramClass(t);
        }
    }

    private void parseRemoveTaskFilterPkg(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (t != null) {
            store.addRemoveTaskPkg(t);
        }
    }

    private void parseRemoveTaskFilterProcess(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (t != null) {
            store.addRemoveTaskProc(t);
        }
    }

    private void parseProtectSelfPolicy(XmlPullParser parser) {
        // The element is used only if it has exactly seven attributes; with six or eight it is
        // ignored. A count of seven does not ensure the seven named ones are there, and any
        // missing name comes back as null.
        if (parser.getAttributeCount() != 7) {
            return;
        }
        // The attributes are read without calling nextText, so the parser stays on the start tag
        // when this method returns.
        Bundle bundle = StartupFilterManager.buildProtectBundle(
                parser.getAttributeValue(null, "scope"),
                parser.getAttributeValue(null, "pkg"),
                parser.getAttributeValue(null, "process"),
                parser.getAttributeValue(null, "reason"),
                parser.getAttributeValue(null, "timeout"),
                parser.getAttributeValue(null, "maxtime"),
                parser.getAttributeValue(null, "scene"));
        store.addProtectBundle(bundle);
    }

    private void parseServiceQuickRestart(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (t != null) {
            store.addQuickRestartPkg(t);
        }
    }

    private void parseSystemDumpHeap(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (t != null) {
            // An empty element passes the null check, and parseBoolean("") stores false.
            store.pushBooleanConfig("system_dump_heap_switch", Boolean.parseBoolean(t));
        }
    }

    private void parseConfig(XmlPullParser parser) throws IOException, XmlPullParserException {
        mConfigParser.parseConfigItem(ClearConfigHelper.getInstance().getPrefs(), parser);
    }

    @Override
    protected boolean acceptDefaultTag(String str) {
        // Accepts a name in processProtectKeys, or any name not in reservedKeysC. For example, a
        // name in neither list gives true, and a name only in reservedKeysC gives false.
        return CollectionUtils.contains(ConfigKeyLists.processProtectKeys, str)
                || !CollectionUtils.contains(ConfigKeyLists.reservedKeysC, str);
    }

    @Override
    protected boolean acceptRemoteTag(String str) {
        // Mirror of acceptDefaultTag: a name only in processProtectKeys gives false, and a name in
        // neither list is accepted by both methods.
        return CollectionUtils.contains(ConfigKeyLists.reservedKeysC, str)
                || !CollectionUtils.contains(ConfigKeyLists.processProtectKeys, str);
    }

    @Override
    protected void onParseSucceeded(boolean z, boolean z2) {
        super.onParseSucceeded(z, z2);
        // The push to AMS comes after loadDefaultLists and applyGeneralCarrierList, so it sends
        // the lists as those two calls left them.
        if (!z) {
            store.loadDefaultLists();
            store.applyGeneralCarrierList();
            store.pushAllListsToAms();
            store.setSwitchState(false);
        }
    }

    @Override
    protected void onParseStart(boolean z) {
        super.onParseStart(z);
        // Runs at the start of every pass, whatever the flag, so the protect maps are refilled
        // only from the file being parsed.
        store.clearProcProtectMaps();
    }

    @Override
    protected void onTagParsed(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        TagHandler handler = mFunctions.get(tag);
        // Unmapped tags are logged only when debug logging is on, and are otherwise skipped
        // without any sign.
        if (handler == null) {
            Logger.debugIfDebugEnabled("SSC_Parser", tag + ": function is null.");
            return;
        }
        handler.handleNode(parser);
    }

}
