/*
 * A process filter in which packages listed under low_mem_remove_task_clear_process are never
 * reported as protected by isProtected. The list is loaded on the first check and cached for the
 * life of the instance, with EMPTY_LIST passed as the default value.
 */
package app.filter;

import app.clear.ClearConfigHelper;
import app.policy.CareRule;

import java.util.ArrayList;
import java.util.List;

public class LowMemProcessFilter extends ProcessFilter {
    public LowMemProcessFilter(CareRule config) {
        super(config);
    }

    @Override
    protected boolean shouldSkip(String pkgName) {
        if (lowMemList == null) {
            lowMemList = ClearConfigHelper.getInstance().getStringListInto("low_mem_remove_task_clear_process", EMPTY_LIST);
        }
        return lowMemList.contains(pkgName);
    }
    private List<String> lowMemList;
    private static final List<String> EMPTY_LIST = new ArrayList<>();
}
