/*
 * Float converter for MapConfigParser's DOM sub entries; text that Float.valueOf rejects, such as
 * "" or "abc", is logged under the owner's tag and returned as null, so the entry is dropped.
 */
package app.config;

import app.util2.Logger;

class FloatMapNodeParser extends MapConfigParser.SubItemParser<Float> {
    final MapConfigParser owner;
    FloatMapNodeParser(MapConfigParser owner) {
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
