package com.oplus.athena.client.action.oplusguardelf;

import java.util.List;

/**
 * Reads guard-elf's screen-off list files (e.g. screenoff_restrict.xml) from its settings folder.
 */
public class ScreenOffConfig {
    /**
     * Eager singleton; load keeps no state, so one shared instance serves every caller.
     */
    private static final ScreenOffConfig INSTANCE = new ScreenOffConfig();

    public static ScreenOffConfig getInstance() {
        return INSTANCE;
    }

    /** The list the file holds; empty when it was never written. */
    public List<String> load(String name) {
        return OplusSettingsXmlStore.getInstance().readStringListFile(XmlStore.DIR, name);
    }
}
