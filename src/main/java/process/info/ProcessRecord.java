/*
 * Serializable description of an app's main process: package, pid, uid, user, system and persist
 * flags, a delay, and the packages sharing the process mapped to their uids. userId defaults to
 * the current user through NativeMethodWrapper.getMyUserId. toString joins these fields into one
 * line, with describeChildProcesses adding the package-uid pairs and pkgList.
 */
package process.info;

import android.util.ArrayMap;

import app.helper.NativeMethodWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessRecord implements Serializable {
    public String packageName = null;
    public Map<String, Integer> packageUids = new ArrayMap<>();
    public List<String> pkgList = new ArrayList<>();
    public int mainPid = -1;
    public int uid = -1;
    public int userId = NativeMethodWrapper.getMyUserId();
    public boolean isSystem = false;
    public boolean isPersist = false;
    public long delay = 0;

    public ProcessRecord() {
    }

    /**
     * Returns null for an empty packageUids map, which toString then prints as "null". The pkgList
     * part is appended only when the map has entries.
     */
    private String describeChildProcesses() {
        if (packageUids.isEmpty())
            return null;
        StringBuilder builder = new StringBuilder();
        // format is: " [uid pkgName] -"
        Set<String> pkgs = packageUids.keySet();
        for (String pkg : pkgs) {
            builder.append(" [")
                    .append(packageUids.get(pkg))
                    .append(" ")
                    .append(pkg)
                    .append("] ")
                    .append("-");
        }
        // Drops the trailing "-" after the last pair. For example, one entry 10100 "a" with
        // pkgList [a] gives " [10100 a]   ###  pkgList: [a]".
        builder.deleteCharAt(builder.length() - 1);
        builder.append("  ###  pkgList: ").append(pkgList.toString());
        return builder.toString();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("package: ").append(packageName).append(", ")
                .append("main pid: ").append(mainPid).append(", ")
                .append("uid: ").append(uid).append(", ")
                .append("userId: ").append(userId).append(", ")
                .append("system: ").append(isSystem).append(", ")
                .append("persist: ").append(isPersist).append(", ")
                .append("delay: ").append(delay).append(", ")
                .append("childProcess: ").append(describeChildProcesses());
        return builder.toString();
    }
}
