/*
 * Reads the morning clear package list in two stages. During a parse each non-empty
 * MorningKillPackage text goes into a private pending set. When onParseSucceeded gets a true first
 * flag, that set replaces the shared store.morningKillPackages under its lock. A parse that fails,
 * or that succeeds with a false flag, leaves the shared list as it was. Every tag is accepted
 * through acceptRemoteTag and none through acceptDefaultTag.
 */
package app.clear;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;

import app.config.parser.BaseConfigParser;
import app.config.parser.TagHandler;
import app.util.CollectionUtils;
import app.util2.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MorningClearParser extends BaseConfigParser {

    private final StartupFilterManager store = StartupFilterManager.getInstance();
    /**
     * Staging set for one parse pass; being a set, it keeps a package named twice only once.
     */
    private final Set<String> pendingPackages = new ArraySet<>();
    private Map<String, TagHandler> handlers;

    public MorningClearParser() {
        super("MCF_Parser", "sys_morning_clear_app_list.xml", "sys_morning_clear_app_list");
        registerHandlers();
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getFileName() {
        return "sys_morning_clear_app_list";
    }

    @Override
    protected boolean acceptRemoteTag(String str) {
        return true;
    }

    private void registerHandlers() {
        handlers = new ArrayMap<>();
        handlers.put("MorningKillPackage", (TagHandler) this::parseMorningKillPackage);
    }

    // Replaces the shared morning kill list with the packages collected during parsing.
    private void applyPendingPackages() {
        // An empty pending set leaves the shared list untouched, so a file with no entries does
        // not wipe it.
        if (CollectionUtils.isEmpty(pendingPackages)) {
            return;
        }
        synchronized (store.morningKillPackages) {
            store.morningKillPackages.clear();
            store.morningKillPackages.addAll(pendingPackages);
        }
        // Emptied after the copy so that the next pass starts from nothing.
        pendingPackages.clear();
    }

    private void parseMorningKillPackage(XmlPullParser parser) throws IOException, XmlPullParserException {
        String t = parser.nextText();
        // Skips both null text and an empty element such as <MorningKillPackage/>.
        if (TextUtils.isEmpty(t)) {
            return;
        }
        pendingPackages.add(t);
    }

    @Override
    protected void onParseSucceeded(boolean z, boolean z2) {
        super.onParseSucceeded(z, z2);
        // Only a true first flag publishes the staged packages; with a false flag they wait until
        // onParseStart clears them.
        if (z) {
            applyPendingPackages();
        }
    }

    @Override
    protected void onParseStart(boolean z) {
        super.onParseStart(z);
        // Drops leftovers from an earlier pass that never reached applyPendingPackages.
        pendingPackages.clear();
    }

    @Override
    protected void onTagParsed(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        TagHandler handler = handlers.get(tag);
        if (handler == null) {
            Logger.debugIfDebugEnabled("MCF_Parser", tag + ": function is null.");
            return;
        }
        handler.handleNode(parser);
    }

    @Override
    protected boolean acceptDefaultTag(String str) {
        return false;
    }

}
