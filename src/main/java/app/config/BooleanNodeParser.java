/*
 * Converts each sub element's val attribute on the DOM path of XmlListConfigParser.parseNode into
 * a Boolean; "TRUE" or "true" gives true, while other text such as "yes" gives false.
 */
package app.config;

import app.util2.Logger;

class BooleanNodeParser extends XmlListConfigParser.SubItemParser<Boolean> {
    final XmlListConfigParser owner;

    BooleanNodeParser(XmlListConfigParser xmlListConfigParser) {
        xmlListConfigParser.super();
        this.owner = xmlListConfigParser;
    }

    @Override
    Boolean convert(String val) {
        try {
            return Boolean.valueOf(val);
        } catch (NumberFormatException e) {
            Logger.errorThrowable(owner.tag, val + " is not boolean", e);
            return null;
        }
    }
}
