/*
 * Holds a process's pid, uid, user id, name and label in public mutable fields. At construction it
 * copies the package list that DependUtils.getSharedTaskPackages returns for the user. Equality
 * and hashing use processName, pid and uid.
 */
package process.info;

import app.helper.DependUtils;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProcessInfo {
    public int pid;
    public int uid;
    public int userId;
    public String processName;
    public String label;

    public List<String> packageNames;

    public ProcessInfo(int pid, int uid, int userId, String processName, String label) {
        this.pid = pid;
        this.uid = uid;
        this.userId = userId;
        this.processName = processName;
        this.label = label;

        this.packageNames = null;
        // packageNames stays null when userId is negative or the returned list is null or empty.
        loadPackageNames();
    }

    private void loadPackageNames() {
        if (userId < 0)
            return;

        List<String> pkgList = DependUtils.getSharedTaskPackages(userId);
        if (!CollectionUtils.isEmpty(pkgList)) {
            // The new ArrayList gives this object its own list, separate from the one DependUtils
            // returned.
            packageNames = new ArrayList<>(pkgList);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Requires the exact ProcessInfo class. processName must be non-null on the receiver,
        // because it is dereferenced below.
        if (obj.getClass() != ProcessInfo.class) {
            return false;
        }

        ProcessInfo that = (ProcessInfo) obj;
        return this.processName.equals(that.processName)
                && this.pid == that.pid
                && this.uid == that.uid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(processName, pid, uid);
    }

    @Override
    public String toString() {
        return pid + "-" + uid + "-" + userId + "-"
                + processName + "-" + label + "-" + packageNames;
    }
}
