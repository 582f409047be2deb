/*
 * Sets up SysClearConfigParser for sys_custom_clear_config.xml with type 6 and priority 2. Its
 * onParseStart only logs and does not call super, so the parent's start step is skipped.
 */
package app.clear;

import app.util2.Logger;

public class SccParser extends SysClearConfigParser {
    public SccParser() {
        super("SCCC_Parser", "sys_custom_clear_config.xml", "sys_custom_clear_config");
    }

    @Override
    protected void onParseStart(boolean z) {
        Logger.debugAssert("SCCC_Parser", "clear config before parse");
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
        return "sys_custom_clear_config";
    }
}
