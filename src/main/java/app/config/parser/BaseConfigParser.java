/*
 * Chooses between a config XML bundled in the app's assets and one stored in a content provider,
 * then streams the chosen XML through subclass hooks. getConfigPair runs resolveConfig, which
 * returns getOverrideConfig if that is non-null and otherwise compares the two copies by their
 * version element. The resulting pair holds the content and whether it came from the provider.
 * parseContent feeds that pair to parseXml, which calls onParseStart, onTagParsed for accepted
 * start tags and onEndTag for end tags, and then either onParseSucceeded or onParseFailed.
 */
package app.config.parser;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import app.config.keys.ConfigKeyLists;

import app.process.ProcessInfoTracker;

import app.util2.Logger;

import athena.core.AthenaContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class BaseConfigParser implements ConfigParser {
    /**
     * Table queried by queryRemoteConfig; rows are matched by their filtername column and carry
     * the XML in their xml column.
     */
    private static final Uri providerUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    protected final String tag;
    protected final String localFileName;
    protected final String remoteFilterName;
    protected final Context context;
    protected final boolean useCompatMode;

    public BaseConfigParser(String tag, String localFileName, String remoteFilterName) {
        this.tag = tag;
        this.localFileName = localFileName;
        this.remoteFilterName = remoteFilterName;
        // The context is read from AthenaContext at construction, so that holder must already be
        // set up before any parser is created.
        context = AthenaContext.peekInstance().getContext();
        useCompatMode = ProcessInfoTracker.isCompatMode(context);
    }

    /**
     * Feature-switch keys are always parsed. In compat mode other tags go to acceptRemoteTag,
     * which rejects all by default; otherwise they go to acceptDefaultTag, which accepts all by
     * default.
     */
    private boolean shouldParseTag(String tag) {
        return ConfigKeyLists.featureSwitchKeys.contains(tag) || (useCompatMode ? acceptRemoteTag(tag) : acceptDefaultTag(tag));
    }

    /**
     * Returns the content paired with true for the provider copy and false for the asset copy, or
     * null when neither exists.
     */
    private Pair<String, Boolean> resolveConfigSource() {
        String localContent = readLocalConfig(localFileName);
        String remoteContent = queryRemoteConfig(remoteFilterName);
        if (TextUtils.isEmpty(localContent) && TextUtils.isEmpty(remoteContent)) {
            Logger.error(tag, "local and remote is both not exist, so return");
            return null;
        } else if (TextUtils.isEmpty(localContent)) {
            return Pair.create(remoteContent, true);
        } else {
            if (TextUtils.isEmpty(remoteContent)) {
                return Pair.create(localContent, false);
            }
            // Both copies exist, so the higher version element wins; parseVersion yields 0 for a
            // missing or unparseable version.
            long localVer = parseVersion(localContent);
            long remoteVer = parseVersion(remoteContent);
            Logger.debugAssert(tag, "local version:" + localVer + ", remote version:" + remoteVer);
            // The comparison is strict, so equal versions pick the remote copy: local 5 with
            // remote 5 returns remote, while local 6 with remote 5 returns local.
            if (localVer > remoteVer) {
                return Pair.create(localContent, false);
            }
            return Pair.create(remoteContent, true);
        }
    }

    /**
     * Reads from the application's assets, not the file system; a missing asset surfaces as an
     * IOException and yields null.
     */
    public String readLocalConfig(String configFile) {
        String content = null;
        if (TextUtils.isEmpty(configFile)) {
            Logger.warn(tag, "local xml file name is null");
            return null;
        }
        Context appContext = AthenaContext.peekInstance().getContext();
        if (appContext == null) {
            Logger.warn(tag, configFile + ":context is null");
            return null;
        }
        AssetManager assetManager = appContext.getAssets();
        if (assetManager == null) {
            Logger.warn(tag, configFile + ":context asset manager is null");
            return null;
        }
        try (InputStream is = assetManager.open(configFile)) {
            content = readStream(is);
        } catch (IOException e) {
            Logger.error(tag, configFile + ":local config not exist");
        }
        return content;
    }

    /**
     * Copies the stream in 4 KB chunks until read returns -1, then decodes the collected bytes
     * into one string; the caller owns and closes the stream. An IOException mid-read discards
     * everything and returns null.
     */
    private String readStream(InputStream is) {
        byte[] data = new byte[4096];
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            while (true) {
                int length = is.read(data);
                if (length != -1) {
                    bos.write(data, 0, length);
                } else {
                    return bos.toString();
                }
            }
        } catch (IOException e) {
            Logger.error(tag, "readTextFile get error: " + e);
            return null;
        }
    }

    @Override // app.config.parser.ConfigParser
    public Pair<String, Boolean> getConfigPair() {
        return resolveConfig();
    }

    @Override // app.config.parser.ConfigParser
    public void parseContent(String content, boolean remote) {
        // Empty content returns before parseXml, so neither onParseSucceeded nor onParseFailed
        // runs for it.
        if (TextUtils.isEmpty(content)) {
            Logger.error(tag, "parse content is empty.");
            return;
        }
        Logger.debugAssert(tag, "parsing " + (remote ? "remote" : "local") + " file");
        if (parseXml(remote, content)) {
            Logger.debugAssert(tag, "parse file SUCCEED");
            onParseSucceeded(useCompatMode, remote);
        } else {
            Logger.error(tag, "parse file FAILED");
            onParseFailed(useCompatMode);
        }
    }

    /**
     * Unlike readLocalConfig, this reads a file-system path; a null or empty name or a missing
     * file yields null without logging.
     */
    public String readFileConfig(String configFile) {
        if (TextUtils.isEmpty(configFile)) {
            return null;
        }
        File file = new File(configFile);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream stream = new FileInputStream(file)) {
            return readStream(stream);
        } catch (IOException e) {
            Logger.error(tag, configFile + ":local config not exist");
            return null;
        }
    }

    /**
     * Returns the xml column of the row whose filtername equals filterName; when several rows
     * match, only the first is read. Any failure in the query is logged and treated like an absent
     * row.
     */
    protected String queryRemoteConfig(String filterName) {
        if (TextUtils.isEmpty(filterName)) {
            return null;
        }
        String selection = "filtername=\"" + filterName + "\"";
        try (Cursor cursor = AthenaContext.peekInstance().getContext().getContentResolver()
                .query(providerUri, new String[]{"xml"}, selection, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                int idex = cursor.getColumnIndex("xml");
                cursor.moveToNext();
                return cursor.getString(idex);
            }
        } catch (Exception e) {
            Logger.error(tag, "We can not get remote app data from provider,because of " + e);
        }
        Logger.debugAssert(tag, filterName + " remote config not exist");
        return null;
    }

    public Pair<String, Boolean> resolveConfig() {
        // A subclass can bypass both the asset and the provider lookup by returning a non-null
        // pair from getOverrideConfig.
        Pair<String, Boolean> config = getOverrideConfig();
        if (config == null) {
            return resolveConfigSource();
        }
        return config;
    }

    /**
     * Local content never gets a filter check. For remote content, nextText consumes the
     * filter-name text and its end tag, and anything but an exact non-empty match with
     * remoteFilterName returns true, which makes parseXml stop and report failure.
     */
    protected boolean isInvalidFilterName(boolean remote, XmlPullParser parser) throws IOException, XmlPullParserException {
        if (!remote) {
            return false;
        }
        String filterName = parser.nextText();
        if (!TextUtils.isEmpty(filterName) && filterName.equals(remoteFilterName)) {
            return false;
        }
        Logger.error(tag, "is invalid filter name:" + filterName);
        return true;
    }

    protected boolean parseXml(boolean remote, String content) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(content.getBytes()))) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStreamReader);
            // Moves to the root start tag, so the root element itself is never offered to
            // onTagParsed; if this throws, onParseStart is skipped and the parse fails.
            parser.nextTag();
            onParseStart(useCompatMode);
            while (true) {
                int eventType = parser.next();
                // These are the XmlPullParser event values: 2 is START_TAG, 3 is END_TAG and 1 is
                // END_DOCUMENT.
                if (eventType != 2) {
                    if (eventType == 3) {
                        onEndTag(parser);
                    }
                } else {
                    String tagName = parser.getName();
                    if ("filter-name".equals(tagName)) {
                        if (isInvalidFilterName(remote, parser)) {
                            return false;
                        }
                    } else if (shouldParseTag(tagName)) {
                        onTagParsed(parser, tagName);
                    }
                }
                if (eventType == 1) {
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            Logger.errorThrowable(tag, " parse file get error", e);
            return false;
        }
    }

    /**
     * Returns the text of the first version element that parses as a long, else 0. For example, a
     * version of 17 yields 17, while a non-numeric version is logged and scanning continues to any
     * later version element.
     */
    protected long parseVersion(String content) {
        if (TextUtils.isEmpty(content)) {
            Logger.debugAssert(tag, "xml is null");
            return 0;
        }
        try (InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(content.getBytes()))) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStreamReader);
            parser.nextTag();
            while (true) {
                int eventType = parser.next();
                if (eventType == 2 && "version".equals(parser.getName())) {
                    try {
                        return Long.parseLong(parser.nextText());
                    } catch (NumberFormatException e) {
                        Logger.errorThrowable(tag, "invalid input", e);
                    }
                }
                if (eventType == 1) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger.info(tag, "parse version get error: " + e);
        }
        return 0;
    }

    /**
     * The hooks below are no-ops or fixed defaults for subclasses to override; getOverrideConfig
     * returning null keeps the normal asset-and-provider resolution.
     */
    protected boolean acceptRemoteTag(String tagName) {
        return false;
    }

    protected boolean acceptDefaultTag(String tagName) {
        return true;
    }

    protected void onParseStart(boolean compatMode) {
    }

    protected Pair<String, Boolean> getOverrideConfig() {
        return null;
    }

    protected void onParseSucceeded(boolean compatMode, boolean isRemote) {
    }

    protected void onParseFailed(boolean compatMode) {
    }

    protected void onTagParsed(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
    }

    protected void onEndTag(XmlPullParser parser) {
    }
}
