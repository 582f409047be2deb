/*
 * Boolean converter for MapConfigParser's DOM sub entries; owner.super() binds it to that parser,
 * whose tag labels logs. Boolean.valueOf gives true only for "true" in any letter case, else
 * false.
 */
package app.config;

import app.util2.Logger;

class BooleanMapNodeParser extends MapConfigParser.SubItemParser<Boolean> {
    final MapConfigParser owner;
    BooleanMapNodeParser(MapConfigParser owner) {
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
