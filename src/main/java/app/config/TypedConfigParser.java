/*
 * Reads single typed values into a TypedConfigStore from either a DOM element (parseNodeConfig) or
 * a pull parser positioned on a start tag (parseConfigItem). Both read key, type and val, check
 * the key with isAllowed, then hand off to applyValue, which parses the text by type name and
 * calls the matching put method. The pull path always reads through the element's end tag, whether
 * or not the value is stored.
 */
package app.config;

import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util2.Logger;

/**
 * 支持类型的配置解析
 */
public class TypedConfigParser extends ConfigFilter {

    public TypedConfigParser(String logTag, List<String> configOwnerWhiteList, List<String> configTypeWhiteList) {
        super(logTag, configOwnerWhiteList, configTypeWhiteList);
    }

    /**
     * Numeric text is parsed without a catch, so "abc" for type Integer throws
     * NumberFormatException out to the caller; Boolean gives true only for "true" in any letter
     * case. The debug log follows only a known type, and a null store skips the put but still
     * logs.
     */
    private void applyValue(TypedConfigStore typedConfig, String key, String type, String value) {
        if ("Integer".equals(type)) {
            if (typedConfig != null) {
                typedConfig.putInt(key, Integer.parseInt(value));
            }
        } else if ("Long".equals(type)) {
            if (typedConfig != null) {
                typedConfig.putLong(key, Long.parseLong(value));
            }
        } else if ("Float".equals(type)) {
            if (typedConfig != null) {
                typedConfig.putFloat(key, Float.parseFloat(value));
            }
        } else if ("Boolean".equals(type)) {
            if (typedConfig != null) {
                typedConfig.putBoolean(key, Boolean.parseBoolean(value));
            }
        } else if ("String".equals(type)) {
            if (typedConfig != null) {
                typedConfig.putString(key, value);
            }
        } else {
            Logger.error(tag, "unknown type: " + type);
            return;
        }
        Logger.debugIfDebugEnabled(tag, "config: key=" + key + ", type=" + type + ", val=" + value);
    }

    /**
     * 解析DOM节点中的类型配置
     *
     * @param typedConfig 放到配置对象的配置
     * @param item     DOM节点
     */
    public void parseNodeConfig(TypedConfigStore typedConfig, Node item) {
        // The store is checked before any attribute is read, so a null store makes this call do
        // nothing but log.
        if (typedConfig == null) {
            Logger.error(tag, "typeConfig is null.");
            return;
        }
        Element elem = (Element) item;
        String key = elem.getAttribute("key");
        String type = elem.getAttribute("type");
        String value = elem.getAttribute("val");
        // val takes precedence; the value attribute is read only when val is missing or empty,
        // e.g. val="" value="5" applies 5.
        if (TextUtils.isEmpty(value)) {
            value = elem.getAttribute("value");
        }
        if (key == null || type == null || value == null) {
            return;
        }

        // A key rejected by the whitelist is logged and skipped before any parsing, so its text
        // cannot throw.
        if (!isAllowed(key)) {
            Logger.debugAssert(tag, "not allow parse, key=" + key);
            return;
        }
        applyValue(typedConfig, key, type, value);
    }

    public void parseConfigItem(TypedConfigStore typedConfig, XmlPullParser parser) throws IOException, XmlPullParserException {
        int type;
        // Only an element with exactly three attributes is applied; any other count is skipped
        // without a log.
        if (parser.getAttributeCount() == 3) {
            final String key = parser.getAttributeValue(null, "key");
            String mapType = parser.getAttributeValue(null, "type");
            String value = parser.getAttributeValue(null, "val");
            if (!isAllowed(key)) {
                Logger.debugAssert(tag, "not allow parse, key=" + key);
            } else if (key != null && value != null && mapType != null) {
                applyValue(typedConfig, key, mapType, value);
            }
        }

        // Runs whether or not the value was applied, moving through this element's end tag so the
        // element is fully consumed.
        do {
            type = parser.next();
        } while (type != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT);
    }
}
