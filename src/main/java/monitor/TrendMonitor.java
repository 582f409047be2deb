package monitor;

import android.util.SparseArray;

import app.clear.MemConfig;
import app.memory2.AppMemWaterMark;
import app.memory2.ExtMemUsage;
import app.memory2.MemProvider;
import app.util2.Logger;
import containers.RingBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Trend (leak) check of one process over its sample buffer, for the dalvik (0x20), native (0x40),
 * shmem (0x08), gfx/ion (0x02) and egl/gpu (0x01) kinds.
 *
 * For each kind the floor of a full buffer (its lowest sample) is a stable point: memory that the
 * process never gives back over the whole window. The stable queue keeps the floors that rose by
 * more than the watermark's tlaDelta (MB) over the previous point; a floor that falls by more than
 * tlaDelta below the last point means memory was released, and the queue starts again from it.
 * A kind leaks once its queue shows at least MemConfig.getClassifyGrowthMinCount() rises in a row
 * and the owner's pss condition holds against the watermark's trendPss (dalvik and native are pss
 * figures; the other kinds are not gated by pss).
 * The result's checkState: 0 nothing new; 1 a verdict (memType the leaking kinds, or 0 when a
 * reported leak is over); 2 growing but not (yet) a leak.
 */
public class TrendMonitor {
    /**
     * Parallel to TREND_TAGS: index i of both arrays names the same kind, so keep the two in the
     * same order.
     */
    private static final int[] TREND_TYPES = {0x20, 0x40, 0x08, 0x02, 0x01};
    private static final String[] TREND_TAGS = {"dalvik#", "native#", "shmem#", "ion#", "gpu#"};
    /**
     * The oldest point is dropped past this cap, so at most 15 rises in a row can be counted.
     */
    private static final int MAX_STABLE_POINTS = 16;

    private final MemProvider owner;
    /**
     * key: memory kind; value: its stable points in KB, oldest first
     */
    private final SparseArray<List<Integer>> stableQueues = new SparseArray<>();
    /**
     * Kinds of the last leak verdict; while nonzero, a later check without a leak reports the end
     * once.
     */
    private int reportedTypes = 0;

    public TrendMonitor(MemProvider owner) {
        this.owner = owner;
    }

    public CheckPolicy.CheckResult checkTrend(AppMemWaterMark waterMark, RingBuffer<ExtMemUsage> buffer) {
        CheckPolicy.CheckResult result = new CheckPolicy.CheckResult();
        // Only a full buffer gives a floor that spans the whole window.
        if (waterMark == null || buffer == null || !buffer.isFull()) {
            return result;
        }
        ExtMemUsage[] samples = buffer.toArray();
        int growthMin = MemConfig.getInstance().getClassifyGrowthMinCount();
        // tlaDelta is in MB and samples in KB: a tlaDelta of 10 gives 10240 KB.
        int deltaKb = waterMark.tlaDelta * 1024;
        int leakTypes = 0;
        boolean growing = false;
        for (int type : TREND_TYPES) {
            // Every kind's queue is updated on each check, before the pss gate, so checks that the
            // gate turns down still record their points.
            int rises = addStablePoint(type, floorOf(samples, type), deltaKb);
            if (rises > 0) {
                growing = true;
            }
            // A growthMin of 0 or less flags every kind, even one with no rise.
            if (rises >= growthMin) {
                leakTypes |= type;
            }
        }
        if (leakTypes != 0) {
            owner.reset();
            if (!owner.hasFlag(waterMark.trendPss, leakTypes)) {
                Logger.debugAssert("EmMem", "trend growth of " + owner.getSummary() + " " + owner.getDescription()
                        + " mem_type=" + leakTypes + " below trend pss " + waterMark.trendPss);
                // The queues are kept, so the kind is checked against pss again on the next check
                // while its rises stay.
                leakTypes = 0;
            }
        }
        if (leakTypes != 0) {
            // Replaced, not OR-ed: a kind missing from the new verdict drops out of reportedTypes.
            reportedTypes = leakTypes;
            result.checkState = 1;
            result.memType = leakTypes;
        } else if (reportedTypes != 0) {
            // a reported leak has stopped growing or was released
            reportedTypes = 0;
            result.checkState = 1;
        } else if (growing) {
            result.checkState = 2;
        }
        return result;
    }

    private int floorOf(ExtMemUsage[] samples, int type) {
        int floor = Integer.MAX_VALUE;
        for (ExtMemUsage sample : samples) {
            if (sample != null) {
                floor = Math.min(floor, owner.selectValue(type, sample));
            }
        }
        // With no usable sample the floor is 0.
        return floor == Integer.MAX_VALUE ? 0 : floor;
    }

    /**
     * Records the floor as a stable point when it rose by more than deltaKb, restarts the queue
     * when it fell by more than deltaKb, and returns the rises in a row now in the queue.
     */
    private int addStablePoint(int type, int floor, int deltaKb) {
        List<Integer> points = stableQueues.get(type);
        if (points == null) {
            points = new ArrayList<>();
            stableQueues.put(type, points);
        }
        // The first floor starts the queue and counts as no rise.
        if (points.isEmpty()) {
            points.add(floor);
        } else {
            int last = points.get(points.size() - 1);
            // Example with a delta of 10240: from last 102400, floor 112641 is added and 112640 is
            // not; below 92160 the queue restarts.
            if (floor > last + deltaKb) {
                points.add(floor);
                if (points.size() > MAX_STABLE_POINTS) {
                    points.remove(0);
                }
            } else if (floor < last - deltaKb) {
                points.clear();
                points.add(floor);
            }
        }
        // Points minus the base: [100, 170, 240] MB gives 2 rises.
        return points.size() - 1;
    }

    /**
     * The stable points of every kind in MB, e.g. "dalvik#100-170-240, native#30"; "-" when none.
     */
    public String formatStableQueue() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < TREND_TYPES.length; i++) {
            List<Integer> points = stableQueues.get(TREND_TYPES[i]);
            if (points == null || points.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(TREND_TAGS[i]);
            for (int j = 0; j < points.size(); j++) {
                if (j != 0) {
                    sb.append("-");
                }
                // Whole MB, rounded down.
                sb.append(points.get(j) / 1024);
            }
        }
        return sb.length() == 0 ? "-" : sb.toString();
    }
}
