/*
 * Converts val text from XmlListConfigParser's pull-parser path into a Long; "3000000000" fits,
 * while "1.5" throws NumberFormatException, which is logged under the owner's tag and returned as
 * null.
 */
package app.config;

import app.util2.Logger;

class LongItemParser extends XmlListConfigParser.SubItemParser<Long> {
    final XmlListConfigParser owner;

    LongItemParser(XmlListConfigParser xmlListConfigParser) {
        xmlListConfigParser.super();
        this.owner = xmlListConfigParser;
    }

    @Override
    Long convert(String val) {
        try {
            return Long.valueOf(val);
        } catch (NumberFormatException e) {
            Logger.errorThrowable(owner.tag, val + " is not long", e);
            return null;
        }
    }
}
