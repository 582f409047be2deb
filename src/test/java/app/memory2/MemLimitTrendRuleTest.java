package app.memory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.oplus.athena.client.info.em.memory.MemoryFlag;
import com.oplus.athena.client.info.em.memory.SlabType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import abnormal.memory.LeakType;
import app.clear.MemConfig;
import process.memory.ProcessInfo;

/**
 * The limit rule (every sample of a full buffer at the limit, then the pss condition) and the
 * trend rule (growthMin rises of the buffer floor, each by more than tlaDelta) on their edges;
 * a kernel slab's limit rule likewise.
 */
@RunWith(RobolectricTestRunner.class)
public class MemLimitTrendRuleTest {
    private static final int BUFFER = 10; // buffer_capacity_mem default

    private static ProcessMem sample(String pkg, int rssMb, int pssMb, int dalvikMb) {
        ProcessInfo info = new ProcessInfo();
        info.pid = 4242;
        info.uid = 10123;
        info.comm = "rule";
        ProcessMem mem = new ProcessMem(info);
        mem.pkg = pkg;
        mem.proc = pkg;
        // ProcessMem holds kB and the helper takes MB, so 300 MB is stored as 307200.
        mem.memInfo.rss = rssMb * 1024;
        mem.memInfo.pss = pssMb * 1024;
        mem.memInfo.dalvik = dalvikMb * 1024;
        return mem;
    }

    private static void configure(String pkg, int rssMb, int pssMb, int trendPssMb, int tlaDeltaMb) {
        AppMemWaterMark mark = new AppMemWaterMark();
        // Watermarks are in MB and must fit a short.
        mark.rss = (short) rssMb;
        mark.pss = (short) pssMb;
        // A trend pss of 0 turns the trend rule off for the package.
        mark.trendSupport = (short) (trendPssMb > 0 ? 1 : 0);
        mark.trendPss = (short) trendPssMb;
        mark.tlaDelta = (short) tlaDeltaMb;
        MemConfig.getInstance().putAppConfig(pkg, mark);
    }

    @Test
    public void limitHoldsOnlyWhenEverySampleReachesIt() {
        configure("rule.limit", 300, 100, 0, 0);
        // The constructor takes the first sample, and BUFFER - 1 updates fill the window.
        MemProcess proc = new MemProcess(sample("rule.limit", 299, 200, 0));
        for (int i = 1; i < BUFFER; i++) {
            proc.updateState(false, sample("rule.limit", 300, 200, 0));
        }
        // one sample 1 MB under the limit: no verdict
        assertEquals(LeakType.NONE.getBit(), proc.checkAbnormal());
        assertEquals(0, proc.level);

        // The 299 MB sample leaves the window, so all 10 samples now read 300.
        proc.updateState(false, sample("rule.limit", 300, 200, 0)); // now all 10 at exactly 300 MB
        assertEquals(LeakType.MEM_PROC_LIMIT.getBit(), proc.checkAbnormal());
        assertEquals(1, proc.level);
        assertNotEquals(0, proc.leakType & MemoryFlag.TOTAL_LIMIT_OTHER.getFlag());
        assertEquals(1, proc.reportCount);

        // back under the limit: the verdict clears the abnormal state
        proc.updateState(false, sample("rule.limit", 100, 200, 0));
        assertEquals(LeakType.NONE.getBit(), proc.checkAbnormal());
        // The level stays at 1 after the verdict clears.
        assertEquals(1, proc.level);
    }

    @Test
    public void limitWaitsForThePssCondition() {
        configure("rule.pss", 300, 100, 0, 0);
        MemProcess proc = new MemProcess(sample("rule.pss", 400, 99, 0));
        for (int i = 1; i < BUFFER; i++) {
            proc.updateState(false, sample("rule.pss", 400, 99, 0));
        }
        // rss over the limit, pss 1 MB under its threshold: pending, state untouched
        assertEquals(LeakType.NONE.getBit(), proc.checkAbnormal());
        assertEquals(2, proc.level);
    }

    @Test
    public void slabIsAbnormalOnlyWhenEverySampleReachesItsLimit() {
        int limit = MemConfig.getInstance().getKernelLimit(SlabType.KERNEL_STACK);
        KernelMemMonitor slab = new KernelMemMonitor(LeakType.MEM_KERNEL_LIMIT, SlabType.KERNEL_STACK);
        slab.enqueue(limit - 1);
        slab.enqueue(limit);
        // The verdict turns on the fourth enqueue. So the window holds at most three samples, and
        // the limit - 1 sample has left it.
        slab.enqueue(limit);
        assertEquals(SlabType.NONE.getValue(), slab.update()); // one sample 1 MB under
        slab.enqueue(limit);
        assertEquals(SlabType.KERNEL_STACK.getValue(), slab.update());
        assertEquals(LeakType.MEM_KERNEL_LIMIT.getBit(), slab.abFlag);
    }

    @Test
    public void trendNeedsGrowthMinRisesOfMoreThanDelta() {
        int growthMin = MemConfig.getInstance().getClassifyGrowthMinCount();
        configure("rule.trend", 4000, 100, 50, 10);
        configure("rule.flat", 4000, 100, 50, 10);
        MemProcess leaking = new MemProcess(sample("rule.trend", 500, 200, 100));
        MemProcess flat = new MemProcess(sample("rule.flat", 500, 200, 100));
        // leaking: the floor of the 10-sample window rises 11 MB a scan once the window is full;
        // flat: one step of exactly tlaDelta (100 -> 110 MB), which is no rise
        for (int i = 1; i < 2 * BUFFER; i++) {
            leaking.updateState(false, sample("rule.trend", 500, 200, 100 + 11 * i));
            flat.updateState(false, sample("rule.flat", 500, 200, i < BUFFER ? 100 : 110));
            long leakingFlag = leaking.checkAbnormal();
            if (i == BUFFER + growthMin - 2) {
                assertEquals("one rise short", LeakType.NONE.getBit(), leakingFlag);
                assertEquals(2, leaking.level);
            } else if (i == BUFFER + growthMin - 1) {
                assertEquals(LeakType.MEM_PROC_TREND.getBit(), leakingFlag);
                // Dalvik is what grows here, so the leak flag names it.
                assertNotEquals(0, leaking.leakType & MemoryFlag.DALVIK_LEAK.getFlag());
            }
            assertEquals(LeakType.NONE.getBit(), flat.checkAbnormal());
        }
        assertEquals(0, flat.level);
    }
}
