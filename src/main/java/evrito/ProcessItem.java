package evrito;

import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks one process from a ProcDetailInfo plus mutable state. Identity fields come from info; the
 * timing, state and adj-cap fields are set separately.
 */
public class ProcessItem {

    private ProcessEntry group;
    private final ProcDetailInfo info;
    private long lastActiveTime;
    /**
     * Upper bound for getCappedAdj. With the default of 1001, only an adj above 1001 is lowered.
     */
    private int maxAdj = 1001;
    private int state = -1;
    private long startTime;
    private long totalTime;

    public ProcessItem(ProcDetailInfo procDetailInfo) {
        this(procDetailInfo, null);
    }

    public ProcessItem(ProcDetailInfo procDetailInfo, ProcessEntry procGroup) {
        this.info = procDetailInfo;
        this.group = procGroup;
    }

    public long getLastActiveTime() { return this.lastActiveTime; }
    /**
     * Returns the group's own extra-pid list. A new empty list is returned only when there is no
     * group or no list.
     */
    public List<Integer> getGroupIds() {
        ProcessEntry procGroup = this.group;
        if (procGroup != null && procGroup.getExtraPids() != null) {
            return this.group.getExtraPids();
        }
        return new ArrayList<>();
    }

    public int getAdj() { return this.info.adj; }
    /**
     * For example, adj 900 with maxAdj 500 gives 500.
     */
    public int getCappedAdj() { return Math.min(getAdj(), this.maxAdj); }
    public String getPackageName() { return this.info.pkgName; }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // An exact class match is required, so a subclass instance is never equal.
        if (o.getClass() != ProcessItem.class) {
            return false;
        }
        ProcessItem procItem = (ProcessItem) o;
        ProcDetailInfo procDetailInfo = this.info;
        ProcDetailInfo procDetailInfo2 = procItem.info;
        // Compares procName, pid, adj and uid only; userId and the tracking fields are ignored.
        return procDetailInfo.procName.equals(procDetailInfo2.procName) && procDetailInfo.pid == procDetailInfo2.pid && procDetailInfo.adj == procDetailInfo2.adj && procDetailInfo.uid == procDetailInfo2.uid;
    }


    public int getPid() {
        return this.info.pid;
    }

    public ProcDetailInfo getInfo(){return this.info;}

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
    public void setGroup(ProcessEntry p) { this.group = p; }
    public void setState(int i) { this.state = i; }
    public void setStartTime(long j) { this.startTime = j; }
    public void setTotalTime(long j) { this.totalTime = j; }

    @Override
    public String toString() {
        ProcDetailInfo detailInfo = this.info;
        return detailInfo.procName + ", " + detailInfo.pid + ", " + detailInfo.uid + ", " + detailInfo.userId + ", " + detailInfo.adj;
    }
}
