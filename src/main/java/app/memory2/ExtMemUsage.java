package app.memory2;

import meminfo.ExtProcInfo;

/**
 * MemUsage extended with kernelUsage and shmemUsage.
 */
public class ExtMemUsage extends MemUsage {
    public int kernelUsage = 0;
    public int shmemUsage = 0;

    // negative samples are ignored; a positive previous value is averaged with the sample
    private int mergeValue(int previous, int sample) {
        if (sample < 0) {
            return previous;
        }
        // Example: previous 100, sample 60 gives 80; previous 0 takes the sample as is.
        if (previous > 0) {
            return (previous + sample) / 2;
        }
        return sample;
    }

    @Override
    public String toDetailString() {
        return super.toDetailString() + "|" + (kernelUsage / 1024L) + "|" + (shmemUsage / 1024L);
    }

    /**
     * Adds every field except vss, tip and tla; a null other is ignored. Sums may overflow int.
     */
    public void accumulate(ExtMemUsage other) {
        if (other == null) {
            return;
        }
        this.rssValue += other.rssValue;
        this.pssValue += other.pssValue;
        this.ionValue += other.ionValue;
        this.gpuValue += other.gpuValue;
        this.toShortStringValue += other.toShortStringValue;
        this.shmemValue += other.shmemValue;
        this.kernelUsage += other.kernelUsage;
        this.shmemUsage += other.shmemUsage;
    }

    public void mergeAverage(ExtMemUsage sample) {
        if (sample == null) {
            return;
        }
        this.rssValue = mergeValue(this.rssValue, sample.rssValue);
        this.pssValue = mergeValue(this.pssValue, sample.pssValue);
        this.ionValue = mergeValue(this.ionValue, sample.ionValue);
        this.gpuValue = mergeValue(this.gpuValue, sample.gpuValue);
        this.toShortStringValue = mergeValue(this.toShortStringValue, sample.toShortStringValue);
        this.shmemValue = mergeValue(this.shmemValue, sample.shmemValue);
        this.kernelUsage = mergeValue(this.kernelUsage, sample.kernelUsage);
        this.shmemUsage = mergeValue(this.shmemUsage, sample.shmemUsage);
    }

    /**
     * Can go negative when the subtracted parts add up to more than rss.
     */
    public int freeMemory() {
        return this.rssValue - this.ionValue - this.gpuValue - this.kernelUsage - this.shmemUsage - this.shmemValue;
    }

    public void copyFromExt(ExtMemUsage other) {
        if (other != null) {
            super.copyFrom(other);
            this.kernelUsage = other.kernelUsage;
            this.shmemUsage = other.shmemUsage;
        }
    }

    public void copyFromProcStats(ExtProcInfo stats) {
        if (stats != null) {
            super.copyFromStats(stats);
            this.kernelUsage = stats.kernelUsage;
            this.shmemUsage = stats.shmemUsage;
        }
    }

    @Override
    public String toString() {
        return super.toString() + "|" + kernelUsage + "|" + shmemUsage;
    }
}
