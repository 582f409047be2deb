/*
 * Reads typed map configuration into a ConfigStore2, either from a DOM element through
 * parseMapElement or from a pull parser positioned on a map's start tag through parseMapItem. Both
 * paths check the map key with isAllowed, pick a value converter by the type attribute (Integer,
 * Long, Float, Boolean or String) and collect the key and val attributes of sub elements into a
 * map. Entries whose value fails to convert are dropped, and an empty result is never stored. On
 * the pull path, once a handler is dispatched, the element is read through its config_map end tag,
 * even for an unknown type, so the caller's parser stays in step.
 */
package app.config;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util2.Logger;

/**
 * Map类型的配置解析
 */
public class MapConfigParser extends ConfigFilter {
    /**
     * Pull-path handlers keyed by the exact, case-sensitive type attribute; types missing from
     * this table go to parseUnknownItem through getOrDefault in parseMapItem.
     */
    private Map<String, ItemParser> parsers = new ArrayMap<>();

    /**
     * Registers the five handlers; each lambda calls an instance method, so every handler logs
     * with this parser's tag.
     */
    public MapConfigParser(String logTag, List<String> configOwnerWhiteList, List<String> configTypeWhiteList) {
        super(logTag, configOwnerWhiteList, configTypeWhiteList);
        parsers.put("Integer", (store, parser, key, type) -> parseIntegerItem(store, parser, key, type));
        parsers.put("Long", (store, parser, key, type) -> parseLongItem(store, parser, key, type));
        parsers.put("Float", (store, parser, key, type) -> parseFloatItem(store, parser, key, type));
        parsers.put("Boolean", (store, parser, key, type) -> parseBooleanItem(store, parser, key, type));
        parsers.put("String", (store, parser, key, type) -> parseStringItem(store, parser, key, type));
    }

    /**
     * Reads the map body from the pull parser before looking at store, so a null store still
     * leaves the parser past the map; only a non-empty result is put under mapKey, and an empty
     * one, e.g. every sub value rejected, is only logged.
     */
    private void parseBooleanItem(ConfigStore2 store, XmlPullParser parser, String mapKey, String type) throws IOException, XmlPullParserException{
        BooleanMapXmlParser booleanMapXmlParser = new BooleanMapXmlParser(this);
        Map<String, Boolean> result = booleanMapXmlParser.parseMap(parser);
        if (!result.isEmpty()) {
            if (store != null) {
                store.putBooleanMap(mapKey, result);
            }
        } else {
            Logger.debugAssert(tag, "parseBooleanItem key=" + mapKey + ", type=" + type + ",result is null");
        }
    }

    /**
     * Same flow as parseBooleanItem with Float values; unparsable numbers were already logged and
     * dropped by the converter.
     */
    private void parseFloatItem(ConfigStore2 store, XmlPullParser parser, String mapKey, String type) throws IOException, XmlPullParserException{
        FloatMapXmlParser floatMapXmlParser = new FloatMapXmlParser(this);
        Map<String, Float> result = floatMapXmlParser.parseMap(parser);
        if (!result.isEmpty()) {
            if (store != null) {
                store.putFloatMap(mapKey, result);
            }
        } else {
            Logger.debugAssert(tag, "parseFloatItem key=" + mapKey + ", type=" + type + ",result is null");
        }
    }

    /**
     * Same flow as parseBooleanItem with Integer values; for subs a=1 and b=x the stored map is
     * {a=1}.
     */
    private void parseIntegerItem(ConfigStore2 store, XmlPullParser parser, String mapKey, String type)throws IOException, XmlPullParserException{
        IntegerMapXmlParser integerMapXmlParser = new IntegerMapXmlParser(this);
        Map<String, Integer> result = integerMapXmlParser.parseMap(parser);
        if (!result.isEmpty()) {
            if (store != null) {
                store.putIntegerMap(mapKey, result);
            }
        } else {
            Logger.debugAssert(tag, "parseIntegerItem key=" + mapKey + ", type=" + type + ",result is null");
        }
    }

    /**
     * Same flow as parseBooleanItem with Long values; the map is consumed even when store is null.
     */
    private void parseLongItem(ConfigStore2 store, XmlPullParser parser, String mapKey, String type)throws IOException, XmlPullParserException{
        LongMapXmlParser longMapXmlParser = new LongMapXmlParser(this);
        Map<String, Long> result = longMapXmlParser.parseMap(parser);
        if (!result.isEmpty()) {
            if (store != null) {
                store.putLongMap(mapKey, result);
            }
        } else {
            Logger.debugAssert(tag, "parseLongItem key=" + mapKey + ", type=" + type + ",result is null");
        }
    }

    /**
     * String values need no conversion, so an anonymous SubItemParser returns the text as is;
     * empty values were already filtered out in parseSubItem.
     */
    private void parseStringItem(ConfigStore2 store, XmlPullParser parser, String mapKey, String type)throws IOException, XmlPullParserException{
        SubItemParser<String> stringMapXmlParser = new SubItemParser<String>() {
            @Override
            String convertValue(String subValue) {
                return subValue;
            }
        };
        Map<String, String> result = stringMapXmlParser.parseMap(parser);
        if (!result.isEmpty()) {
            if (store != null) {
                store.putStringMap(mapKey, result);
            }
        } else {
            Logger.debugAssert(tag, "parseStringItem key=" + mapKey + ", type=" + type + ",result is null");
        }
    }

    /**
     * Still reads the map body, discarding every entry because convertValue returns null, so the
     * parser ends after the config_map end tag just as for known types.
     */
    private void parseUnknownItem(ConfigStore2 store, XmlPullParser parser, String mapKey, String type)throws IOException, XmlPullParserException{
        Logger.error(tag, "parserUnknownItem key:" + mapKey + ", type:" + type);
        SubItemParser<Object> subItemParser = new SubItemParser<Object>() {
            @Override
            Object convertValue(String value) {
                return null;
            }
        };

        subItemParser.parseMap(parser);
    }

    /**
     * DOM counterpart of parseMapItem: reads key and type from the element and collects its sub
     * descendants; no stream position is involved, so early returns leave nothing half-read.
     */
    public void parseMapElement(ConfigStore2 store, Node item)  {
        if (store == null) {
            Logger.error(tag, "mapConfig is null.");
            return;
        }
        // The node must be an Element; any other Node type fails this cast with
        // ClassCastException.
        Element elem = (Element) item;
        String mapKey = elem.getAttribute("key");
        String mapType = elem.getAttribute("type");
        if (mapKey == null || mapType == null) {
            return;
        }

        // The whitelist check comes before type dispatch, so a rejected key neither stores
        // anything nor logs a type error.
        if (!isAllowed(mapKey)) {
            Logger.debugAssert(tag, "not allow parse, key=" + mapKey);
            return;
        }

        // Type names must match exactly, as on the pull path; e.g. type "integer" falls through to
        // the unknown-type log.
        if ("Integer".equals(mapType)) {
            IntegerMapNodeParser parser = new IntegerMapNodeParser(this);
            Map<String, Integer> map = parser.parseNodeMap(item);
            if (!map.isEmpty()) {
                store.putIntegerMap(mapKey, map);
            }
        } else if ("Long".equals(mapType)) {
            LongMapNodeParser parser = new LongMapNodeParser(this);
            Map<String, Long> map = parser.parseNodeMap(item);
            if (!map.isEmpty()) {
                store.putLongMap(mapKey, map);
            }
        } else if ("Float".equals(mapType)) {
            FloatMapNodeParser parser = new FloatMapNodeParser(this);
            Map<String, Float> map = parser.parseNodeMap(item);
            if (!map.isEmpty()) {
                store.putFloatMap(mapKey, map);
            }
        } else if ("Boolean".equals(mapType)) {
            BooleanMapNodeParser parser = new BooleanMapNodeParser(this);
            Map<String, Boolean> map = parser.parseNodeMap(item);
            if (!map.isEmpty()) {
                store.putBooleanMap(mapKey, map);
            }
        } else if ("String".equals(mapType)) {
            SubItemParser<String> subItemParser = new SubItemParser<String>() {
                @Override
                String convertValue(String subValue) {
                    return subValue;
                }
            };
            Map<String, String> map = subItemParser.parseNodeMap(item);
            if (!map.isEmpty()) {
                store.putStringMap(mapKey, map);
            }
        } else {
            // An unknown type stores nothing, and its sub elements are not read.
            Logger.error(tag, "unknown type: " + mapType);
        }
    }

    /**
     * Expects the parser on a map start tag carrying exactly the key and type attributes. When the
     * count differs, or the key is rejected or empty, it returns without advancing, leaving the
     * map body for the caller; otherwise the chosen handler reads through the matching config_map
     * end tag.
     */
    public void parseMapItem(ConfigStore2 store, XmlPullParser parser) throws IOException, XmlPullParserException{
        if (parser.getAttributeCount() == 2) {
            String mapKey = parser.getAttributeValue(null, "key");
            if (!isAllowed(mapKey)) {
                Logger.debugAssert(tag, "not allow parse, key=" + mapKey);
                return;
            }
            if (!TextUtils.isEmpty(mapKey)) {
                String type = parser.getAttributeValue(null, "type");
                // An unlisted type, e.g. "Double", falls back to parseUnknownItem, which still
                // reads the body so the stream stays aligned.
                parsers.getOrDefault(type, (store2, parser1, mapKey1, type1) ->
                                parseUnknownItem(store2, parser1, mapKey1, type1))
                        .parse(store, parser, mapKey, type);

                Logger.debugIfDebugEnabled(tag, "map config: key=" + mapKey + ", type=" + type);
            } else {
                Logger.error(tag, "parseMapItem attribute key is null");
            }
        } else {
            Logger.error(tag, "parseMapItem attribute count is not 2");
        }
    }

    /**
     * Handler signature shared by the parsers table; each handler reads one map body from the pull
     * parser and stores it under key.
     */
    @FunctionalInterface
    interface ItemParser {
        void parse(ConfigStore2 store, XmlPullParser parser, String key, String type) throws IOException, XmlPullParserException;
    }

    /**
     * Inner, non-static class, so every instance carries an enclosing MapConfigParser whose tag it
     * logs with; subclasses outside this file create that link with owner.super(). parseMap and
     * parseNodeMap are the entry points, and convertValue is the only per-type part.
     */
    abstract class SubItemParser<T> {

        /**
         * Returns the typed value for a sub element's val text, or null to leave that entry out of
         * the map.
         */
        abstract T convertValue(String value);

        /**
         * Reads one sub element at the parser's current start tag and returns its key and
         * converted value, or null when the attribute count is not exactly two, key or val is
         * empty, or conversion fails.
         */
        private Pair<String, T> parseSubItem(XmlPullParser parser) throws IOException, XmlPullParserException {
            Pair<String, T> res = null;
            int type;
            if (parser.getAttributeCount() == 2) {
                String subKey = parser.getAttributeValue(null, "key");
                String subValue = parser.getAttributeValue(null, "val");
                if (!TextUtils.isEmpty(subKey) && !TextUtils.isEmpty(subValue)) {
                    T value = convertValue(subValue);
                    if (value != null) {
                        res = Pair.create(subKey, value);
                    }
                } else {
                    Logger.error(tag, "parseMapSubItem attribute is null");
                }
            } else {
                Logger.error(tag, "parseMapSubItem attribute count is not 2");
            }

            // Advances through the sub element's end tag even when the entry was rejected, so
            // parseMap never sees that END_TAG; for <sub .../> the first next() already returns
            // it.
            do {
                type = parser.next();
            } while (type != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT);

            return res;
        }

        /**
         * Builds the map from a DOM element; absent attributes come back from getAttribute as
         * empty strings, which are then passed to convertValue.
         */
        Map<String, T> parseNodeMap(Node item) {
            Map<String, T> map = new ArrayMap<>();
            Element elem = (Element) item;
            // getElementsByTagName matches sub elements at any depth below item, in document
            // order, so a later duplicate key overwrites an earlier one.
            NodeList list = elem.getElementsByTagName("sub");
            for (int i = 0; i < list.getLength(); i++) {
                Node subValue = list.item(i);
                Element subValueElem = (Element) subValue;
                String subKey = subValueElem.getAttribute("key");
                String subValStr = subValueElem.getAttribute("val");
                if (subKey != null && subValStr != null) {
                    T subVal = convertValue(subValStr);
                    if (subVal != null) {
                        map.put(subKey, subVal);
                    }
                }
            }

            return map;
        }

        /**
         * Called with the parser on the map's start tag; loops until the config_map end tag or end
         * of document. Start tags other than sub are passed over but their descendants are still
         * scanned, so a nested sub is collected too, and a repeated key keeps the last value.
         */
        Map<String, T> parseMap(XmlPullParser parser) throws IOException, XmlPullParserException {
            Map<String, T> map = new ArrayMap<>();
            int type;
            // Completion flag set by the config_map end tag; the loop also stops at END_DOCUMENT
            // so truncated input cannot loop forever.
            AtomicBoolean isComplete = new AtomicBoolean(false);
            do {
                type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    if ("sub".equals(parser.getName())) {
                        Pair<String, T> subItem = parseSubItem(parser);
                        if (subItem != null) {
                            map.put(subItem.first, subItem.second);
                        }
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    // Only a config_map end tag ends the map; other end tags, such as those of
                    // non-sub children, are skipped.
                    if ("config_map".equals(parser.getName())) {
                        isComplete.set(true);
                    }
                }
            } while (!isComplete.get() && type != XmlPullParser.END_DOCUMENT);

            return map;
        }
    }
}
