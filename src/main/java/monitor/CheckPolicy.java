package monitor;

import app.memory2.ExtMemUsage;
import app.memory2.MemProvider;
import app.util2.Logger;
import containers.RingBuffer;

/**
 * Limit check of one monitor (a process or a package) over its sample buffer.
 *
 * A memory kind is over its limit when every sample of a full buffer is at or above the limit
 * (samples are KB, limits MB, as in the watermark). Kinds over the limit must then pass the
 * owner's pss condition ({@link MemProvider#hasFlag}), for which the owner first loads its pss
 * ({@link MemProvider#reset}). The result's checkState is what the owner acts on:
 * 0 - nothing new (buffer not full yet, or under every limit and it was under before);
 * 1 - a verdict: memType holds the kinds over the limit, or 0 when they came back under it;
 * 2 - over the limit but the pss condition does not hold yet, so nothing changes.
 */
public class CheckPolicy {
    private final MemProvider owner;
    /**
     * Checks in a row that found the owner over its limit; 0 once it is back under.
     */
    private int limitLevel = 0;

    public CheckPolicy(MemProvider owner) {
        this.owner = owner;
    }

    public CheckResult checkLimit(int[] memTypes, int[] thresholds, int pssThreshold, RingBuffer<ExtMemUsage> buffer) {
        CheckResult result = new CheckResult();
        // An unfilled buffer is never judged, so a few high samples right after start cannot give
        // a verdict.
        if (buffer == null || !buffer.isFull() || memTypes == null || thresholds == null) {
            return result;
        }
        ExtMemUsage[] samples = buffer.toArray();
        int overTypes = 0;
        // Kinds or thresholds without a partner at the same index are ignored; a threshold of 0 or
        // less disables its kind.
        for (int i = 0; i < memTypes.length && i < thresholds.length; i++) {
            if (thresholds[i] > 0 && allReach(samples, memTypes[i], thresholds[i])) {
                // Kinds are bit flags OR-ed together: 0x20 and 0x40 both over give 0x60.
                overTypes |= memTypes[i];
            }
        }
        if (overTypes == 0) {
            // back under every limit: report it once so the owner leaves the abnormal state
            if (limitLevel > 0) {
                limitLevel = 0;
                result.checkState = 1;
            }
            return result;
        }
        // reset must come before hasFlag, which judges the pss that reset loads.
        owner.reset();
        result.memType = overTypes;
        if (!owner.hasFlag(pssThreshold, overTypes)) {
            Logger.debugAssert("EmMem", "limit reached by " + owner.getSummary() + " " + owner.getDescription()
                    + " mem_type=" + overTypes + ", pss condition not met");
            result.checkState = 2;
            return result;
        }
        // limitLevel grows only on a confirmed verdict; a checkState 2 leaves it as is, so no
        // back-under report follows it.
        limitLevel++;
        result.checkState = 1;
        return result;
    }

    private boolean allReach(ExtMemUsage[] samples, int memType, int thresholdMb) {
        for (ExtMemUsage sample : samples) {
            // KB to MB by integer division: 2047 KB counts as 1 MB, below a 2 MB limit.
            if (sample == null || owner.selectValue(memType, sample) / 1024 < thresholdMb) {
                return false;
            }
        }
        // An empty array reaches nothing, although the loop alone would accept it.
        return samples.length > 0;
    }

    public int getLimitLevel() {
        return limitLevel;
    }

    public static class CheckResult {
        public int checkState = 0;
        public int memType = 0;

        @Override
        public String toString() {
            return "CheckResult{checkState=" + checkState + ", memType=" + memType + "}";
        }
    }
}
