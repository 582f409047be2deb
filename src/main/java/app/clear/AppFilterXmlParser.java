/*
 * Reads the app-filter XML config through the base parser and turns each recognised tag into a
 * setting. Process-protect and association lists go to the shared StartupFilterManager, and the
 * three scalar tags go to the ClearConfigHelper singleton. The constructor builds the
 * tag-to-handler map, which onTagParsed uses to dispatch by tag name. onParseStart empties the
 * process-protect maps first, so a new parse replaces earlier entries instead of adding to them.
 */
package app.clear;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.config.keys.ConfigKeyLists;
import app.util.CollectionUtils;
import app.util2.Logger;

import app.config.parser.BaseConfigParser;
import app.config.parser.TagHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppFilterXmlParser extends BaseConfigParser {
    private final StartupFilterManager store = StartupFilterManager.getInstance();
    /**
     * Keyed by exact tag name; onTagParsed only logs a tag that is missing here.
     */
    private Map<String, TagHandler> handlers;

    public AppFilterXmlParser() {
        super("SCF_Parser", "sys_clear_appfilter_list.xml", "sys_clear_appfilter_list");
        registerHandlers();
    }

    private void registerHandlers() {
        this.handlers = new ArrayMap<>();
        this.handlers.put("ProtectProcessInfo", parser -> parseProtectProcessInfo(parser));
        this.handlers.put("MorningClearRandomTimeStart", parser -> parseRandomTimeStart(parser));
        this.handlers.put("MorningClearRandomTimeEnd", parser -> parseRandomTimeEnd(parser));
        this.handlers.put("RestartSuper", parser -> parseRestartSuper(parser));
        this.handlers.put("StartAssociationProtect", parser -> parseAssociationProtect(parser));
    }

    /**
     * Parses the tag text as a decimal int and stores it with setAppActiveLimit; non-numeric text
     * throws NumberFormatException, which is not caught here.
     */
    private void parseRandomTimeEnd(XmlPullParser parser) throws IOException, XmlPullParserException {
        String endTimeStr = parser.nextText();
        if (endTimeStr != null) {
            ClearConfigHelper.getInstance().setAppActiveLimit(Integer.parseInt(endTimeStr));
        }
    }

    /**
     * Same shape as parseRandomTimeEnd, but the int goes to setBootRetryCount.
     */
    private void parseRandomTimeStart(XmlPullParser parser) throws IOException, XmlPullParserException {
        String startTimeStr = parser.nextText();
        if (startTimeStr != null) {
            ClearConfigHelper.getInstance().setBootRetryCount(Integer.parseInt(startTimeStr));
        }
    }

    // Text format: key#item1#item2...; a "NONE" item ends the list.
    private void parseProtectProcessInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        String info = parser.nextText();
        if (TextUtils.isEmpty(info)) {
            return;
        }
        List<String> pkgList = new ArrayList<>();
        if (!info.contains("#")) {
            return;
        }
        // Example: "com.a#com.b#NONE#com.c" gives key "com.a" and list [com.b]; "com.a#" splits to
        // one element because trailing empty strings are dropped, so cnt is 1 and nothing is
        // stored.
        String[] entries = info.split("#");
        String keyPkg = entries[0];
        int cnt = entries.length;
        if (cnt < 2) {
            return;
        }
        for (int i = 1; i < cnt; i++) {
            String entry = entries[i];
            if ("NONE".equals(entry)) {
                break;
            }
            pkgList.add(entry);
        }
        // Text such as "com.a#NONE" still stores an empty list under the key.
        this.store.putProcProtect(keyPkg, pkgList);
    }

    private void parseRestartSuper(XmlPullParser parser) throws IOException, XmlPullParserException {
        String flag = parser.nextText();
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text
        // turns the setting off.
        if (flag != null) {
            ClearConfigHelper.getInstance().setAppClearEnabled(Boolean.parseBoolean(flag));
        }
    }

    /**
     * Same key#item format and NONE terminator as parseProtectProcessInfo, but the result goes to
     * the association map.
     */
    private void parseAssociationProtect(XmlPullParser parser) throws IOException, XmlPullParserException {
        String info = parser.nextText();
        if (TextUtils.isEmpty(info)) {
            return;
        }
        if (!info.contains("#")) {
            return;
        }
        String[] entries = info.split("#");
        String keyPkg = entries[0];
        int cnt = entries.length;
        if (cnt < 2) {
            return;
        }
        List<String> pkgList = new ArrayList<>();
        for (int i = 1; i < cnt; i++) {
            String entry = entries[i];
            if ("NONE".equals(entry)) {
                break;
            }
            pkgList.add(entry);
        }
        this.store.putAssociateMap(keyPkg, pkgList);
    }

    @Override
    protected boolean acceptDefaultTag(String tag) {
        // A tag in both lists is accepted here because reservedKeysB is checked first; otherwise
        // every tag is accepted except morning-clear keys.
        if (CollectionUtils.contains(ConfigKeyLists.reservedKeysB, tag)) {
            return true;
        }
        if (CollectionUtils.contains(ConfigKeyLists.morningClearKeys, tag)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean acceptRemoteTag(String tag) {
        // Mirror of acceptDefaultTag: morning-clear keys win over reservedKeysB, and all other
        // tags are accepted.
        if (CollectionUtils.contains(ConfigKeyLists.morningClearKeys, tag)) {
            return true;
        }
        if (CollectionUtils.contains(ConfigKeyLists.reservedKeysB, tag)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onParseStart(boolean merged) {
        // Runs the base setup before clearing, so the protect maps are emptied at the start of
        // every parse, merged or not.
        super.onParseStart(merged);
        this.store.clearProcProtectMaps();
    }

    @Override
    protected void onTagParsed(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        TagHandler handler = this.handlers.get(tag);
        if (handler == null) {
            Logger.debugIfDebugEnabled("SCF_Parser", tag + ": function is null.");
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
        return "sys_clear_appfilter_list";
    }
}
