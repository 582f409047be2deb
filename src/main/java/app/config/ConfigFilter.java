package app.config;

import app.process.ProcessInfoTracker;
import app.util.CollectionUtils;
import athena.core.AthenaContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ConfigFilter {
    private List<String> whiteList;
    private List<String> blackList;

    String tag;

    /**
     * Lists are copied so later changes to the caller's lists do not affect filtering; a null list
     * stays null.
     */
    ConfigFilter(String tag, List<String> whiteList, List<String> blackList) {
        this.tag = tag;
        if (whiteList != null) {
            this.whiteList = new ArrayList<>(whiteList);
        }
        if (blackList != null) {
            this.blackList = new ArrayList<>(blackList);
        }
    }

    /**
     * 两个列表都为空时全部允许。
     * 主进程中：key 在 whiteList 中且不在 blackList 中时不允许；
     * 子进程中：key 在 blackList 中且不在 whiteList 中时不允许；
     * 其余情况都允许。
     */
    boolean isAllowed(String key) {
        if (blackList == null && whiteList == null) {
            return true;
        }
        // The check is inverted by the return below: outside the main process a key listed in
        // whiteList and absent from blackList is rejected, and the reverse holds in the main process.
        boolean allow = ProcessInfoTracker.isNotMainProcess(AthenaContext.peekInstance().getContext())
                ? !CollectionUtils.contains(blackList, key) && CollectionUtils.contains(whiteList, key)
                : !CollectionUtils.contains(whiteList, key) && CollectionUtils.contains(blackList, key);
        return !allow;
    }
}
