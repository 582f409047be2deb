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

import app.util.CollectionUtils;
import checker.ReleaseParam;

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
    SortedSet<Integer> topPriority;
    Map<Integer, List<ProcessItem>> processMap;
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
    /** Memory figures (MB) summed over the processes; reclaimMem is the rss total. */
    public long reclaimMem;
    long anonMb;
    long swapMb;
    int uid = -1;
    /** Position in the recent task list, -1 when the package has no recent task. */
    int recentIndex = -1;
    boolean split = false;
    /** A mini-program task group, released by removing its tasks. */
    public boolean miniProgram = false;
    /** App care groups (importance ids) the package belongs to. */
    final List<Integer> cgroupIds = new ArrayList<>();
    /** "C:[groups]|T:[tasks]|U:index"; the short key of the package in clear records. */
    public String groupKey;
    /** groupKey followed by "M:rss,anon"; the long key of the package in clear records. */
    public String description;
    Pair<Integer, Integer> originPriority;

    /**
     * A null value is ignored, keeping the previous pair, which starts as (0, 0).
     */
    public void setPriorityPair(Pair<Integer, Integer> value) {
        if (value != null) {
            originPriority = value;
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
        if (!CollectionUtils.isEmpty(pids)) {
            this.extraPids.addAll(pids);
        }
    }

    public void addExtraUid(int uid) {
        this.extraUids.add(uid);
    }

    public void addProcDetail(ProcDetailInfo procDetailInfo) {
        if (procDetailInfo == null) return;
        ProcessItem procEntry = new ProcessItem(procDetailInfo, this);
        addProcess(procEntry);
    }

    /**
     * pids, uids and adjs are updated even for a pid already present. Because pids is a list, a
     * repeated pid is stored twice and counted twice by getProcessCount; uids and adjs are sets.
     */
    public void addProcess(ProcessItem procEntry) {
        if (procEntry == null) return;
        this.pids.add(procEntry.getPid());
        this.uids.add(procEntry.getUid());
        this.topPriority.add(procEntry.getAdj());
        List<ProcessItem> procs = this.processMap.getOrDefault(procEntry.getUid(), new ArrayList<>());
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
        this.processMap.put(procEntry.getUid(), procs);
    }


    public ProcessEntry(String packageName, int userId) {
        // Throws on a null or empty package name.
        this.packageName = Preconditions.checkStringNotEmpty(packageName, "packageName cannot be empty");
        this.pids = new ArrayList<>();
        this.uids = new ArraySet<>();
        this.topPriority = new TreeSet<>();
        this.processMap = new ArrayMap<>();
        this.extraPids = new ArraySet<>();
        this.procsByPid = new SparseArray<>();
        this.userId = userId;
        this.extraUids = new ArraySet<>();
        this.originPriority = Pair.create(Integer.valueOf(0), Integer.valueOf(0));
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

    public SortedSet<Integer> getAdjList() {
        return this.topPriority;
    }

    public SparseArray<ProcessItem> getProcessSparse() {
        return this.procsByPid;
    }

    public long getLastCheckTime() {
        return this.lastCheckTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, userId);
    }

    public Pair<Integer, Integer> getPriorityPair() {
        return originPriority;
    }

    /**
     * Returns a copy, whereas getPidList, getAdjList and getUids return the live collections.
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
        if (this.topPriority.isEmpty()) {
            return 1001;
        }
        return this.topPriority.first();
    }

    public String getPkgName() {
        return this.packageName;
    }

    /**
     * The live list is returned, so changes by callers affect this entry.
     */
    public List<Integer> getPidList() {
        return this.pids;
    }

    public int getProcessCount() {
        return this.pids.size();
    }

    public Map<Integer, List<ProcessItem>> getProcessMap() {
        return processMap;
    }

    public int getPolicy() {
        return policy;
    }

    public long getLastActiveTime() {
        return this.lastActiveTime;
    }

    public ProcessItem getItem(int pid) {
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

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getRssMb() {
        return reclaimMem;
    }

    public long getAnonMb() {
        return anonMb;
    }

    public long getSwapMb() {
        return swapMb;
    }

    public void setRss(long rssMb) {
        this.reclaimMem = rssMb;
    }

    public void setAnon(long anonMb) {
        this.anonMb = anonMb;
    }

    public void setSwap(long swapMb) {
        this.swapMb = swapMb;
    }

    public List<Integer> getCgroupIds() {
        return cgroupIds;
    }

    public void addGroup(int importance) {
        if (!cgroupIds.contains(importance)) {
            cgroupIds.add(importance);
        }
    }

    public void addAppCares(List<Integer> importances) {
        for (Integer importance : importances) {
            addGroup(importance);
        }
    }

    /**
     * Gives the entry the app care value it was moved to (a split of cached processes).
     */
    public void setAppCareValue(int importance) {
        addGroup(importance);
    }

    /**
     * The number of app care groups the package is in; 0 when app care knows nothing of it.
     */
    public int getRank() {
        return cgroupIds.size();
    }

    /**
     * Ids of the recent tasks this entry stands for; a plain package entry has none.
     */
    public List<Integer> getTaskIds() {
        return new ArrayList<>();
    }

    public int getRecentIndex() {
        return recentIndex;
    }

    public void setRecentIndex(int recentIndex) {
        this.recentIndex = recentIndex;
    }

    /**
     * The uids of the entry's processes, in ascending order (key and value are the uid).
     */
    public SparseArray<Integer> getIndexSparse() {
        SparseArray<Integer> uidIndex = new SparseArray<>();
        for (Integer key : processMap.keySet()) {
            uidIndex.put(key, key);
        }
        return uidIndex;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    @Override
    public String toString() {
        return "packageName:" + packageName + ", userId:" + userId + ", appCare:" + originPriority;
    }
}
