/*
 * Stands for a package's recent tasks and frees memory by removing those tasks. It keeps copies of
 * the process details and task infos it was built with, and getTaskIds lists the task ids in that
 * order. cleanup first checks whether any stored process is playing audio for this package and
 * user. If none is, it removes tasks one by one while the release round still needs memory.
 */
package evrito;

import android.app.ActivityManager;
import android.util.Pair;

import com.oplus.app.athena.ProcDetailInfo;

import app.helper.NativeMethodWrapper;
import app.util.CollectionUtils;
import app.util2.Logger;
import app.system.SystemAppsHelper;
import athena.core.AthenaContext;
import checker.ReleaseParam;

import java.util.ArrayList;
import java.util.List;

public class RecentTaskCleanup extends ProcessEntry {
    private final List<ActivityManager.RecentTaskInfo> recentTasks = new ArrayList<>();
    private final List<ProcDetailInfo> procInfos = new ArrayList<>();

    /**
     * Both lists are copied, so later changes to the caller's lists do not reach this entry.
     */
    public RecentTaskCleanup(List<ProcDetailInfo> infos,
                             List<ActivityManager.RecentTaskInfo> tasks,
                             String packageName, int userId) {
        super(packageName, userId);
        this.procInfos.addAll(infos);
        this.recentTasks.addAll(tasks);
    }

    @Override
    public List<Integer> getTaskIds() {
        List<Integer> taskIds = new ArrayList<>();
        for (ActivityManager.RecentTaskInfo taskInfo : recentTasks) {
            taskIds.add(taskInfo.taskId);
        }
        return taskIds;
    }

    @Override
    public void cleanup(ReleaseParam param, TimeBudget timeBudget) {
        //check audio status before remove task.
        List<Pair<String, Integer>> playingPackages = new ArrayList<>();
        // Pids from SystemAppsHelper.getAudioPids; each stored process whose pid is listed adds
        // every package in its pkgList, paired with its user id.
        List<Integer> topActivityStacks = SystemAppsHelper.getAudioPids(AthenaContext.peekInstance().getContext());
        for (ProcDetailInfo procDetailInfo : procInfos) {
            if (topActivityStacks.contains(procDetailInfo.pid)
                    && !CollectionUtils.isEmpty(procDetailInfo.pkgList)) {
                for (String packageName : procDetailInfo.pkgList) {
                    playingPackages.add(Pair.create(packageName, procDetailInfo.userId));
                }
            }
        }
        boolean playingAudio = false;
        for (Pair<String, Integer> playingPackage : playingPackages) {
            // Only a match on both this entry's package and its user stops the cleanup, and then
            // no task is removed.
            if (playingPackage.first.equals(packageName) && playingPackage.second.intValue() == userId) {
                playingAudio = true;
                break;
            }
        }
        if (playingAudio) {
            Logger.warn("RecentTaskRunningAppPackageInfo", packageName + " in playing audio");
            return;
        }
        for (ActivityManager.RecentTaskInfo taskInfo : recentTasks) {
            // The round's need is checked before each removal. Tasks removed before the need is
            // met stay removed.
            if (!param.needsRelease(timeBudget)) return;
            Logger.infoAssert("RecentTaskRunningAppPackageInfo",
                    "remove task task id:" + taskInfo.taskId);
            NativeMethodWrapper.removeTask2(taskInfo.taskId);
        }
    }
}
