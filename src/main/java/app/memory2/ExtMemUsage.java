/*
 * Extends the base memory sample with dalvik and native heap sizes, and adds ways to sum samples,
 * keep a running average, copy them, and derive a remainder. Every operation also carries the two
 * extra fields alongside the inherited ones.
 */
package app.memory2;

import process.memory.ProcInfo;

/**
 * MemUsage extended with dalvik and nativeHeap.
 */
public class ExtMemUsage extends MemUsage {
    public int dalvik = 0;
    public int nativeHeap = 0;

    // negative samples are ignored; a positive previous value is averaged with the sample
    private int mergeValue(int previous, int sample) {
        if (sample < 0) {
            return previous;
        }
        if (previous > 0) {
            // Example: previous 100 and sample 50 gives 75; a previous value of 0 returns the
            // sample 50 unchanged.
            return (previous + sample) / 2;
        }
        return sample;
    }

    @Override
    public String toDetailString() {
        // Appends the two extra fields, each divided by 1024, after the parent's nine
        // pipe-separated fields.
        return super.toDetailString() + "|" + (dalvik / 1024L) + "|" + (nativeHeap / 1024L);
    }

    /**
     * Adds every field except anon, file and swap; a null other is ignored. Sums may overflow int.
     */
    public void accumulate(ExtMemUsage other) {
        if (other == null) {
            return;
        }
        this.rss += other.rss;
        this.pss += other.pss;
        this.ion += other.ion;
        this.gpu += other.gpu;
        this.vss += other.vss;
        this.shmem += other.shmem;
        this.dalvik += other.dalvik;
        this.nativeHeap += other.nativeHeap;
    }

    /**
     * Each call weights the newest sample by half. For rss samples 100, 200 and 300 starting from
     * 0, the values go 100, then 150, then 225.
     */
    public void mergeAverage(ExtMemUsage sample) {
        if (sample == null) {
            return;
        }
        this.rss = mergeValue(this.rss, sample.rss);
        this.pss = mergeValue(this.pss, sample.pss);
        this.ion = mergeValue(this.ion, sample.ion);
        this.gpu = mergeValue(this.gpu, sample.gpu);
        this.vss = mergeValue(this.vss, sample.vss);
        this.shmem = mergeValue(this.shmem, sample.shmem);
        this.dalvik = mergeValue(this.dalvik, sample.dalvik);
        this.nativeHeap = mergeValue(this.nativeHeap, sample.nativeHeap);
    }

    /**
     * Subtracts ion, gpu, dalvik, native heap and shmem from rss. The result is negative when
     * those parts add up to more than rss.
     */
    public int freeMemory() {
        return this.rss - this.ion - this.gpu - this.dalvik - this.nativeHeap - this.shmem;
    }

    public void copyFromExt(ExtMemUsage other) {
        if (other != null) {
            // The base copy includes uss, so uss is also taken from the other sample.
            super.copyFrom(other);
            this.dalvik = other.dalvik;
            this.nativeHeap = other.nativeHeap;
        }
    }

    public void copyFromProcStats(ProcInfo stats) {
        if (stats != null) {
            // copyFromStats leaves uss untouched, so uss keeps whatever value it had before.
            super.copyFromStats(stats);
            this.dalvik = stats.dalvikHeap;
            this.nativeHeap = stats.nativeHeap;
        }
    }

    @Override
    public String toString() {
        return super.toString() + "|" + dalvik + "|" + nativeHeap;
    }
}
