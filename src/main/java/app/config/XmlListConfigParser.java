/*
 * Reads typed lists from XML and stores each converted list in a ConfigStore under its key; each
 * list element carries key and type attributes and holds sub elements whose val attribute is one
 * entry. There are two entry points: parseNode walks an already built DOM element, while
 * parseListItem starts with a pull parser on the list's start tag and consumes events up to a
 * config_list end tag. On both paths keys go through the inherited isAllowed check, the type picks
 * a SubItemParser subclass whose convert turns text into a value, and entries that fail to convert
 * are dropped. Only the pull path removes duplicates.
 */
package app.config;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.util2.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlListConfigParser extends ConfigFilter {
    /**
     * Has the same signature as the per-type item methods, so the constructor can store them as
     * lambdas in itemParsers.
     */
    @FunctionalInterface
    interface ItemHandler {
        void handle(ConfigStore listConfig, XmlPullParser xmlPullParser, String key, String type) throws IOException, XmlPullParserException;
    }

    /**
     * Maps a type attribute name to its handler; it is filled in the constructor and read by
     * parseListItem, and the lookup is case-sensitive, so "integer" falls to the unknown-type
     * handler.
     */
    private final Map<String, ItemHandler> itemParsers = new ArrayMap<>();

    /**
     * As an inner class it logs under the enclosing parser's tag; a subclass supplies only
     * convert, which returns null for text it cannot use.
     */
    abstract class SubItemParser<T> {
        abstract T convert(String val);

        /**
         * Called with the pull parser on a sub start tag; the tag must have exactly one attribute,
         * and it must be val with non-empty text, or the result is null.
         */
        private T parseSubItem(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
            T result = null;
            if (xmlPullParser.getAttributeCount() == 1) {
                String attributeValue = xmlPullParser.getAttributeValue(null, "val");
                if (!TextUtils.isEmpty(attributeValue)) {
                    result = convert(attributeValue);
                } else {
                    Logger.error(tag, "parseListSubItem attribute is null");
                }
            } else {
                Logger.error(tag, "parseListSubItem attribute count is not 1");
            }
            // skip to the end tag of this sub item (or end of document)
            int eventType;
            // 3 is XmlPullParser.END_TAG and 1 is END_DOCUMENT; for an empty sub element with a
            // val attribute, the first end tag is the sub's own, so the parser stops just past it.
            do {
                eventType = xmlPullParser.next();
            } while (eventType != 3 && eventType != 1);
            return result;
        }

        /**
         * DOM path: getElementsByTagName returns every sub descendant in document order, and DOM
         * gives an empty string for a missing val, so those are skipped along with values that
         * convert to null; duplicates stay, so vals 3, 1, 3 give [3, 1, 3].
         */
        List<T> parseSubItems(Node node) {
            List<T> subConfigs = new ArrayList<>();
            NodeList childNodes = ((Element) node).getElementsByTagName("sub");
            for (int i = 0; i < childNodes.getLength(); i++) {
                String attribute = ((Element) childNodes.item(i)).getAttribute("val");
                if (!TextUtils.isEmpty(attribute)) {
                    T value = convert(attribute);
                    if (value != null) {
                        subConfigs.add(value);
                    }
                }
            }
            return subConfigs;
        }

        /**
         * Pull path: reads events until an end tag named config_list or the end of the document,
         * parsing each sub start tag met on the way and passing over other start tags.
         */
        List<T> parseItems(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
            List<T> subConfigs = new ArrayList<>();
            AtomicBoolean isEnd = new AtomicBoolean(false);
            int eventType;
            do {
                eventType = xmlPullParser.next();
                // 2 is START_TAG; a non-start event matters only when it is the config_list end
                // tag.
                if (eventType != 2) {
                    if (eventType == 3 && "config_list".equals(xmlPullParser.getName())) {
                        isEnd.set(true);
                    }
                } else if ("sub".equals(xmlPullParser.getName())) {
                    T value = parseSubItem(xmlPullParser);
                    if (value != null) {
                        subConfigs.add(value);
                    }
                }
            } while (!isEnd.get() && eventType != 1);
            // distinct keeps the first occurrence of each equal value, in order, so vals 3, 1, 3
            // give [3, 1].
            return (List) subConfigs.stream().distinct().collect(Collectors.toList());
        }
    }

    public XmlListConfigParser(String tag, List<String> whiteList, List<String> blockList) {
        super(tag, whiteList, blockList);
        this.itemParsers.put("Integer", (listConfig, xmlPullParser, key, type) -> parseIntegerItem(listConfig, xmlPullParser, key, type));
        this.itemParsers.put("Long", (listConfig, xmlPullParser, key, type) -> parseLongItem(listConfig, xmlPullParser, key, type));
        this.itemParsers.put("Float", (listConfig, xmlPullParser, key, type) -> parseFloatItem(listConfig,xmlPullParser, key, type));
        this.itemParsers.put("Boolean", (listConfig, xmlPullParser, key, type) -> parseBooleanItem(listConfig, xmlPullParser, key, type));
        this.itemParsers.put("String", (listConfig, xmlPullParser, key, type) -> parseStringItem(listConfig,xmlPullParser, key, type));
    }

    /**
     * Returns early with a log when listConfig is null; node must be an Element, and a key
     * rejected by isAllowed writes nothing.
     */
    public void parseNode(ConfigStore listConfig, Node node) {
        if (listConfig == null) {
            Logger.error(tag, "listConfig is null.");
            return;
        }
        Element element = (Element) node;
        String key = element.getAttribute("key");
        String type = element.getAttribute("type");
        if (key != null && type != null) {
            if (!this.isAllowed(key)) {
                Logger.debugAssert(tag,"not allow parse, key=" + key);
                return;
            }
            // Each branch stores the list only when at least one entry converted, so a list with
            // no usable sub values leaves listConfig untouched.
            if ("Integer".equals(type)) {
                List<Integer> subConfigs = new IntegerNodeParser(this).parseSubItems(node);
                if (!subConfigs.isEmpty()) {
                    listConfig.putIntList(key, subConfigs);
                }
            } else if ("Long".equals(type)) {
                List<Long> subConfigs = new LongNodeParser(this).parseSubItems(node);
                if (!subConfigs.isEmpty()) {
                    listConfig.putLongList(key, subConfigs);
                }
            } else if ("Float".equals(type)) {
                List<Float> subConfigs = new FloatNodeParser(this).parseSubItems(node);
                if (!subConfigs.isEmpty()) {
                    listConfig.putFloatList(key, subConfigs);
                }
            } else if ("Boolean".equals(type)) {
                List<Boolean> subConfigs = new BooleanNodeParser(this).parseSubItems(node);
                if (!subConfigs.isEmpty()) {
                    listConfig.putBooleanList(key, subConfigs);
                }
            } else if ("String".equals(type)) {
                // Identity converter: String entries are stored as written, and only empty vals
                // are skipped.
                List<String> subConfigs = (new SubItemParser<String>() {
                    @Override
                    String convert(String val) {
                        return val;
                    }
                }).parseSubItems(node);
                if (!subConfigs.isEmpty()) {
                    listConfig.putStringList(key, subConfigs);
                }
            } else {
                Logger.error(tag, "unknown type: " + type);
            }
        }
    }

    /**
     * Runs after parseListItem has read the key and type; the events are consumed up to the
     * config_list end tag even when listConfig is null, but only a non-empty list is stored. The
     * Long, Float, Boolean and String methods follow the same steps.
     */
    private void parseIntegerItem(ConfigStore listConfig, XmlPullParser xmlPullParser, String key, String type) throws IOException, XmlPullParserException {
        List<Integer> result = new IntegerItemParser(this).parseItems(xmlPullParser);
        if (!result.isEmpty()) {
            if (listConfig != null) {
                listConfig.putIntList(key, result);
            }
        } else {
            Logger.debugAssert(tag,"parseIntegerItem key=" + key + ", type=" + type + ",result is null");
        }
    }

    private void parseLongItem(ConfigStore listConfig, XmlPullParser xmlPullParser, String key, String type) throws IOException, XmlPullParserException {
        List<Long> result = new LongItemParser(this).parseItems(xmlPullParser);
        if (!result.isEmpty()) {
            if (listConfig != null) {
                listConfig.putLongList(key, result);
            }
        } else {
            Logger.debugAssert(tag,"parseLongItem key=" + key + ", type=" + type + ",result is null");
        }
    }

    private void parseFloatItem(ConfigStore listConfig, XmlPullParser xmlPullParser, String key, String type) throws IOException, XmlPullParserException {
        List<Float> result = new FloatItemParser(this).parseItems(xmlPullParser);
        if (!result.isEmpty()) {
            if (listConfig != null) {
                listConfig.putFloatList(key, result);
            }
        } else {
            Logger.debugAssert(tag,"parseFloatItem key=" + key + ", type=" + type + ",result is null");
        }
    }

    private void parseBooleanItem(ConfigStore listConfig, XmlPullParser xmlPullParser, String key, String type) throws IOException, XmlPullParserException {
        List<Boolean> result = new BooleanItemParser(this).parseItems(xmlPullParser);
        if (!result.isEmpty()) {
            if (listConfig != null) {
                listConfig.putBooleanList(key, result);
            }
        } else {
            Logger.debugAssert(tag,"parseBooleanItem key=" + key + ", type=" + type + ",result is null");
        }
    }

    private void parseStringItem(ConfigStore listConfig, XmlPullParser xmlPullParser, String key, String type) throws IOException, XmlPullParserException {
        List<String> result = (new SubItemParser<String>() {
            @Override
            String convert(String val) {
                return val;
            }
        }).parseItems(xmlPullParser);
        if (!result.isEmpty()) {
            if (listConfig != null) {
                listConfig.putStringList(key, result);
            }
        } else {
            Logger.debugAssert(tag,"parseStringItem key=" + key + ", type=" + type + ",result is null");
        }
    }

    /**
     * Handles any type without a registered handler: convert returns null for every val, so all
     * entries are dropped, but the events are still consumed so the caller resumes after the
     * config_list end tag.
     */
    private void parseUnknownItem(ConfigStore listConfig, XmlPullParser xmlPullParser, String key, String type) throws IOException, XmlPullParserException {
        Logger.error(tag, "parserUnknownItem key:" + key + ", type:" + type);
        // consume the sub items without keeping any value
        (new SubItemParser<Object>() {
            @Override
            Object convert(String val) {
                return null;
            }
        }).parseItems(xmlPullParser);
    }

    /**
     * Expects the pull parser on a list start tag with exactly two attributes; on a wrong count, a
     * key rejected by isAllowed, or an empty key, it logs and returns without reading further
     * events. isAllowed sees the key before the emptiness check, so it receives null when the key
     * attribute is absent.
     */
    public void parseListItem(ConfigStore listConfig, XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        if (xmlPullParser.getAttributeCount() == 2) {
            String key = xmlPullParser.getAttributeValue(null, "key");
            if (!this.isAllowed(key)) {
                Logger.debugAssert(tag,"not allow parse, key=" + key);
                return;
            }
            if (!TextUtils.isEmpty(key)) {
                String type = xmlPullParser.getAttributeValue(null, "type");
                // A missing or unregistered type falls back to parseUnknownItem, which still
                // consumes the list's sub elements.
                this.itemParsers.getOrDefault(type, (configStore, parser, k, t) ->
                        parseUnknownItem(configStore,parser, k, t))
                        .handle(listConfig, xmlPullParser, key, type);
            } else {
                Logger.error(tag, "parseListItem attribute key is null");
            }
        } else {
            Logger.error(tag, "parseListItem attribute count is not 2");
        }
    }
}
