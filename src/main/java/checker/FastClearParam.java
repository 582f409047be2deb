package checker;

import evrito.ProcessEntry;
import evrito.ProcessItem;
import evrito.TimeBudget;

/**
 * A memory target: free anon memory until availMem plus what the round reclaimed reaches
 * purposeMem. System processes are killed down to custom adj adjSystem; app entries whose app care
 * value is at most appCare, and none of whose processes is at or below adjThreshold, may go.
 */
public class FastClearParam extends ReleaseParam {
    /** Available memory (MB) at or below which this level triggers. */
    public long triggerMem;
    /** Available memory (MB) the release aims for. */
    public long purposeMem;
    public int appCare;
    public int adjSystem;
    public int adjThreshold;
    /** Available memory (MB) when the target was made. */
    public long availMem;

    public FastClearParam(long triggerMem, long purposeMem, int appCare, int adjSystem, int adjThreshold, long availMem) {
        this.triggerMem = triggerMem;
        this.purposeMem = purposeMem;
        this.appCare = appCare;
        this.adjSystem = adjSystem;
        this.adjThreshold = adjThreshold;
        this.availMem = availMem;
    }

    @Override
    protected boolean needs(TimeBudget reclaimed) {
        // Example: avail 300, purpose 500. After reclaiming 150, 450 < 500, so memory is still
        // needed. After reclaiming 200, 500 is not < 500, so the target is met.
        return availMem + reclaimed.reclaimedAnon < purposeMem;
    }

    @Override
    protected boolean allowsProcess(ProcessItem proc) {
        // Processes at or above adjSystem may go; those below it are kept.
        return proc.getCustomAdj() >= adjSystem;
    }

    @Override
    protected boolean allowsEntry(ProcessEntry entry) {
        // One process of the entry at or below adjThreshold protects the whole entry, even when
        // its app care value is low enough.
        return entry.getPriorityPair().first <= appCare && entry.getMinAdj() > adjThreshold;
    }

    @Override
    public String describe() {
        return "mem " + triggerMem + "-" + purposeMem + "MB, avail " + availMem + "MB, appcare " + appCare
                + ", adj " + adjSystem + "/" + adjThreshold;
    }

    @Override
    public String toString() {
        return describe();
    }
}
