/*
 * Converts val text from XmlListConfigParser's pull-parser path into an Integer; out-of-range text
 * such as "3000000000" throws NumberFormatException, which is logged under the owner's tag and
 * becomes null, so parseItems skips it.
 */
package app.config;

import app.util2.Logger;

class IntegerItemParser extends XmlListConfigParser.SubItemParser<Integer> {
    final XmlListConfigParser owner;

    IntegerItemParser(XmlListConfigParser xmlListConfigParser) {
        xmlListConfigParser.super();
        this.owner = xmlListConfigParser;
    }

    @Override
    Integer convert(String val) {
        try {
            return Integer.valueOf(val);
        } catch (NumberFormatException e) {
            Logger.errorThrowable(owner.tag, val + " is not integer", e);
            return null;
        }
    }
}
