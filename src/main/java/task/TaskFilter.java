package task;

import java.util.ArrayList;
import java.util.List;

/**
 * The task a one-key clear must leave alone: the caller's package and activity for a user (a
 * uid of -1 means any uid of that package).
 */
public class TaskFilter {
    /**
     * The -1 uid wildcard must be checked before comparing uids exactly.
     */
    public final int uid;
    public final int userId;
    public final int taskId;
    public final String pkgName;
    public final String activityName;
    /** The packages of the task, so far its own package. */
    public final List<String> pkgList = new ArrayList<>();

    public TaskFilter(int uid, int userId, int taskId, String pkgName, String activityName) {
        this.uid = uid;
        this.userId = userId;
        this.taskId = taskId;
        this.pkgName = pkgName;
        this.activityName = activityName;
        // A null package leaves pkgList empty rather than holding a null.
        if (pkgName != null) {
            pkgList.add(pkgName);
        }
    }

    @Override
    public String toString() {
        return "TaskFilter{" + pkgName + "/" + activityName + ", u" + userId + ", task " + taskId + "}";
    }
}
