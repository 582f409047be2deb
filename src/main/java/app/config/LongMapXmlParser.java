/*
 * Long converter for MapConfigParser's pull-parser sub entries; decimal text in long range
 * converts, while text such as "12L" is logged with the owner's tag and yields null.
 */
package app.config;

import app.util2.Logger;

class LongMapXmlParser extends MapConfigParser.SubItemParser<Long> {
    final MapConfigParser owner;
    LongMapXmlParser(MapConfigParser owner) {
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
