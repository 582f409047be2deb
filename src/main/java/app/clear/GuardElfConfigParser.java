/*
 * Reads XML tag text into three shared lists held by the StartupFilterManager singleton: the
 * strong, notify and kill-restart lists. onTagParsed looks up a handler by tag name, and each
 * handler takes the element's text and appends it to its list while holding that list's own lock.
 * onParseStart clears all three lists first when its flag is false, so that pass rebuilds them
 * from the file. Tags with no handler are logged and skipped.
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

public class GuardElfConfigParser extends BaseConfigParser {

    /**
     * Each list in this singleton is locked on the list object itself whenever this class reads or
     * changes it.
     */
    private final StartupFilterManager store = StartupFilterManager.getInstance();
    private Map<String, TagHandler> handlers;

    public GuardElfConfigParser() {
        super("SGC_Parser", "sys_guardelf_config_list.xml", null);
        registerHandlers();
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getFileName() {
        return "sys_guardelf_config_list.xml";
    }

    /**
     * Called from the constructor, so the map is filled before any onTagParsed call can look a
     * handler up.
     */
    private void registerHandlers() {
        handlers = new ArrayMap<>();
        handlers.put("strong", (TagHandler) this::parseStrong);
        handlers.put("notify", (TagHandler) this::parseNotify);
        handlers.put("killrestart", (TagHandler) this::parseKillRestart);
    }

    private void parseStrong(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextText returns the element's text; only null is skipped, so an empty element still
        // adds an empty string.
        String t = parser.nextText();
        if (t != null) {
            synchronized (store.guardStrongWhiteList) {
                store.guardStrongWhiteList.add(t);
            }
        }
    }

    private void parseNotify(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (t != null) {
            synchronized (store.guardNotifyWhiteList) {
                store.guardNotifyWhiteList.add(t);
            }
        }
    }

    private void parseKillRestart(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        if (t != null) {
            synchronized (store.guardKillRestartList) {
                store.guardKillRestartList.add(t);
            }
        }
    }

    @Override
    protected void onTagParsed(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        TagHandler handler = handlers.get(tag);
        if (handler == null) {
            Logger.debugIfDebugEnabled("SGC_Parser", tag + ": function is null.");
            return;
        }
        handler.handleNode(parser);
    }

    @Override
    protected void onParseStart(boolean z) {
        super.onParseStart(z);
        // With a true flag nothing is cleared, and parsed entries are appended to whatever the
        // lists already hold.
        if (!z) {
            clearLists();
        }
    }

    /**
     * Each lock is taken and released on its own, so the three lists are not cleared as one step.
     */
    private void clearLists() {
        synchronized (store.guardKillRestartList) {
            store.guardKillRestartList.clear();
        }
        synchronized (store.guardStrongWhiteList) {
            store.guardStrongWhiteList.clear();
        }
        synchronized (store.guardNotifyWhiteList) {
            store.guardNotifyWhiteList.clear();
        }
    }

}
