/*
 * Long converter for MapConfigParser's DOM sub entries: Long.valueOf accepts signed decimal text
 * within long range; anything else is logged and returns null, so the entry is skipped.
 */
package app.config;

import app.util2.Logger;

class LongMapNodeParser extends MapConfigParser.SubItemParser<Long> {
    final MapConfigParser owner;
    LongMapNodeParser(MapConfigParser owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    Long convertValue(String value) {
        Long val = null;
        try {
            val = Long.valueOf(value);
        } catch (NumberFormatException e) {
            Logger.errorThrowable(owner.tag, value + " is not long", e);
        }
        return val;
    }
}
