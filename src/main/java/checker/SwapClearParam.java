/*
 * Builds a swap-release target whose swap reading is taken once, in the constructor; needs then
 * compares the round's reclaimed swap with that fixed goal, and the kill limits match
 * FastClearParam's.
 */
package checker;

import evrito.ProcessEntry;
import evrito.ProcessItem;
import evrito.TimeBudget;
import memory.MemoryUtil;

/**
 * A swap target: when used swap is at or above triggerPercent, free swap until releaseSizeMb is
 * reclaimed (or, with no size, until use falls to purposePercent). Kill limits as in
 * FastClearParam, with appCare for app entries.
 */
public class SwapClearParam extends ReleaseParam {
    public final int triggerPercent;
    public final int purposePercent;
    public final int releaseSizeMb;
    public final int adjSystem;
    public final int adjThreshold;
    public final int appCare;
    private final int usedPercent;
    private final long goalMb;

    public SwapClearParam(int triggerPercent, int purposePercent, int releaseSizeMb, int adjSystem, int adjThreshold, int appCare) {
        this.triggerPercent = triggerPercent;
        this.purposePercent = purposePercent;
        this.releaseSizeMb = releaseSizeMb;
        this.adjSystem = adjSystem;
        this.adjThreshold = adjThreshold;
        this.appCare = appCare;
        int[] swap = MemoryUtil.getSwapSizesMb();
        // Reads the first value as the total and the second as the free part; e.g. 2000 and 500 MB
        // give 75%. A zero total gives 0%.
        usedPercent = swap[0] > 0 ? (swap[0] - swap[1]) * 100 / swap[0] : 0;
        // An explicit size wins; otherwise the goal is the swap above purposePercent: at 75% of
        // 2000 MB with purpose 50%, (75 - 50) * 2000 / 100 = 500 MB.
        goalMb = releaseSizeMb > 0 ? releaseSizeMb : (long) (usedPercent - purposePercent) * swap[0] / 100;
    }

    @Override
    protected boolean needs(TimeBudget reclaimed) {
        return usedPercent >= triggerPercent && reclaimed.reclaimedSwap < goalMb;
    }

    @Override
    protected boolean allowsProcess(ProcessItem proc) {
        return proc.getCustomAdj() >= adjSystem;
    }

    @Override
    protected boolean allowsEntry(ProcessEntry entry) {
        return entry.getPriorityPair().first <= appCare && entry.getMinAdj() > adjThreshold;
    }

    @Override
    public String describe() {
        return "swap " + usedPercent + "% (" + triggerPercent + "-" + purposePercent + "%), goal " + goalMb
                + "MB, appcare " + appCare + ", adj " + adjSystem + "/" + adjThreshold;
    }
}
