/*
 * Integer converter for MapConfigParser's pull-parser sub entries: Integer.valueOf accepts signed
 * decimal text within int range; anything else is logged under the owner's tag and returns null.
 */
package app.config;

import app.util2.Logger;

class IntegerMapXmlParser extends MapConfigParser.SubItemParser<Integer> {
    final MapConfigParser owner;
    IntegerMapXmlParser(MapConfigParser owner) {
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
