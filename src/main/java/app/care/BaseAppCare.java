/*
 * Maps configured group ids to importance levels and collects, for each level, the packages that
 * StateManager reports for that group's state type ids. loadConfig fills importanceMap from the
 * clear config or a caller default, and getImportance reads it under the same lock. While
 * importanceMap is empty every lookup gives -1, so getPackagesByLevel and getPackagesAtLeast
 * return empty maps. The group table from createGroups is fixed at construction. Static helpers
 * turn level-to-packages maps into package-to-levels maps, convert package keys to and from
 * '|'-joined strings, and filter process or package lists by package name.
 */
package app.care;

import android.content.Context;
import android.util.ArrayMap;

import com.android.internal.annotations.VisibleForTesting;
import com.oplus.app.PackageStateInfo;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.state.StateManager;

import app.clear.ClearConfigHelper;
import process.info.AppCareInfo;
import app.util2.Logger;
import memory.MemoryUtil;
import app.util.CollectionUtils;
import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class BaseAppCare {
    protected Context context;
    /**
     * Group id to importance level, guarded by its own monitor. loadConfig replaces the whole
     * content, and getImportance reports a missing id as -1.
     */
    protected final Map<Integer, Integer> importanceMap;
    protected int totalMemoryGb;
    protected Map<Integer, AppGroup> groups;

    public BaseAppCare(Context context) {
        this.context = context;
        importanceMap = new ArrayMap();
        totalMemoryGb = MemoryUtil.getRamSizeGb();
        // importanceMap is still empty here, so importance lookups give -1 until loadConfig or a
        // subclass fills it.
        groups = createGroups();
    }

    /**
     * Sorts each value list in place, highest level first, and returns the same map object, so the
     * change is visible in the map that was passed in. Example: [3, 7, 5] becomes [7, 5, 3].
     */
    @VisibleForTesting
    static Map<AppCareInfo, List<Integer>> sortValuesDescending(Map<AppCareInfo, List<Integer>> mappings) {
        for (Map.Entry<AppCareInfo, List<Integer>> entry : mappings.entrySet()) {
            entry.getValue().sort((i1, i2) -> compareDescending(i1, i2));
        }
        return mappings;
    }

    // Keys have the form "package|uid|extra".
    public static Map<String, Integer> toStringKeyedMap(Map<AppCareInfo, Integer> packageImportances) {
        // The third field is the key's user id, and a null input gives an empty map. parseKeyedMap
        // reads back only the package and the uid, so a round trip drops the user id.
        Map<String, Integer> result = new ArrayMap();
        if (packageImportances == null) {
            return result;
        }
        for (Map.Entry<AppCareInfo, Integer> entry : packageImportances.entrySet()) {
            AppCareInfo levelKey = entry.getKey();
            result.put(levelKey.getPackageName() + "|" + levelKey.getUid() + "|" + levelKey.getUserId(), entry.getValue());
        }
        return result;
    }

    /**
     * Inverts level-to-packages into package-to-levels, merging the same package across levels
     * through AppCareInfo equality, then sorts each list descending. Example: {3: [A], 5: [A, B]}
     * gives A -> [5, 3] and B -> [5]. A package listed twice under one level gets that level
     * twice.
     */
    public static Map<AppCareInfo, List<Integer>> invertToPackageLevels(Map<Integer, List<AppCareInfo>> levelPackages) {
        Map<AppCareInfo, List<Integer>> mappings = new ArrayMap();
        if (levelPackages == null) {
            return mappings;
        }
        for (Map.Entry<Integer, List<AppCareInfo>> entry : levelPackages.entrySet()) {
            Integer level = entry.getKey();
            for (AppCareInfo packageKey : entry.getValue()) {
                List<Integer> values = mappings.getOrDefault(packageKey, new ArrayList());
                values.add(level);
                mappings.put(packageKey, values);
            }
        }
        return sortValuesDescending(mappings);
    }

    /**
     * Adds each type id in the given order. With no varargs the group has no types and later
     * contributes an empty package list.
     */
    private static AppGroup createGroup(int i, int i2, String str, int... iArr) {
        AppGroup group = new AppGroup(i, i2, str);
        if (!CollectionUtils.isEmptyIntArray(iArr)) {
            for (int type : iArr) {
                group.addType(type);
            }
        }
        return group;
    }

    /**
     * Rebuilds keys only from strings with exactly three '|'-separated parts, and the third part
     * is ignored. Other part counts are skipped silently, and a non-numeric uid is logged and
     * skipped. Example: "pkg|10050|0" becomes AppCareInfo.of("pkg", 10050), while "pkg|10050|"
     * splits into two parts, because split drops trailing empty strings, so it is skipped.
     */
    @VisibleForTesting
    public static Map<AppCareInfo, Integer> parseKeyedMap(Map<String, Integer> importanceLevels) {
        Map<AppCareInfo, Integer> result = new ArrayMap();
        if (importanceLevels == null) {
            return result;
        }
        for (Map.Entry<String, Integer> entry : importanceLevels.entrySet()) {
            String keyedString = entry.getKey();
            // The bar is escaped because split takes a regex, in which a bare | would match the
            // empty string.
            String[] importanceParts = keyedString.split("\\|");
            if (importanceParts.length != 3) {
                continue;
            }
            try {
                result.put(AppCareInfo.of(importanceParts[0], Integer.parseInt(importanceParts[1])), entry.getValue());
            } catch (NumberFormatException e) {
                Logger.errorThrowable("BaseAppCare", importanceParts[1] + " is not integer", e);
            }
        }
        return result;
    }

    /**
     * Keeps the process entries whose package name is in the list and turns each into a
     * package/uid key, keeping input order and duplicates. A null or empty list on either side
     * gives a new empty list.
     */
    protected static List<AppCareInfo> filterProcDetails(List<ProcDetailInfo> appProcRuntimeInfos, List<String> foregroundTopActivityPackageList) {
        List<AppCareInfo> activePackages = new ArrayList();
        if (CollectionUtils.isEmpty(appProcRuntimeInfos) || CollectionUtils.isEmpty(foregroundTopActivityPackageList)) {
            return activePackages;
        }
        return (List) appProcRuntimeInfos.stream().filter(s -> matchesProcPackage(foregroundTopActivityPackageList, s)).map(s -> toProcPackageKey(s)).collect(Collectors.toList());
    }

    /**
     * Keeps the keys whose package name appears in packageNames and returns the same instances. A
     * null or empty list on either side gives an empty list.
     */
    protected static List<AppCareInfo> filterPackageKeys(List<AppCareInfo> packages, List<String> packageNames) {
        List<AppCareInfo> matchedPackages = new ArrayList();
        if (CollectionUtils.isEmpty(packages) || CollectionUtils.isEmpty(packageNames)) {
            return matchedPackages;
        }
        return (List) packages.stream().filter(s -> matchesPackageKey(packageNames, s)).map(s -> (AppCareInfo) identityKey(s)).collect(Collectors.toList());
    }

    private static AppCareInfo toPackageKey(PackageStateInfo containInfo) {
        return AppCareInfo.of(containInfo.getPackageName(), containInfo.getUid());
    }

    private static AppCareInfo toStatePackageKey(PackageStateInfo packageStateInfo) {
        return AppCareInfo.of(packageStateInfo.getPackageName(), packageStateInfo.getUid());
    }

    private static boolean matchesProcPackage(List list, ProcDetailInfo s) {
        return list.contains(s.pkgName);
    }

    private static AppCareInfo toProcPackageKey(ProcDetailInfo appProcRuntimeInfo) {
        return AppCareInfo.of(appProcRuntimeInfo.pkgName, appProcRuntimeInfo.uid);
    }

    private static boolean matchesPackageKey(List packageNames, AppCareInfo s) {
        return packageNames.contains(s.getPackageName());
    }

    private static int compareDescending(Integer importance1, Integer importance2) {
        return importance2.compareTo(importance1);
    }

    /**
     * A config map found under key takes the place of defaultConfig. If neither exists,
     * importanceMap keeps its previous contents. The clear and the putAll run under the map's
     * lock, so getImportance never sees a half-filled map.
     */
    protected void loadConfig(String key, Map<Integer, Integer> defaultConfig) {
        Map importances = CommonUtils.toIntKeyMap(ClearConfigHelper.getInstance().getIntMap(key));
        if (importances != null) {
            defaultConfig = importances;
        }
        if (defaultConfig != null) {
            synchronized (importanceMap) {
                importanceMap.clear();
                importanceMap.putAll(defaultConfig);
            }
        }
        Logger.debugAssert("BaseAppCare", "config appcare");
    }

    /**
     * A level stored as -1 cannot be told apart from a missing entry.
     */
    public int getImportance(int i) {
        synchronized (importanceMap) {
            Integer orDefault = importanceMap.get(i);
            if (orDefault != null) {
                return orDefault;
            }
            return -1;
        }
    }

    /**
     * Drops ids without a level, so the result can be shorter than the input and no longer lines
     * up with it by index. Example: ids [1, 99] with {1: 5} give [5].
     */
    public List<Integer> mapImportances(List<Integer> ids) {
        List<Integer> mappings = new ArrayList();
        if (CollectionUtils.isEmpty(ids)) {
            return mappings;
        }
        for (Integer id : ids) {
            int importance = getImportance(id);
            if (importance != -1) {
                mappings.add(importance);
            }
        }
        return mappings;
    }

    /**
     * For each group that has a level, gathers the package keys of all its type ids and files them
     * under that level. Groups without a level are logged and skipped. Because put replaces, two
     * groups sharing a level leave only the one iterated last, and group 2, which has no types,
     * stores an empty list.
     */
    @VisibleForTesting
    Map<Integer, List<AppCareInfo>> getPackagesByLevel() {
        Map<Integer, List<AppCareInfo>> levels = new ArrayMap();
        StateManager stateManager = StateManager.getInstance();
        for (Map.Entry<Integer, AppGroup> entry : groups.entrySet()) {
            Integer groupId = entry.getKey();
            if (groupId == null) {
                continue;
            }
            int importance = getImportance(groupId);
            if (importance == -1) {
                Logger.debugAssert("BaseAppCare", "key " + groupId + " is not support");
                continue;
            }
            AppGroup group = entry.getValue();
            if (group == null) {
                continue;
            }
            List<AppCareInfo> packages = new ArrayList();
            for (Integer typeId : group.types) {
                packages.addAll((List) stateManager.getPackageStates(typeId).stream().map(info -> toPackageKey(info)).collect(Collectors.toList()));
            }
            levels.put(importance, packages);
        }
        return levels;
    }

    /**
     * Collects packages the same way as getPackagesByLevel, but only for groups whose level is at
     * least targetImportance. Example: with a target of 3, a group at level 2 is logged and
     * skipped, and a group at level 3 is kept.
     */
    Map<Integer, List<AppCareInfo>> getPackagesAtLeast(int targetImportance) {
        Map<Integer, List<AppCareInfo>> levels = new ArrayMap();
        StateManager stateManager = StateManager.getInstance();
        for (Map.Entry<Integer, AppGroup> entry : groups.entrySet()) {
            Integer groupId = entry.getKey();
            int importance = getImportance(groupId);
            if (importance == -1) {
                Logger.debugAssert("BaseAppCare", "key " + groupId + " is not support");
                continue;
            }
            AppGroup group = entry.getValue();
            if (group == null) {
                continue;
            }
            if (importance < targetImportance) {
                Logger.debugAssert("BaseAppCare", "skip get " + groupId + "/" + importance + ", min=" + targetImportance);
                continue;
            }
            List<AppCareInfo> packages = new ArrayList();
            for (Integer typeId : group.types) {
                packages.addAll((List) stateManager.getPackageStates(typeId).stream().map(info -> toStatePackageKey(info)).collect(Collectors.toList()));
            }
            levels.put(importance, packages);
        }
        return levels;
    }

    /**
     * Fixed table of thirteen groups, ids 1 to 13, each listing the state type ids whose packages
     * belong to it. Group 1 spans three types and group 2 has none. The list is collected into an
     * ArrayMap keyed by id, and on a duplicate id the later group wins.
     */
    @VisibleForTesting
    Map<Integer, AppGroup> createGroups() {
        Logger.debugAssert("BaseAppCare", "init PackageStateInfo");
        List<AppGroup> list = new ArrayList();
        list.add(createGroup(1, 1, "top_related_app", 1, 8, 21));
        list.add(createGroup(2, 1, "sidebar_suspend_window"));
        list.add(createGroup(3, 1, "pip", 13));
        list.add(createGroup(4, 1, "floating_window", 22));
        list.add(createGroup(5, 2, "audio", 7));
        list.add(createGroup(6, 2, "using_gps", 16));
        list.add(createGroup(7, 3, "linking_bt", 14));
        list.add(createGroup(8, 3, "using_vpn", 15));
        list.add(createGroup(9, 3, "current_launcher", 6));
        list.add(createGroup(10, 3, "current_wallpaper", 12));
        list.add(createGroup(11, 3, "common_app", 20));
        list.add(createGroup(12, 3, "current_input_method", 5));
        list.add(createGroup(13, 3, "launcher_widget", 9));
        return (Map) list.stream().collect(Collectors.toMap(AppGroup::getId, Function.identity(), (appGroup, appGroup2) -> keepLastGroup(appGroup, appGroup2), ArrayMap::new));
    }

    private static AppCareInfo identityKey(AppCareInfo packageKey) {
        return packageKey;
    }

    private static AppGroup keepLastGroup(AppGroup left, AppGroup right) {
        return right;
    }

    /**
     * Holds only the group id and its type ids. The importance and description given to the
     * constructor are not stored.
     */
    public static class AppGroup {
        int id;
        List<Integer> types;

        public AppGroup(int id2, int importance, String desc) {
            id = id2;
            types = new ArrayList();
        }

        public void addType(int type) {
            types.add(type);
        }

        public int getId() {
            return id;
        }
    }
}
