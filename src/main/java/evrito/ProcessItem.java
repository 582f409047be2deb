/*
 * Wraps a ProcDetailInfo snapshot of one process together with mutable bookkeeping kept beside it:
 * activity and timing values, memory figures in megabytes, a state, an adj cap, an adj used for
 * ordering and a recent-task position. Name, pid, uid, user id and adj are read from the wrapped
 * info. Group-level pid and cgroup lists come from an optional ProcessEntry, which can be attached
 * at construction or later through setGroup.
 */
package evrito;

import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.List;

public class ProcessItem {

    /**
     * May be null; getGroupIds and getAppCares then return new empty lists.
     */
    private ProcessEntry group;
    private final ProcDetailInfo info;
    private long lastActiveTime;
    /**
     * Cap used by getCappedAdj; it stays 1001 until setMaxAdj changes it.
     */
    private int maxAdj = 1001;
    private int state = -1;
    private long startTime;
    private long totalTime;
    private long rssMb;
    private long anonMb;
    private long swapMb;
    /** Adj used for ordering; starts as the process's own adj. */
    private int customAdj;
    /** Position of the package in the recent task list, -1 when it has none. */
    private int lruIndex = -1;

    public ProcessItem(ProcDetailInfo procDetailInfo) {
        this(procDetailInfo, null);
    }

    public ProcessItem(ProcDetailInfo procDetailInfo, ProcessEntry procGroup) {
        this.info = procDetailInfo;
        this.group = procGroup;
        // customAdj is copied from info.adj once here, so later changes to it never alter info.adj
        // or the result of equals.
        this.customAdj = procDetailInfo.adj;
    }

    public long getLastActiveTime() { return this.lastActiveTime; }
    public List<Integer> getGroupIds() {
        ProcessEntry procGroup = this.group;
        // A group whose extra pid list is null is treated the same as having no group.
        if (procGroup != null && procGroup.getExtraPids() != null) {
            return this.group.getExtraPids();
        }
        return new ArrayList<>();
    }

    public int getAdj() { return this.info.adj; }
    /**
     * Takes the smaller of the process adj and maxAdj: adj 900 with maxAdj 500 gives 500, while
     * adj 900 under the default 1001 stays 900.
     */
    public int getCappedAdj() { return Math.min(getAdj(), this.maxAdj); }
    public String getPkgName() { return this.info.pkgName; }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // Exact class check, so an instance of a subclass never equals a ProcessItem.
        if (o.getClass() != ProcessItem.class) {
            return false;
        }
        ProcessItem procItem = (ProcessItem) o;
        ProcDetailInfo procDetailInfo = this.info;
        ProcDetailInfo procDetailInfo2 = procItem.info;
        // Equality compares procName, pid, adj and uid only; userId and all the mutable fields are
        // ignored.
        return procDetailInfo.procName.equals(procDetailInfo2.procName) && procDetailInfo.pid == procDetailInfo2.pid && procDetailInfo.adj == procDetailInfo2.adj && procDetailInfo.uid == procDetailInfo2.uid;
    }


    public int getPid() {
        return this.info.pid;
    }

    public ProcDetailInfo getDetailInfo(){return this.info;}

    @Override
    public int hashCode() {
        return this.info.hashCode();
    }

    public int getState() { return this.state; }
    public long getStartTime() { return this.startTime; }
    public long getTotalTime() { return this.totalTime; }
    public String getProcName() { return this.info.procName; }
    public int getUid() { return this.info.uid; }
    public int getUserId() { return this.info.userId; }
    public void setLastActiveTime(long j) { this.lastActiveTime = j; }
    public void setMaxAdj(int i) { this.maxAdj = i; }
    /**
     * Replacing the group changes what getGroupIds and getAppCares return from then on.
     */
    public void setGroup(ProcessEntry p) { this.group = p; }
    public void setState(int i) { this.state = i; }
    public void setStartTime(long j) { this.startTime = j; }
    public void setTotalTime(long j) { this.totalTime = j; }
    public long getRssMb() { return this.rssMb; }
    public long getAnonMb() { return this.anonMb; }
    public long getSwapMb() { return this.swapMb; }
    public void setRssMb(long mb) { this.rssMb = mb; }
    public void setAnonMb(long mb) { this.anonMb = mb; }
    public void setSwapMb(long mb) { this.swapMb = mb; }
    public int getCustomAdj() { return this.customAdj; }
    public void setCustomAdj(int adj) { this.customAdj = adj; }
    public int getLruIndex() { return this.lruIndex; }
    public void setLruIndex(int index) { this.lruIndex = index; }

    /**
     * The app care groups of the package this process belongs to; empty without a group.
     */
    public List<Integer> getAppCares() {
        return this.group != null ? this.group.getCgroupIds() : new ArrayList<>();
    }

    @Override
    public String toString() {
        ProcDetailInfo detailInfo = this.info;
        // Comma-separated procName, pid, uid, userId and adj, in that order.
        return detailInfo.procName + ", " + detailInfo.pid + ", " + detailInfo.uid + ", " + detailInfo.userId + ", " + detailInfo.adj;
    }
}
