/*
 * Splits recently used apps and mini programs into importance buckets by their position in the
 * recents list. Each bucket is a GroupSpec: its range comes from a preference string through
 * parseRange, and its level comes from the manager's getImportance. Buckets at level -1 are
 * ignored. groupRecentApps and selectRecentByRange use the largest range end as the fetch limit,
 * then slice the fetched list by each range into a map keyed by level. mergeRecentAppGroups folds
 * the app buckets into a caller's map, and groupRecentMiniPrograms adds one bucket that covers
 * other running users.
 */
package app.care;

import android.app.ActivityManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import app.clear.ClearConfigHelper;
import app.helper.NativeMethodWrapper;
import process.info.AppCareInfo;
import app.util2.Logger;
import recent.task.MiniProgramRecentTaskProvider;
import recent.task.RecentTaskUtils;
import app.util.CollectionUtils;
import app.util.CommonUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RecentAppGrouper {
    private final AppCareManager source;

    public RecentAppGrouper(AppCareManager appCareManager) {
        source = appCareManager;
    }

    /**
     * range holds inclusive 1-based positions (first, second), and (-1, -1) marks a range that
     * could not be parsed.
     */
    private static class GroupSpec {
        int id;
        int importance;
        Pair<Integer, Integer> range;
    }

    /**
     * By default, bucket 125 covers position 1 only ("1" gives (1, 1)). Bucket 126 covers position
     * 2 onward ("2:n" gives (2, Integer.MAX_VALUE)).
     */
    private Map<Integer, GroupSpec> buildRecentMiniProgramGroups() {
        ArrayMap arrayMap = new ArrayMap();
        arrayMap.put(125, createGroupSpec(125, parseRange(ClearConfigHelper.getInstance().getPrefString("high_prior_recently_used_mini_program_range", "1"))));
        arrayMap.put(126, createGroupSpec(126, parseRange(ClearConfigHelper.getInstance().getPrefString("low_prior_recently_used_mini_program_range", "2:n"))));
        return arrayMap;
    }

    /**
     * A single bucket, 127, defaulting to "1:n", which covers every position.
     */
    private Map<Integer, GroupSpec> buildOtherMiniProgramGroups() {
        ArrayMap arrayMap = new ArrayMap();
        arrayMap.put(127, createGroupSpec(127, parseRange(ClearConfigHelper.getInstance().getPrefString("prior_recently_used_other_mini_program_range", "1:n"))));
        return arrayMap;
    }

    // Accepts "k" or "start:end", where an end of "n" means no upper bound; invalid input gives (-1, -1).
    private Pair<Integer, Integer> parseRange(String str) {
        // Examples: "3" gives (3, 3). "2:N" gives (2, Integer.MAX_VALUE) because the end is
        // lower-cased. "2:" gives (2, 2) because split drops the trailing empty part. "0", "4:2",
        // ":3" and "1:2:3" all give (-1, -1), and a number that fails to parse leads to the same
        // warning and result.
        if (TextUtils.isEmpty(str)) {
            return Pair.create(-1, -1);
        }
        String[] parts = str.split(":");
        try {
            if (parts.length == 1) {
                int count = Integer.parseInt(parts[0]);
                if (count > 0) {
                    return Pair.create(Integer.valueOf(count), Integer.valueOf(count));
                }
            } else if (parts.length == 2) {
                int start = Integer.parseInt(parts[0]);
                String lowerCase = parts[1].toLowerCase();
                int end = Integer.MAX_VALUE;
                if (!"n".equals(lowerCase)) {
                    end = Integer.parseInt(lowerCase);
                }
                if (start > 0 && end > 0 && start <= end) {
                    return Pair.create(Integer.valueOf(start), Integer.valueOf(end));
                }
            }
        } catch (NumberFormatException e) {
        }
        Logger.warn("BaseAppCare", str + " is invalid prior range");
        return Pair.create(-1, -1);
    }

    /**
     * Reads the level from the manager at each call, so a spec reflects the current configuration.
     * A level of -1 disables the bucket.
     */
    private GroupSpec createGroupSpec(int i, Pair<Integer, Integer> pair) {
        GroupSpec spec = new GroupSpec();
        spec.id = i;
        spec.importance = source.getImportance(i);
        spec.range = pair;
        return spec;
    }

    /**
     * Changes the caller's map: each non-empty bucket is added under its level. If that level
     * already has a list, the two are combined with CommonUtils.union. Empty buckets are skipped,
     * so they add no key.
     */
    public void mergeRecentAppGroups(Map<Integer, List<AppCareInfo>> map, List<ActivityManager.RecentTaskInfo> list) {
        Map<Integer, List<AppCareInfo>> recentGroups = groupRecentApps(list);
        for (Map.Entry<Integer, List<AppCareInfo>> entry : recentGroups.entrySet()) {
            List<AppCareInfo> value = entry.getValue();
            if (!CollectionUtils.isEmpty(value)) {
                map.merge(entry.getKey(), value, CommonUtils::union);
            }
        }
    }

    /**
     * Slices the current user's tasks into buckets 125 and 126. Then, for every other running
     * user, it fetches that user's recent tasks and slices them into bucket 127.
     */
    public Map<Integer, List<ActivityManager.RecentTaskInfo>> groupRecentMiniPrograms(List<ActivityManager.RecentTaskInfo> recentTaskInfos) {
        int currentUser = NativeMethodWrapper.getCurrentUser();
        Map<Integer, List<ActivityManager.RecentTaskInfo>> result = selectRecentByRange(buildRecentMiniProgramGroups(), recentTaskInfos);
        List<Integer> runningUsers = CommonUtils.listRunningUsers();
        // Removal goes through Integer objects, so List.remove(Object) removes the user id value
        // rather than the element at that index.
        runningUsers.remove(Integer.valueOf(currentUser));
        runningUsers.remove(Integer.valueOf(999));
        if (runningUsers.isEmpty()) {
            return result;
        }
        for (Integer userId : runningUsers) {
            // Every user's slice is stored under bucket 127's level. putAll therefore replaces the
            // previous user's list, and it may also replace a current-user bucket that shares that
            // level.
            result.putAll(selectRecentByRange(buildOtherMiniProgramGroups(), RecentTaskUtils.getAllRecentTasks(userId.intValue())));
        }
        return result;
    }

    /**
     * The fetch limit is the largest end among buckets that have a level. If none has a valid
     * range, the limit stays 0 and the result is empty. Example: 125 at (1, 1) and 126 at (2, MAX)
     * give a limit of MAX. With 3 filtered tasks, 125 gets subList(0, 1) and 126 gets subList(1,
     * 3). Buckets with the same level overwrite each other.
     */
    public Map<Integer, List<ActivityManager.RecentTaskInfo>> selectRecentByRange(Map<Integer, GroupSpec> map, List<ActivityManager.RecentTaskInfo> recentTaskInfos) {
        ArrayMap arrayMap = new ArrayMap();
        if (CollectionUtils.isEmpty(recentTaskInfos)) {
            return arrayMap;
        }
        int maxEnd = 0;
        for (GroupSpec groupSpec : map.values()) {
            if (groupSpec.importance != -1) {
                maxEnd = Math.max(maxEnd, groupSpec.range.second.intValue());
            }
        }
        if (maxEnd == 0) {
            return arrayMap;
        }
        List<ActivityManager.RecentTaskInfo> recentTasks = new MiniProgramRecentTaskProvider(recentTaskInfos, false).getFilteredRecentTasks(maxEnd);
        if (CollectionUtils.isEmpty(recentTasks)) {
            Logger.warn("BaseAppCare", "recently used mini program is empty");
            return arrayMap;
        }
        for (GroupSpec groupSpec2 : map.values()) {
            if (groupSpec2.importance != -1) {
                // Ranges of (-1, -1) pass this check and are stopped by the next one.
                if (groupSpec2.range.first.intValue() > recentTasks.size()) {
                    Logger.warn("BaseAppCare", "the number of recently used apps is less than " + groupSpec2.range.first);
                } else if (groupSpec2.range.second.intValue() <= 0) {
                    Logger.warn("BaseAppCare", "the prior range " + groupSpec2.range + " of " + groupSpec2.id + " is invalid");
                } else {
                    // Positions are 1-based, hence first - 1, and the end is clamped to the list
                    // size. subList returns a view backed by recentTasks, not a copy.
                    arrayMap.put(Integer.valueOf(groupSpec2.importance), recentTasks.subList(groupSpec2.range.first.intValue() - 1, Math.min(recentTasks.size(), groupSpec2.range.second.intValue())));
                }
            }
        }
        return arrayMap;
    }

    /**
     * Slices app entries the same way, with buckets 108, 109 and 110 defaulting to positions 1-2,
     * 3-4 and 5-6. Example: with 5 apps, 108 gets apps 1-2, 109 gets apps 3-4, and 110 gets only
     * app 5, because its end is clamped to the size.
     */
    protected Map<Integer, List<AppCareInfo>> groupRecentApps(List<ActivityManager.RecentTaskInfo> recentTaskInfos) {
        ArrayMap arrayMap = new ArrayMap();
        if (CollectionUtils.isEmpty(recentTaskInfos)) {
            return arrayMap;
        }
        Map groups = new ArrayMap();
        groups.put(108, createGroupSpec(108, parseRange(ClearConfigHelper.getInstance().getPrefString("high_prior_recently_used_app_range", "1:2"))));
        groups.put(109, createGroupSpec(109, parseRange(ClearConfigHelper.getInstance().getPrefString("middle_prior_recently_used_app_range", "3:4"))));
        groups.put(110, createGroupSpec(110, parseRange(ClearConfigHelper.getInstance().getPrefString("low_prior_recently_used_app_range", "5:6"))));
        int maxEnd = 0;
        for (GroupSpec groupSpec : (Collection<GroupSpec>) groups.values()) {
            if (groupSpec.importance != -1) {
                maxEnd = Math.max(maxEnd, groupSpec.range.second.intValue());
            }
        }
        if (maxEnd == 0) {
            return arrayMap;
        }
        List<AppCareInfo> recentAppInfos = new MiniProgramRecentTaskProvider(recentTaskInfos).getRecentAppInfos(maxEnd);
        if (CollectionUtils.isEmpty(recentAppInfos)) {
            Logger.warn("BaseAppCare", "recently used apps is null");
            return arrayMap;
        }
        for (GroupSpec groupSpec2 : (Collection<GroupSpec>) groups.values()) {
            if (groupSpec2.importance != -1) {
                if (groupSpec2.range.first.intValue() > recentAppInfos.size()) {
                    Logger.warn("BaseAppCare", "the number of recently used apps is less than " + groupSpec2.range.first);
                } else if (groupSpec2.range.second.intValue() <= 0) {
                    Logger.warn("BaseAppCare", "the prior range " + groupSpec2.range + " of " + groupSpec2.id + " is invalid");
                } else {
                    // A slice that throws IndexOutOfBoundsException leaves that bucket out,
                    // without logging.
                    try {
                        arrayMap.put(Integer.valueOf(groupSpec2.importance), recentAppInfos.subList(groupSpec2.range.first.intValue() - 1, Math.min(recentAppInfos.size(), groupSpec2.range.second.intValue())));
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
        }
        return arrayMap;
    }
}
