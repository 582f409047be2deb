/*
 * Reads and writes small XML config files through OplusSettings.readConfig and writeConfig, plus
 * one plain file path, from a single process-wide instance whose Context is set through
 * setContext. Public read methods build a path, open a stream and hand it to a private parser. The
 * parsers walk every p element, collecting a "k"/"v" integer map, an "att" string list or one
 * "att" boolean, and the write methods produce those same layouts under a gs root. Failures are
 * logged and turned into an empty or partial result, false, or a skipped write rather than thrown.
 * readPowerConsumeStatus reads a different layout, where element names are keys and their text is
 * the value.
 */
package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Xml;

import com.oplus.settings.OplusSettings;

import app.util2.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class OplusSettingsXmlStore {
    /**
     * Created lazily by getInstance and also used as the lock object in readStringListFromSettings
     * and readStringListFromPath, so those two need getInstance to have run first.
     */
    private static OplusSettingsXmlStore instance;
    /**
     * Passed to every OplusSettings call; it stays null until setContext runs, and only the two
     * settings list methods check it before use.
     */
    private Context context;

    private OplusSettingsXmlStore() {
    }

    /**
     * Synchronized so that two threads making the first call still end up sharing one instance.
     */
    public static synchronized OplusSettingsXmlStore getInstance() {
        if (instance == null) {
            instance = new OplusSettingsXmlStore();
        }
        return instance;
    }

    /**
     * The singleton keeps this context for all later reads and writes until it is replaced.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Joins directory and file name, for example "battery" and "x.xml" into "battery/x.xml" on
     * Android, then returns the parsed map. It returns an empty map when readConfig gives null or
     * throws, and parseIntMap closes the stream.
     */
    public ArrayMap<String, Integer> readIntMapFile(String path, String name) {
        String filePath = path + File.separator + name;
        try {
            InputStream inputStream = OplusSettings.readConfig(context, filePath, 0);
            if (inputStream != null) {
                return parseIntMap(inputStream);
            }
        } catch (Exception ex) {
            Logger.traceIfEnabled("OplusFileUtil", "readXMLFile  " + filePath + " got exception");
        }
        return new ArrayMap<>();
    }

    /**
     * Null arguments make this a silent no-op, so an existing file is left as it was rather than
     * cleared.
     */
    public void writeIntMapFile(String path, String name, ArrayMap<String, Integer> map) {
        if (path == null || name == null || map == null) {
            return;
        }
        String filePath = path + File.separator + name;
        writeIntMapToPath(filePath, map);
    }

    /**
     * Same join and fallback as readIntMapFile but returns "att" strings; the catch rebuilds the
     * path because filePath is scoped inside the try.
     */
    public List<String> readStringListFile(String path, String name) {
        try {
            String filePath = path + File.separator + name;
            InputStream inputStream = OplusSettings.readConfig(this.context, filePath, 0);
            if (inputStream != null) {
                return parseStringList(inputStream);
            }
        } catch (Exception e) {
            // The stream is not closed here when readConfig succeeded but parsing threw outside
            // parseStringList; inside it, the parser's finally closes it.
            Logger.traceIfEnabled("OplusFileUtil", "readXMLFile  " + (path + File.separator + name) + " got exception" + e);
        }
        return new ArrayList<>();
    }

    /**
     * Writes <gs> with one <p k=".." v=".."/> per entry in ArrayMap index order, the layout
     * parseIntMap reads back; an empty path returns before any stream is opened.
     */
    private void writeIntMapToPath(String path, ArrayMap<String, Integer> map) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        OutputStream output = null;
        try {
            output = OplusSettings.writeConfig(this.context, path, 0);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(output, "UTF-8");
            serializer.startDocument(null, Boolean.TRUE);
            serializer.startTag(null, "gs");
            for (int i = 0; i < map.size(); i++) {
                String keyPackage = map.keyAt(i);
                Integer keyValue = map.valueAt(i);
                // Entries with a null key are dropped. A null value is written as the text "null",
                // and Integer.valueOf throws on that when read back, so parseIntMap keeps only the
                // entries before it.
                if (keyPackage != null) {
                    serializer.startTag(null, "p");
                    serializer.attribute(null, "k", keyPackage);
                    serializer.attribute(null, "v", String.valueOf(keyValue));
                    serializer.endTag(null, "p");
                }
            }
            serializer.endTag(null, "gs");
            serializer.endDocument();
            // Flushing before the finally closes the stream pushes the buffered XML into the
            // stream from writeConfig.
            serializer.flush();
        } catch (IllegalArgumentException e) {
            Logger.infoAssert("OplusFileUtil", "failed write file " + e);
        } catch (IllegalStateException e) {
            Logger.infoAssert("OplusFileUtil", "failed write file " + e);
        } catch (IOException e) {
            Logger.infoAssert("OplusFileUtil", "failed write file " + e);
        } catch (Exception e) {
            Logger.infoAssert("OplusFileUtil", "failed write file " + e);
        } finally {
            // output is still null if writeConfig threw, so close is guarded.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.infoAssert("OplusFileUtil", "failed close stream " + e);
                }
            }
        }
    }

    /**
     * Same layout as writeIntMapToPath, but each p holds one "att" attribute. Null items are
     * skipped, so [a, null, b] is stored as two elements and reads back as [a, b].
     */
    private void writeStringListToPath(String path, List<String> list) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        OutputStream output = null;
        try {
            output = OplusSettings.writeConfig(this.context, path, 0);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(output, "UTF-8");
            serializer.startDocument(null, Boolean.TRUE);
            serializer.startTag(null, "gs");
            for (int i = 0; i < list.size(); i++) {
                String item = list.get(i);
                if (item != null) {
                    serializer.startTag(null, "p");
                    serializer.attribute(null, "att", item);
                    serializer.endTag(null, "p");
                }
            }
            serializer.endTag(null, "gs");
            serializer.endDocument();
            serializer.flush();
        } catch (IllegalArgumentException e) {
            Logger.infoAssert("OplusFileUtil", "failed write file " + e);
        } catch (IllegalStateException e) {
            Logger.infoAssert("OplusFileUtil", "failed write file " + e);
        } catch (IOException e) {
            Logger.infoAssert("OplusFileUtil", "failed write file " + e);
        } catch (Exception e) {
            Logger.infoAssert("OplusFileUtil", "failed write file " + e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.infoAssert("OplusFileUtil", "failed close stream " + e);
                }
            }
        }
    }

    /**
     * Reads events until END_DOCUMENT and acts only on start tags named p; the gs root is not
     * checked, so p elements at any depth count. A repeated k overwrites the earlier one, so the
     * last value wins.
     */
    private ArrayMap<String, Integer> parseIntMap(InputStream inputStream) {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            String tagName = null;
            String tagValue;
            int event;
            do {
                event = parser.next();
                if (event != XmlPullParser.START_TAG || !"p".equals(parser.getName())) {
                    // continue inside a do-while jumps to the loop condition, so the END_DOCUMENT
                    // test still runs for skipped events.
                    continue;
                }
                tagName = parser.getAttributeValue(null, "k");
                if (tagName != null) {
                    tagValue = parser.getAttributeValue(null, "v");
                    // A p that has k but an empty or missing v is logged and not added.
                    if (!TextUtils.isEmpty(tagValue)) {
                        map.put(tagName, Integer.valueOf(tagValue));
                    }
                    Logger.infoAssert("OplusFileUtil", "readMapFromFileLocked  pkg == " + tagName + ", count = " + tagValue);
                }
            } while (event != XmlPullParser.END_DOCUMENT);
        } catch (NullPointerException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (NumberFormatException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (XmlPullParserException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (IOException e) {
            Logger.infoAssert("OplusFileUtil", "failed IOException " + e);
        } catch (IndexOutOfBoundsException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } finally {
            // The parser closes the stream it was given, so callers must not read from it
            // afterwards.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.infoAssert("OplusFileUtil", "Failed to close state FileInputStream " + e);
                }
            }
        }
        return map;
    }

    /**
     * Parses the layout writeStringListToPath produces, keeping document order and duplicates; on
     * a caught error it returns the items read so far.
     */
    private List<String> parseStringList(InputStream input) {
        List<String> list = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            int event;
            do {
                event = parser.next();
                if (event == XmlPullParser.START_TAG && "p".equals(parser.getName())) {
                    String item = parser.getAttributeValue(null, "att");
                    if (item != null) {
                        list.add(item);
                    }
                }
            } while (event != XmlPullParser.END_DOCUMENT);
        } catch (NullPointerException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (NumberFormatException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (XmlPullParserException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (IOException e) {
            Logger.infoAssert("OplusFileUtil", "failed IOException " + e);
        } catch (IndexOutOfBoundsException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.infoAssert("OplusFileUtil", "Failed to close state FileInputStream " + e);
                }
            }
        }
        return list;
    }

    /**
     * Each start tag other than pkgStatus becomes a key, and the text right after it is parsed as
     * its int. For example <a>0</a><b>2</b> gives a=0 and b=2, and a name seen twice keeps its
     * last value. A null path or name returns an empty map.
     */
    public Map<String, Integer> readPowerConsumeStatus(String path, String name) {
        Map<String, Integer> mPowerConsumeSwitchMap = new ArrayMap<>();
        Logger.debugAssert("OplusFileUtil", "readPowerConsumeOptStatus, path = " + path + ", name = " + name);
        if (path == null || name == null) {
            return mPowerConsumeSwitchMap;
        }
        String filePath = path + File.separator + name;
        InputStream inputStream = null;
        try {
            try {
                inputStream = OplusSettings.readConfig(this.context, filePath, 0);
                if (inputStream == null) {
                    return mPowerConsumeSwitchMap; // no file yet: no package has a mode
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, null);
                // the last parsed value carries over when a tag has no text
                int value = 1;
                // Starting from getEventType rather than next() makes the first event examined the
                // one at the parser's position right after setInput.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String pkg = parser.getName();
                        if (!"pkgStatus".equals(pkg)) {
                            // This consumes the event after the start tag, so the loop's next()
                            // resumes past the text. The parse is skipped when that event is not
                            // text; if no tag was parsed before that, the key gets 1.
                            if (parser.next() == XmlPullParser.TEXT) {
                                value = Integer.parseInt(parser.getText());
                            }
                            Logger.debugAssert("OplusFileUtil", "pkg = " + pkg + " value = " + value);
                            mPowerConsumeSwitchMap.put(pkg, value);
                        }
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                Logger.debugAssert("OplusFileUtil", "readFromPCOXml: Got exception." + e.toString());
            }
            // The finally closes the stream after this result is fixed, and the null check there
            // covers the early return when readConfig gave no stream.
            return mPowerConsumeSwitchMap;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.debugAssert("OplusFileUtil", "readFromSwitchStatusXml: Got exception close xmlReader.");
                }
            }
        }
    }

    /**
     * Opens a plain file with FileInputStream, not through OplusSettings, and parses the same
     * p/att list layout; any caught error yields the items read so far.
     */
    private List<String> readListFromFile(File file) {
        List<String> result = new ArrayList<>();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            int event;
            do {
                event = parser.next();
                if (event == XmlPullParser.START_TAG && "p".equals(parser.getName())) {
                    String item = parser.getAttributeValue(null, "att");
                    if (item != null) {
                        result.add(item);
                    }
                }
            } while (event != XmlPullParser.END_DOCUMENT);
        } catch (NullPointerException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (NumberFormatException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (XmlPullParserException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (IOException e) {
            Logger.infoAssert("OplusFileUtil", "failed IOException " + e);
        } catch (IndexOutOfBoundsException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.infoAssert("OplusFileUtil", "Failed to close state FileInputStream " + e);
                }
            }
        }
        return result;
    }

    /**
     * The path goes to readConfig as given, with no directory join, and is parsed as UTF-8. A null
     * context returns an empty list, and the lock on the singleton makes concurrent calls parse
     * one at a time.
     */
    public List<String> readStringListFromSettings(String path) {
        InputStream inputStream = null;
        List<String> result = new ArrayList<>();
        if (this.context == null) {
            Logger.warn("OplusFileUtil", "readDataFromOplusSettings, invalid context!");
            return result;
        }
        synchronized (instance) {
            try {
                try {
                    inputStream = OplusSettings.readConfig(this.context, path, 0);
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(inputStream, "UTF-8");
                    int event;
                    do {
                        event = parser.next();
                        if (event == XmlPullParser.START_TAG && "p".equals(parser.getName())) {
                            String item = parser.getAttributeValue(null, "att");
                            if (item != null) {
                                result.add(item);
                            }
                        }
                    } while (event != XmlPullParser.END_DOCUMENT);
                } catch (Exception e) {
                    Logger.error("OplusFileUtil", "failed parsing from OplusSettings: " + e);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Logger.error("OplusFileUtil", "Failed to close stream: " + e);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Null checks mirror writeIntMapFile; the joined path is written by writeStringListToPath,
     * which opens the stream with the current context.
     */
    public void writeStringListFile(String path, String name, List<String> source) {
        if (path == null || name == null || source == null) {
            return;
        }
        String filePath = path + File.separator + name;
        writeStringListToPath(filePath, source);
    }

    /**
     * A missing file returns an empty list without taking the lock; only the parse runs under the
     * singleton lock.
     */
    public List<String> readStringListFromPath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return new ArrayList<>();
        }
        synchronized (instance) {
            return readListFromFile(file);
        }
    }

    /**
     * Unlike writeStringListFile, filePath is used as is and the context is checked first. It
     * writes the same gs/p/att layout, skipping null items.
     */
    public void writeStringListToSettings(String filePath, List<String> list) {
        OutputStream output = null;
        if (this.context == null) {
            Logger.warn("OplusFileUtil", "writeDataToOplusSettings, invalid context!");
            return;
        }
        try {
            output = OplusSettings.writeConfig(this.context, filePath, 0);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(output, "UTF-8");
            serializer.startDocument(null, Boolean.TRUE);
            serializer.startTag(null, "gs");
            // list is not null-checked here; a null list throws inside the try and is logged, and
            // the opened stream is still closed in the finally.
            for (int i = 0; i < list.size(); i++) {
                String item = list.get(i);
                if (item != null) {
                    serializer.startTag(null, "p");
                    serializer.attribute(null, "att", item);
                    serializer.endTag(null, "p");
                }
            }
            serializer.endTag(null, "gs");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            Logger.infoAssert("OplusFileUtil", "Failed write to OplusSettings with file path : " + filePath + ", Exception = " + e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.infoAssert("OplusFileUtil", "Failed close stream: " + e);
                }
            }
        }
    }

    /**
     * Reads the fixed file battery/network_status.xml. It returns false when the file is missing,
     * unreadable or has no p element with att, and otherwise returns the parsed value.
     */
    public boolean readNetworkStatus() {
        InputStream inputStream = null;
        boolean result = false;
        String filePath = "battery" + File.separator + "network_status.xml";
        try {
            try {
                inputStream = OplusSettings.readConfig(this.context, filePath, 0);
                if (inputStream != null) {
                    result = parseBooleanValue(inputStream);
                }
            } catch (Exception e) {
                Logger.debugAssert("OplusFileUtil", "readNetworkStatusFile  got exception " + e);
            }
            return result;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes status to the same file readNetworkStatus reads; nothing is written when writeConfig
     * returns null.
     */
    public void saveNetworkStatus(boolean status) {
        Logger.infoAssert("OplusFileUtil", "saveNetworkStatusFile start: " + status);
        OutputStream outputStream = null;
        String filePath = "battery" + File.separator + "network_status.xml";
        try {
            try {
                outputStream = OplusSettings.writeConfig(this.context, filePath, 0);
                if (outputStream != null) {
                    // writeBooleanValue closes this stream itself when it finishes.
                    writeBooleanValue(outputStream, status);
                }
            } catch (Exception e) {
                Logger.infoAssert("OplusFileUtil", "saveNetworkStatusFile got exception: " + e);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes one p element whose att is "true" or "false"; String.valueOf on a boolean never gives
     * null, so the element is always written. The stream is closed in the finally whatever the
     * outcome.
     */
    private void writeBooleanValue(OutputStream output, boolean result) {
        try {
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(output, "utf-8");
                serializer.startDocument(null, Boolean.TRUE);
                serializer.startTag(null, "gs");
                String valueString = String.valueOf(result);
                if (valueString != null) {
                    serializer.startTag(null, "p");
                    serializer.attribute(null, "att", valueString);
                    serializer.endTag(null, "p");
                }
                serializer.endTag(null, "gs");
                // Unlike the list writers there is no explicit flush; the data is pushed out by
                // the serializer's endDocument and the close in the finally.
                serializer.endDocument();
            } catch (IOException e) {
                Logger.infoAssert("OplusFileUtil", "Failed to write IOException: " + e);
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.infoAssert("OplusFileUtil", "Failed to close state FileInputStream " + e);
                }
            }
        }
    }

    /**
     * Every p with att updates result, so the last one wins. Boolean.parseBoolean ignores case and
     * returns true only for "true": att="TRUE" gives true, att="yes" gives false.
     */
    private boolean parseBooleanValue(InputStream input) {
        boolean result = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            int event;
            do {
                event = parser.next();
                if (event == XmlPullParser.START_TAG && "p".equals(parser.getName())) {
                    String attrValue = parser.getAttributeValue(null, "att");
                    if (attrValue != null) {
                        result = Boolean.parseBoolean(attrValue);
                    }
                }
            } while (event != XmlPullParser.END_DOCUMENT);
        } catch (NullPointerException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (NumberFormatException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (XmlPullParserException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } catch (IOException e) {
            Logger.infoAssert("OplusFileUtil", "failed IOException " + e);
        } catch (IndexOutOfBoundsException e) {
            Logger.infoAssert("OplusFileUtil", "failed parsing " + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.infoAssert("OplusFileUtil", "Failed to close state FileInputStream " + e);
                }
            }
        }
        // On a caught error the value from the last p read before it, or false, is returned.
        return result;
    }
}
