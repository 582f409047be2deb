/*
 * Sets up the base parser with the log tag, file name and root tag of the custom config list, and
 * reports type 6 and priority 2.
 */
package app.clear;

import app.util2.Logger;

public class SaccConfigParser extends AthenaConfigParser {
    public SaccConfigParser() {
        super("SACC_Parser", "sys_athena_custom_config_list.xml", "sys_athena_custom_config_list");
    }

    @Override
    protected void onParseStart(boolean sourceFileChange) {
        // This hook only logs. The superclass version is not called.
        Logger.debugAssert("SACC_Parser", "clear config before parse");
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public String getFileName() {
        return "sys_athena_custom_config_list";
    }
}
