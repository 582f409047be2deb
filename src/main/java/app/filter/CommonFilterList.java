/*
 * Static helpers that build protection and filter lists from several sources: StartupFilterManager
 * config, OplusWhiteListManager stage lists, per-user bundles from ConfigInfoStore, the
 * recent-lock config and a customization XML file. Per-user lookups turn package names into
 * AppCareInfo items through buildFilterItem, which picks its source by whether the code runs in
 * the main process. Names it cannot resolve are dropped. Lists from different sources are merged
 * with CommonUtils.union.
 */
package app.filter;

import android.app.OplusWhiteListManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Singleton;

import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.util.OplusCommonConfig;

import athena.core.AthenaContext;
import app.boot.ProcessCacheManager;
import process.info.AppCareInfo;
import app.clear.StartupFilterManager;
import containers.Emptyable;
import app.helper.ConfigInfoStore;
import app.helper.NativeMethodWrapper;
import app.process.ProcessInfoTracker;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.AppLists;
import app.util2.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CommonFilterList {
    public static List<String> getPersistProtectList() {
        List<String> result = new ArrayList<>();
        List<String> listA = StartupFilterManager.getInstance().getAgWhiteList();
        if (listA != null) {
            result.addAll(listA);
        }
        // Engineering packages are added only when the aging property is true.
        if (!NativeMethodWrapper.getBooleanSystemProperty("sys.oplus.eng.aging", false)) {
            return result;
        }
        return CommonUtils.union(result, AppLists.engineerPackages);
    }

    public static List<AppCareInfo> getAllUsersFilterList(boolean preferHome) {
        List<Integer> userList = CommonUtils.listRunningUsers();
        List<AppCareInfo> data = new ArrayList<>();
        for (int user : userList) {
            // User 999 is skipped here and in getAllProcDetailMap, but not in
            // getRecentLockListAllUsers.
            if (user == 999) {
                continue;
            }
            List<AppCareInfo> tmpData = loadUserFilterList(preferHome, user);
            if (!CollectionUtils.isEmpty(tmpData)) {
                data.addAll(tmpData);
            }
        }
        // The same item can come from several users or sources; distinct removes repeats by
        // AppCareInfo.equals.
        return data.stream().distinct().collect(Collectors.toList());
    }

    public static Emptyable<ProcDetailInfo> getAllProcDetailMap() {
        List<Integer> userList = CommonUtils.listRunningUsers();
        Emptyable<ProcDetailInfo> data = new Emptyable<>();
        for (int user : userList) {
            if (user == 999) {
                continue;
            }
            Emptyable<ProcDetailInfo> tmpData = loadUserProcMap(user);
            // Entries are keyed by package and user, so each user's entries are kept apart.
            if (!CollectionUtils.isEmptyable(tmpData)) {
                data.putAll(tmpData);
            }
        }
        return data;
    }

    public static List<String> loadStageOneList(Context context) {
        return new OplusWhiteListManager(context).getStageProtectList(11);
    }

    /**
     * Sources are tried in a fixed order: the per-process bundle list, then the package string
     * list, then the built-in sensitive packages. The last applies only if nothing has resolved by
     * that point.
     */
    public static List<AppCareInfo> loadUserFilterList(boolean skipProc, int userId) {
        List<AppCareInfo> convertList = new ArrayList<>();
        List<Bundle> procList = ConfigInfoStore.getConfigBundleList("appmanager_persist_proc_list", "appmanager_persist_proc_list", userId);
        if (!CollectionUtils.isEmpty(procList)) {
            procList.forEach((bundle) -> addBundleToList(skipProc, userId, convertList, bundle));
        } else {
            List<String> pkgList = ConfigInfoStore.getConfigStringList("appmanager_persist_package_list", "appmanager_persist_package_list", userId);
            if (!pkgList.isEmpty()) {
                pkgList.forEach((pkg) -> addPackageToList(userId, convertList, pkg));
            }
            // This also covers a package list that is non-empty but whose names all fail to
            // resolve.
            if (convertList.isEmpty()) {
                Logger.debugAssert(TAG, "failed to get list from AppManager.");
                AppLists.sensitivePackages.forEach((pkg) -> addDefaultPackageToList(userId, convertList, pkg));
            }
        }
        return convertList;
    }

    public static Emptyable<ProcDetailInfo> loadUserProcMap(int userId) {
        Emptyable<ProcDetailInfo> data = new Emptyable<>();
        List<Bundle> procList = ConfigInfoStore.getConfigBundleList("appmanager_persist_proc_list", "appmanager_persist_proc_list", userId);
        // Unlike loadUserFilterList, this has no fallback source; with no bundles the map stays
        // empty.
        if (CollectionUtils.isEmpty(procList)) {
            return data;
        }
        procList.forEach((bundle) -> putProcDetail(data, userId, bundle));
        return data;
    }

    private static void putProcDetail(Emptyable<ProcDetailInfo> data, int userId, Bundle bundle) {
        String pkgName = bundle.getString("pkgName");
        String procName = bundle.getString("procName");
        // Bundles missing either the package name or the process name are ignored.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(procName)) {
            return;
        }
        data.put(pkgName, userId, new ProcDetailInfo.Builder().pkgName(pkgName).procName(procName).userId(userId).builder());
    }

    public static List<String> getUserPackages(int flag) {
        return StartupFilterManager.getInstance().getAppsByScope(flag);
    }

    public static List<String> getDefaultPackages() {
        return StartupFilterManager.getInstance().getBootAllowList();
    }

    public static List<String> getCustomizeProtectList(Context context) {
        List<String> result = new ArrayList<>();
        try {
            OplusWhiteListManager manager = whiteListManager.get();
            // On any exception, result keeps whatever was assigned before the failure, starting
            // from an empty list, and the XML file below is still read.
            result = CommonUtils.union(manager.getStageProtectListFromPkg("OplusCustomizeService", 0), manager.getStageProtectListFromPkg("OplusCustomizeProtectService", 0));
            result = CommonUtils.union(StartupFilterManager.getRaceSupportList(), result);
        } catch (Exception ex) {
            Logger.error(TAG, "get protect application failed: " + ex);
        }
        // Attribute values from the customization file are added only when the file exists.
        File file = new File("/my_company/etc/oplus_customize_whitelist.xml");
        if (!file.exists()) {
            return result;
        }
        return CommonUtils.union(result, CommonUtils.parseAttributeValues(file));
    }

    public static List<String> getCommonPackageList() {
        return CommonUtils.union(StartupFilterManager.getInstance().getOpWhiteList(), StartupFilterManager.getInstance().getGeneralCarrierList());
    }

    public static List<AppCareInfo> getCurrentUserRecentLocks() {
        return getRecentLockList(NativeMethodWrapper.getCurrentUser());
    }

    public static List<AppCareInfo> getRecentLockListAllUsers() {
        List<AppCareInfo> result = new ArrayList<>();
        List<Integer> userList = CommonUtils.getRunningUsers();
        Logger.info(TAG, "getRecentLockListAllUser get user: " + userList);
        for (int user : userList) {
            List<AppCareInfo> data = getRecentLockList(user);
            if (!CollectionUtils.isEmpty(data)) {
                result.addAll(data);
            }
        }
        return result;
    }

    public static List<AppCareInfo> getRecentLockList(int userId) {
        List<AppCareInfo> result = new ArrayList<>();
        List<String> lockList = null;
        try {
            // Read errors are logged and leave lockList null, which makes the method return an
            // empty list.
            Bundle dataBundle = OplusCommonConfig.getInstance().getConfigInfoAsUser("recent_lock_list", 1, userId);
            if (dataBundle != null) {
                lockList = dataBundle.getStringArrayList("recent_lock_list");
            }
        } catch (Exception ex) {
            Logger.errorThrowable(TAG, "get recent lock error", ex);
        }
        if (CollectionUtils.isEmpty(lockList)) {
            return result;
        }
        for (String str : lockList) {
            // Each entry must be "package#user", split into exactly two parts: "a#10" gives
            // package a and user 10. "a" or "a#1#2" is rejected with a warning.
            String[] strArr = str.split(SEPARATOR);
            if (strArr != null && strArr.length == 2) {
                String pkgName = strArr[0];
                if (TextUtils.isEmpty(pkgName)) {
                    continue;
                }
                int lockUserId = -1;
                try {
                    lockUserId = Integer.parseInt(strArr[1]);
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "invalid input " + str);
                }
                // A non-numeric user leaves -1 and is skipped. Otherwise the entry is kept only
                // when CommonUtils.isEqualOrSentinel accepts the requested and stored user, and
                // the item is built with the stored user.
                if (lockUserId == -1 || !CommonUtils.isEqualOrSentinel(userId, lockUserId)) {
                    continue;
                }
                AppCareInfo informationItem = buildFilterItem(pkgName, lockUserId);
                if (informationItem != null) {
                    result.add(informationItem);
                }
            } else {
                Logger.warn(TAG, "invalid input " + str + ", need split with #");
            }
        }
        return CommonUtils.distinct2(result);
    }

    public static ArrayList<String> getRecentLockPackages() {
        List<AppCareInfo> recentLockList = getCurrentUserRecentLocks();
        ArrayList<String> result = new ArrayList<>();
        if (recentLockList != null) {
            for (AppCareInfo item : recentLockList) {
                // Keeps each package name once, in first-seen order.
                if (!result.contains(item.getPackageName())) {
                    result.add(item.getPackageName());
                }
            }
        }
        return result;
    }
    public static List<String> loadStageTwoList(Context context) {
        return new OplusWhiteListManager(context).getStageProtectList(12);
    }

    public static Map<String, List<String>> loadStageThreeMap() {
        Map<String, List<String>> result = new ArrayMap<>();
        Context context = AthenaContext.peekInstance().getContext();
        // Stage 13 entries have the form "package#proc#proc". For example, "a#p1#p2" maps a to
        // [p1, p2].
        List<String> list = new OplusWhiteListManager(context).getStageProtectList(13);
        if (CollectionUtils.isEmpty(list)) {
            return result;
        }
        for (String value : list) {
            if (!value.contains("#")) {
                continue;
            }
            String[] split = value.split("#");
            // split drops trailing empty parts, so "a#" yields just ["a"] and is skipped. A later
            // entry for the same package replaces the earlier one.
            if (split.length < 2) {
                continue;
            }
            result.put(split[0], new ArrayList<>(Arrays.asList(split).subList(1, split.length)));
        }
        return result;
    }

    /**
     * Outside the main process the item comes from system state; in it from the process cache.
     */
    private static AppCareInfo buildFilterItem(String packageName, int userId) {
        // The item comes from system state when the code runs outside the main process, and from
        // the process cache when it runs inside it.
        Context context = AthenaContext.peekInstance().getContext();
        if (ProcessInfoTracker.isNotMainProcess(context)) {
            return SystemStateManager.getInstance().getAppByPkgAndUid(packageName, userId);
        }
        return ProcessCacheManager.getInstance().findProcess(packageName, userId);
    }

    public static List<String> getExtraProtectList() {
        List<String> result = new ArrayList<>();
        List<String> stringList = StartupFilterManager.getInstance().getSfWhiteList();
        if (stringList != null) {
            result.addAll(stringList);
        }
        return result;
    }

    private static void addBundleToList(boolean skipProc, int userId, List convertList, Bundle bundle) {
        String pkgName = bundle.getString("pkgName");
        String procName = bundle.getString("procName");
        // Entries without a package name are always dropped. When skipProc is false, entries that
        // name a process are dropped too, keeping only package-level ones; when it is true, all
        // entries with a package are kept.
        if (TextUtils.isEmpty(pkgName) || !skipProc && !TextUtils.isEmpty(procName)) {
            return;
        }
        AppCareInfo item = buildFilterItem(pkgName, userId);
        if (item != null) {
            convertList.add(item);
        }
    }

    private static void addPackageToList(int userId, List convertList, String pkg) {
        AppCareInfo item = buildFilterItem(pkg, userId);
        if (item != null) {
            convertList.add(item);
        }
    }

    private static void addDefaultPackageToList(int userId, List convertList, String pkg2) {
        AppCareInfo whiteItem = buildFilterItem(pkg2, userId);
        if (whiteItem != null) {
            convertList.add(whiteItem);
        }
    }
    private static final String SEPARATOR = "#";
    private static final String TAG = "CommonFilterList";
    /**
     * Created on first get and then reused by getCustomizeProtectList, while the stage-list
     * loaders build a new manager on each call.
     */
    static Singleton<OplusWhiteListManager> whiteListManager = new Singleton<OplusWhiteListManager>() {
        @Override
        protected OplusWhiteListManager create() {
            return new OplusWhiteListManager(AthenaContext.peekInstance().getContext());
        }
    };
}
