/*
 * Fills the inherited keep-type table with process matchers built from one CareRule, one group per
 * numeric category id. addRules adds five package-name lists, an auto-test matcher and a
 * persistent-process matcher every time it runs. It adds the recent-task list and the user-package
 * list only when the rule turns them on. The matchers are evaluated later by whoever reads the
 * table, so the two lambda-style matchers run at match time rather than while the table is built.
 */
package app.athena.action;

import app.policy.CareRule;

import com.oplus.app.athena.ProcDetailInfo;

import java.util.Collections;

import app.welnenia.PackageNameMatcher;
import app.welnenia.ProcMatcher;
import app.welnenia.ProcessInfoMatcher;
import app.filter.CommonFilterList;
import app.util2.AppLists;
import athena.core.AthenaContext;

/**
 * Builds the process filters for one CareRule. Each addConditions key pairs a category id with its
 * matchers.
 */
public class ProcessFilterRules extends KeepTypeTable {
    /**
     * Rule whose persist, recentLock and filterType fields decide the optional groups; when it is
     * null, addRules returns at once.
     */
    private final CareRule filterConfig;

    ProcessFilterRules(String name,CareRule config) {
        super(name);
        filterConfig = config;
    }

    /**
     * True for a package with the auto-test prefix or one of three fixed names; a null info or
     * null package name gives false instead of throwing.
     */
    private static boolean isAutoTestProcess(ProcDetailInfo info) {
        if (info == null || info.pkgName == null) {
            return false;
        }
        return (info.pkgName.startsWith("com.oplus.autotest.")
                || "com.oplus.ScoreAppMonitor".equals(info.pkgName)
                || "com.oplus.qetest".equals(info.pkgName)
                || "com.oplus.qemonitor".equals(info.pkgName));
    }

    /**
     * Returns before clear() when there is no rule, so a null rule leaves whatever the table held
     * before.
     */
    void addRules() {
        if (filterConfig == null) {
            return;
        }
        clear();

        // 自定义名单
        addConditions(5,
                PackageNameMatcher.wrapPackageNames(CommonFilterList.getCustomizeProtectList(AthenaContext.peekInstance().getContext())));

        // 持久化名单
        addConditions(11,
                PackageNameMatcher.wrapPackageNames(CommonFilterList.getPersistProtectList()));

        // 常用名单
        addConditions(32,
                PackageNameMatcher.wrapPackageNames(CommonFilterList.getCommonPackageList()));

        // 额外保护名单
        addConditions(39,
                PackageNameMatcher.wrapPackageNames(CommonFilterList.getExtraProtectList()));

        // The force-protected group is the only one built from AppLists rather than
        // CommonFilterList.
        addConditions(37,
                PackageNameMatcher.wrapPackageNames(AppLists.getForceProtectedList()));

        // AutoTest 过滤
        addConditions(46, Collections.singletonList((ProcMatcher) info -> isAutoTestProcess(info)));

        // Reads filterConfig.persist each time it matches, so it follows the rule's current flag;
        // it matches only when both the process and the rule are marked persist.
        addConditions(13, Collections.singletonList(new ProcMatcher() {
            @Override
            public boolean matches(ProcDetailInfo info) {
                return info.persist && filterConfig.persist;
            }
        }));

        if (filterConfig.recentLock) {
            // 保持最近任务
            final boolean isAlloUserFilterList = false;
            // The recent-task group 22 exists only when recentLock is set, and it always passes
            // false to getAllUsersFilterList.
            addConditions(22, ProcessInfoMatcher.wrapProcessInfos(CommonFilterList.getAllUsersFilterList(isAlloUserFilterList)));
        }

        // filterType acts as both switch and argument: zero or negative skips group 6, while 3,
        // for example, adds the user packages returned for 3.
        if (filterConfig.filterType > 0) {
            addConditions(6, PackageNameMatcher.wrapPackageNames(CommonFilterList.getUserPackages(filterConfig.filterType)));
        }
    }
}
