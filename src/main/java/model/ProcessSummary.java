package model;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The running processes of one package for one user, as ProcessInfoTracker.buildProcessSummary
 * gathers them: the first matching process fills the header, every match adds its pid and packages.
 */
public class ProcessSummary {
    public String packageName;
    public int uid;
    public boolean system;
    public boolean persist;
    /** Pid of the process named like the package; 0 when there is none. */
    public int mainPid;
    /** Process name to pid. */
    public Map<String, Integer> processPids = new ArrayMap<>();
    /** Every package the matched processes host, each once. */
    public List<String> packageNames = new ArrayList<>();

    @Override
    public String toString() {
        return "ProcessSummary{" + packageName + ", uid=" + uid + ", mainPid=" + mainPid + ", pids=" + processPids + "}";
    }
}
