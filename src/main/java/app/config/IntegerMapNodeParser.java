/*
 * Integer converter for MapConfigParser's DOM sub entries: decimal text within int range, e.g.
 * "42" or "-7", converts; "1.5", "" or "3000000000" is logged and yields null, dropping the entry.
 */
package app.config;

import app.util2.Logger;

class IntegerMapNodeParser extends MapConfigParser.SubItemParser<Integer> {
    final MapConfigParser owner;
    IntegerMapNodeParser(MapConfigParser owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    Integer convertValue(String value) {
        Integer val = null;
        try {
            val = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            Logger.errorThrowable(owner.tag, value + " is not integer", e);
        }
        return val;
    }
}
