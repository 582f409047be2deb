/*
 * Float converter for MapConfigParser's pull-parser sub entries; a value Float.valueOf cannot
 * parse, e.g. "x1", is logged with the owner's tag and yields null, so the map skips it.
 */
package app.config;

import app.util2.Logger;

class FloatMapXmlParser extends MapConfigParser.SubItemParser<Float> {
    final MapConfigParser owner;
    FloatMapXmlParser(MapConfigParser owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    Float convertValue(String value) {
        Float val = null;
        try {
            val = Float.valueOf(value);
        } catch (NumberFormatException e) {
            Logger.errorThrowable(owner.tag, value + " is not float", e);
        }
        return val;
    }
}
