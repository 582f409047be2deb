package app.pelnovia;

import android.util.ArrayMap;

import app.config.parser.BaseConfigParser;
import app.config.parser.TagHandler;

import app.config.TypedConfigParser;
import app.config.XmlListConfigParser;
import app.util2.Logger;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the always-alive XML config and writes its "config" and "config_list" elements into the
 * PelnoViaConfigure singleton's prefs and lists.
 */
public class PelnoViaConfigParser extends BaseConfigParser {
    private final XmlListConfigParser listParser = new XmlListConfigParser("AAC_Parser", null, null);
    private final TypedConfigParser configParser = new TypedConfigParser("AAC_Parser", null, null);
    private Map<String, TagHandler> handlers;

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public String getFileName() {
        return "sys_pelnovia_config_list";
    }

    private void parseConfigList(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        listParser.parseListItem(PelnoViaConfigure.getInstance().getLists(), xmlPullParser);
    }

    private void parseConfig(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        configParser.parseConfigItem(PelnoViaConfigure.getInstance().getPrefs(), xmlPullParser);
    }

    public PelnoViaConfigParser() {
        super("AAC_Parser", "sys_pelnovia_config_list.xml", "sys_pelnovia_config_list");
        registerHandlers();
    }

    /**
     * Tag names must match the XML start tags exactly; any tag without a handler is logged and
     * skipped.
     */
    private void registerHandlers() {
        handlers = new ArrayMap<>();
        handlers.put("config", xmlPullParser -> {
            parseConfig(xmlPullParser);
        });
        handlers.put("config_list", xmlPullParser -> {
            parseConfigList(xmlPullParser);
        });
    }

    /**
     * Configure state is pushed only by the system service (compat mode). A remote file's own
     * always_alive_enabled decides the switch; the shipped file leaves it to the system setting.
     */
    @Override
    protected void onParseSucceeded(boolean compatMode, boolean isRemote) {
        super.onParseSucceeded(compatMode, isRemote);
        if (compatMode) {
            PelnoViaConfigure.getInstance().updateConfig(isRemote);
            Logger.info("AAC_Parser", "init pelnovia config done");
        }
    }

    /**
     * Resets the singleton as well, so cleared config never leaves stale packages or flags in
     * effect.
     */
    @Override
    protected void onParseStart(boolean compatMode) {
        super.onParseStart(compatMode);
        PelnoViaConfigure.getInstance().clear();
    }

    /**
     * Only config and config_list carry this file's values, and those always pass the tag filter,
     * so the answers below change nothing for them.
     */
    @Override
    protected boolean acceptRemoteTag(String tagName) {
        return false;
    }

    @Override
    protected boolean acceptDefaultTag(String tagName) {
        return true;
    }

    @Override
    protected void onTagParsed(XmlPullParser xmlPullParser, String startTag) throws IOException, XmlPullParserException {
        // Unknown or nested tags fall through here; returning quietly lets parsing carry on past
        // them.
        TagHandler handler = this.handlers.get(startTag);
        if (handler == null) {
            Logger.debugIfDebugEnabled("AAC_Parser", startTag + ": function is null.");
            return;
        }
        handler.handleNode(xmlPullParser);
    }
}
