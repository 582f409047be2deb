/*
 * Contract for a config parser; getPriority returns 8 unless an implementation overrides it.
 */
package app.config.parser;

import android.util.Pair;

public interface ConfigParser {
    Pair<String, Boolean> getConfigPair();

    String getFileName();

    default int getPriority() {
        return 8;
    }

    int getType();

    void parseContent(String content, boolean remote);
}
