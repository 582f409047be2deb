/*
 * Reads the silent-reboot config tags and writes each tag's text into one ClearConfigHelper
 * setting, four booleans and two integers, logging every value it sets. Tags reach their handler
 * through a map keyed by tag name, and unknown tags are only logged.
 */
package app.clear;

import android.util.ArrayMap;

import app.config.parser.BaseConfigParser;
import app.config.parser.TagHandler;
import app.util2.Logger;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SilentRebootParser extends BaseConfigParser {

    private Map<String, TagHandler> handlers;

    public SilentRebootParser() {
        super("SSR_Parser", null, "sys_silent_reboot_config");
        registerHandlers();
    }

    /**
     * SilentRebootSwitch sets force clear, ExcludeFeature sets scene clear, RandomStart sets the
     * fast-clear delta and RandomEnd the fast-clear recent keep. AndroidWhenAbnormalMemory sets
     * background clear and KernelWhenAbnormalMemory sets cache clear.
     */
    private void registerHandlers() {
        handlers = new ArrayMap<>();
        handlers.put("SilentRebootSwitch", (TagHandler) parser -> parseSwitch(parser));
        handlers.put("SilentRebootSwitchExcludeFeature", (TagHandler) parser -> parseExcludeFeature(parser));
        handlers.put("SilentRebootRandomStart", (TagHandler) parser -> parseRandomStart(parser));
        handlers.put("SilentRebootRandomEnd", (TagHandler) parser -> parseRandomEnd(parser));
        handlers.put("SilentRebootAndroidWhenAbnormalMemory", (TagHandler) parser -> parseAndroidWhenAbnormal(parser));
        handlers.put("SilentRebootKernelWhenAbnormalMemory", (TagHandler) parser -> parseKernelWhenAbnormal(parser));
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
     * including "true" with surrounding spaces, sets the setting to false.
     */
    private void parseAndroidWhenAbnormal(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = parser.nextText();
        if (text != null) {
            boolean value = Boolean.parseBoolean(text);
            ClearConfigHelper.getInstance().setBgClearEnabled(value);
            Logger.debugAssert("SSR_Parser", "SilentRebootAndroidWhenAbnormalMemory: " + value);
        }
    }

    private void parseExcludeFeature(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = parser.nextText();
        if (text != null) {
            boolean value = Boolean.parseBoolean(text);
            ClearConfigHelper.getInstance().setSceneClearEnabled(value);
            Logger.debugAssert("SSR_Parser", "SilentRebootSwitchExcludeFeature: " + value);
        }
    }

    private void parseKernelWhenAbnormal(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = parser.nextText();
        if (text != null) {
            boolean value = Boolean.parseBoolean(text);
            ClearConfigHelper.getInstance().setCacheClearEnabled(value);
            Logger.debugAssert("SSR_Parser", "SilentRebootKernelWhenAbnormalMemory：" + value);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for empty, padded or non-numeric text, and
     * nothing here catches it, so the exception leaves handleNode.
     */
    private void parseRandomEnd(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = parser.nextText();
        if (text != null) {
            int value = Integer.parseInt(text);
            ClearConfigHelper.getInstance().setFastClearRecentKeep(value);
            Logger.debugAssert("SSR_Parser", "SilentRebootRandomEnd：" + value);
        }
    }

    /**
     * The same parsing rules as parseRandomEnd apply; the value goes to setFastClearDelta
     * unchanged, with no range check.
     */
    private void parseRandomStart(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = parser.nextText();
        if (text != null) {
            int value = Integer.parseInt(text);
            ClearConfigHelper.getInstance().setFastClearDelta(value);
            Logger.debugAssert("SSR_Parser", "SilentRebootRandomStart：" + value);
        }
    }

    private void parseSwitch(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = parser.nextText();
        if (text != null) {
            boolean value = Boolean.parseBoolean(text);
            ClearConfigHelper.getInstance().setForceClearEnabled(value);
            Logger.debugAssert("SSR_Parser", "SilentRebootSwitch： " + value);
        }
    }

    /**
     * A missing handler only produces a debug log, so unknown tags never stop the parse.
     */
    @Override
    protected void onTagParsed(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        TagHandler handler = handlers.get(tag);
        if (handler == null) {
            Logger.debugIfDebugEnabled("SSR_Parser", tag + ": function is null.");
        } else {
            handler.handleNode(parser);
        }
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getFileName() {
        return "sys_silent_reboot_config";
    }

    /**
     * Unlike SafFilterParser's key-list test, every id is refused here and every id is accepted by
     * acceptRemoteTag.
     */
    @Override
    protected boolean acceptDefaultTag(String id) {
        return false;
    }

    @Override
    protected boolean acceptRemoteTag(String id) {
        return true;
    }

}
