/*
 * Answers protection questions about packages and processes. Each backing list or map is loaded on
 * first use and then cached for the life of the instance, so config changes after that first use
 * are not seen by the same instance. Subclasses override shouldSkip to exclude packages from
 * isProtected.
 */
package app.filter;

import com.android.internal.util.ArrayUtils;
import com.oplus.app.athena.ProcDetailInfo;

import app.clear.StartupFilterManager;

import containers.Emptyable;

import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import athena.core.AthenaContext;

import app.policy.CareRule;

import app.welnenia.ProcMatcher;
import app.welnenia.ProcessInfoMatcher;

import java.util.List;
import java.util.Map;

public class ProcessFilter {
    // Returns 0 when the process itself is listed, 1 when only its package is listed, 2 otherwise.
    public int matchProcess(ProcDetailInfo detailInfo, boolean skipCheck) {
        // When skipCheck is set, the method returns 2 unless a config is present and its
        // appManager flag is true.
        if (skipCheck && (config == null || !config.appManager)) {
            return 2;
        }
        if (procCache == null) {
            procCache = CommonFilterList.getAllProcDetailMap();
        }
        int result = 2;
        // Lookup is by package and user. Say the cache holds package a, user 0, process a:remote:
        // a:remote returns 0, a returns 1, and a package with no entry returns 2.
        final ProcDetailInfo info = procCache.get(detailInfo.pkgName, detailInfo.userId);
        if (info != null) {
            result = 1;
            if (info.procName.equals(detailInfo.procName)) {
                result = 0;
            }
        }
        return result;
    }

    public int matchProtectList(ProcDetailInfo info) {
        if (info == null) {
            return 2;
        }
        // Uses the same 0, 1 and 2 codes as matchProcess, but over the stage-three map, which is
        // keyed by package alone.
        if (stageProtectMap == null) {
            stageProtectMap = CommonFilterList.loadStageThreeMap();
        }
        List<String> procList = stageProtectMap.get(info.pkgName);
        if (ArrayUtils.isEmpty(procList)) {
            return 2;
        }
        if (ArrayUtils.contains(procList, info.procName)) {
            return 0;
        }
        return 1;
    }
    public boolean matchFilter(ProcDetailInfo detailInfo) {
        if (killFilters == null) {
            killFilters = ProcessInfoMatcher.wrapProcessInfos(StartupFilterManager.getBackgroundProtectConfigList());
        }
        // Returns true as soon as any matcher accepts the process.
        for (ProcMatcher matcher : killFilters) {
            if (matcher.matches(detailInfo)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAllowed(String pkgName) {
        if (allowList == null) {
            allowList = StartupFilterManager.getInstance().getGlobalBlackList();
        }
        return allowList.contains(pkgName);
    }
    public boolean isProtected(String pkgName) {
        // shouldSkip is checked first, so an excluded package returns false before the list is
        // loaded.
        if(shouldSkip(pkgName)) {
            return false;
        }
        if (protectList == null) {
            protectList = StartupFilterManager.getInstance().getRemoveTaskFilterProcessList();
        }
        return protectList.contains(pkgName);
    }

    public boolean isDefaultHome(String pkgName) {
        if (defaultHome == null) {
            // Resolved for the user that is current at the first call. A null result is queried
            // again on the next call because the cache check tests for null.
            defaultHome = DependUtils.getLauncherPackage(AthenaContext.peekInstance().getContext(), NativeMethodWrapper.getCurrentUser());
        }
        return defaultHome != null && defaultHome.equals(pkgName);
    }

    public ProcessFilter() {
    }

    /**
     * With a null config, every matchProcess call that sets skipCheck returns 2.
     */
    public ProcessFilter(CareRule config) {
        this.config = config;
    }

    protected boolean shouldSkip(String pkgName) {
        return false;
    }
    private String defaultHome;
    private List<String> protectList;
    private List<String> allowList;
    private List<ProcMatcher> killFilters;
    private Emptyable<ProcDetailInfo> procCache;
    private Map<String, List<String>> stageProtectMap;
    private CareRule config;
}
