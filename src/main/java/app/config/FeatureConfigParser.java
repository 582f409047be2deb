/*
 * Parses one feature element from XML into FeatureFlags, gated by the white and black list check
 * inherited from ConfigFilter, and leaves the parser at the next end tag.
 */
package app.config;

import java.io.IOException;
import java.util.List;

import app.util2.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeatureConfigParser extends ConfigFilter {

    public FeatureConfigParser(String tag, List<String> whiteList, List<String> blackList) {
        super(tag, whiteList, blackList);
    }

    /**
     * 先读取 Attribute 的数量，必须为2，否则不解析数据. 读取 key 和 val 属性。
     * key 允许解析时，将 val 按 boolean 解析并写入 flags。
     * 最后一直读取到结束标签或文档结尾。
     */
    public void readFeature(FeatureFlags flags, XmlPullParser pullParser)
            throws IOException, XmlPullParserException {
        if (pullParser.getAttributeCount() == 2) {
            String key = pullParser.getAttributeValue(null, "key");  // parse key attribute
            String value = pullParser.getAttributeValue(null, "val"); // parse value attribute
            if (isAllowed(key)) {
                Logger.debugIfDebugEnabled(tag, "feature config: key=" + key + ", state=" + value);

                if (key != null && value != null) {
                    // parseBoolean yields true only for "true" in any letter case, so any other
                    // text, such as "1", sets the flag to false.
                    boolean isEnable = Boolean.parseBoolean(value);
                    if (flags != null) {
                        flags.setBoolean(key, isEnable);
                    }
                }
            } else {
                Logger.debugAssert(tag, "not allow parse, key=" + key);
            }
        }

        // read end tag
        int tag;
        // Consumes events until the first END_TAG or END_DOCUMENT. For an element without children
        // that is its own end tag; otherwise the end tag of a nested child stops the loop.
        while (true) {
            tag = pullParser.next();
            if (tag == XmlPullParser.END_TAG || tag == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }
}
