package evrito;

import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Pair;
import android.util.SparseArray;

import com.android.internal.util.Preconditions;
import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import app.util.CollectionChecks;
import params.ReleaseParam;

/**
 * Groups the processes of one package and user. equals and hashCode use only packageName and
 * userId.
 */
public class ProcessEntry {
    String packageName;
    int userId;
    Set<Integer> extraUids;
    List<Integer> pids;
    ArraySet<Integer> uids;
    SortedSet<Integer> adjs;
    Map<Integer, List<ProcessItem>> procsByUid;
    Set<Integer> extraPids;
    SparseArray<ProcessItem> procsByPid;
    boolean visible = false;
    boolean foreground = false;
    long lastActiveTime;
    long lastCheckTime;
    long lastKillTime;
    int importance;
    int policy = -1;
    public String reason = null;
    public String summary = null;
    Pair<Integer, Integer> appCare;

    /**
     * A null value is ignored, keeping the previous pair, which starts as (0, 0).
     */
    public void setAppCare(Pair<Integer, Integer> value) {
        if (value != null) {
            appCare = value;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPolicy(int policy) {
        this.policy = policy;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setLastKillTime(long lastKillTime) {
        this.lastKillTime = lastKillTime;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    /**
     * Unlike addExtraPids, there is no emptiness check here.
     */
    public void addExtraPid(int pid) {
        this.extraPids.add(pid);
    }

    public void addExtraPids(List<Integer> pids) {
        if (!CollectionChecks.isEmpty(pids)) {
            this.extraPids.addAll(pids);
        }
    }

    public void addExtraUid(int uid) {
        this.extraUids.add(uid);
    }

    public void addProc(ProcDetailInfo procDetailInfo) {
        if (procDetailInfo == null) return;
        ProcessItem procEntry = new ProcessItem(procDetailInfo, this);
        addProcRecord(procEntry);
    }

    /**
     * pids, uids and adjs are updated even for a pid already present. Because pids is a list, a
     * repeated pid is stored twice and counted twice by getPidCount; uids and adjs are sets.
     */
    public void addProcRecord(ProcessItem procEntry) {
        if (procEntry == null) return;
        this.pids.add(procEntry.getPid());
        this.uids.add(procEntry.getUid());
        this.adjs.add(procEntry.getAdj());
        List<ProcessItem> procs = this.procsByUid.getOrDefault(procEntry.getUid(), new ArrayList<>());
        boolean exists = false;
        // The duplicate check only looks within the same uid's list. A pid already listed under
        // another uid is added again and replaces the procsByPid entry.
        for (ProcessItem proc : procs) {
            if (proc.getPid() == procEntry.getPid()) {
                exists = true;
            }
        }
        if (!exists) {
            // The item is tied to this group only when it is newly added.
            procEntry.setGroup(this);
            procs.add(procEntry);
            this.procsByPid.put(procEntry.getPid(), procEntry);
        }
        this.procsByUid.put(procEntry.getUid(), procs);
    }


    public ProcessEntry(String packageName, int userId) {
        // Throws on a null or empty package name.
        this.packageName = Preconditions.checkStringNotEmpty(packageName, "packageName cannot be empty");
        this.pids = new ArrayList<>();
        this.uids = new ArraySet<>();
        this.adjs = new TreeSet<>();
        this.procsByUid = new ArrayMap<>();
        this.extraPids = new ArraySet<>();
        this.procsByPid = new SparseArray<>();
        this.userId = userId;
        this.extraUids = new ArraySet<>();
        this.appCare = Pair.create(Integer.valueOf(0), Integer.valueOf(0));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Classes must match exactly, so a subclass instance never equals a plain ProcessEntry
        // with the same package and user.
        if (obj.getClass() != getClass()) {
            return false;
        }
        ProcessEntry other = (ProcessEntry) obj;
        return this.packageName.equals(other.packageName) && this.userId == other.userId;
    }

    public SortedSet<Integer> getAdjs() {
        return this.adjs;
    }

    public SparseArray<ProcessItem> getProcsByPid() {
        return this.procsByPid;
    }

    public long getLastCheckTime() {
        return this.lastCheckTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, userId);
    }

    public Pair<Integer, Integer> getAppCare() {
        return appCare;
    }

    /**
     * Returns a copy, whereas getPids, getAdjs and getUids return the live collections.
     */
    public List<Integer> getExtraPids() {
        return new ArrayList<>(this.extraPids);
    }

    public List<Integer> getExtraUids() {
        return new ArrayList<>(this.extraUids);
    }

    /**
     * Returns 1001 when no adj was recorded; otherwise it returns the lowest, because adjs is
     * sorted ascending.
     */
    public int getMinAdj() {
        if (this.adjs.isEmpty()) {
            return 1001;
        }
        return this.adjs.first();
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * The live list is returned, so changes by callers affect this entry.
     */
    public List<Integer> getPids() {
        return this.pids;
    }

    public int getPidCount() {
        return this.pids.size();
    }

    public Map<Integer, List<ProcessItem>> getProcsByUid() {
        return procsByUid;
    }

    public int getPolicy() {
        return policy;
    }

    public long getLastActiveTime() {
        return this.lastActiveTime;
    }

    public ProcessItem getProcByPid(int pid) {
        return this.procsByPid.get(pid);
    }

    public long getLastKillTime() {
        return this.lastKillTime;
    }

    public int getImportance() {
        return this.importance;
    }

    public ArraySet<Integer> getUids() {
        return this.uids;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Does nothing here; subclasses such as RecentTaskCleanup override it.
     */
    public void cleanup(ReleaseParam param, TimeBudget budget) {
    }

    public void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    @Override
    public String toString() {
        return "packageName:" + packageName + ", userId:" + userId + ", appCare:" + appCare;
    }
}
