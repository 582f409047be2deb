/*
 * Boolean converter for MapConfigParser's pull-parser sub entries, tied to its owner through
 * owner.super(); text equal to "true" ignoring case yields true, any other text yields false.
 */
package app.config;

import app.util2.Logger;

class BooleanMapXmlParser extends MapConfigParser.SubItemParser<Boolean> {
    final MapConfigParser owner;
    BooleanMapXmlParser(MapConfigParser owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    Boolean convertValue(String value) {
        Boolean val;
        try {
            val = Boolean.valueOf(value);
        } catch (NumberFormatException e) {
            val = null;
            Logger.errorThrowable(owner.tag, value + " is not boolean", e);
        }
        return val;
    }
}
