/*
 * Converts each sub element's val text read on XmlListConfigParser's pull-parser path into a
 * Float; text that Float.valueOf rejects, such as "abc", is logged under the owner's tag and
 * yields null, which parseItems drops.
 */
package app.config;

import app.util2.Logger;

class FloatItemParser extends XmlListConfigParser.SubItemParser<Float> {
    final XmlListConfigParser owner;

    FloatItemParser(XmlListConfigParser xmlListConfigParser) {
        xmlListConfigParser.super();
        this.owner = xmlListConfigParser;
    }

    @Override
    Float convert(String val) {
        try {
            return Float.valueOf(val);
        } catch (NumberFormatException e) {
            Logger.errorThrowable(owner.tag, val + " is not float", e);
            return null;
        }
    }
}
