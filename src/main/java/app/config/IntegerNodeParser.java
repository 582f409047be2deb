/*
 * Turns sub element val attributes on XmlListConfigParser's DOM path into Integers, returning null
 * after a log for unparsable text.
 */
package app.config;

import app.util2.Logger;

class IntegerNodeParser extends XmlListConfigParser.SubItemParser<Integer> {
    final XmlListConfigParser owner;

    IntegerNodeParser(XmlListConfigParser owner) {
        // SubItemParser is an inner class, so the owner must be passed in as its enclosing
        // instance.
        owner.super();
        this.owner = owner;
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
