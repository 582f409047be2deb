package app.memory2;

import meminfo.ProcInfo;

/**
 * Per-process memory figures; the text forms divide each by 1024.
 */
public class MemUsage {
    public int toShortStringValue = 0;
    public int rssValue = 0;
    public int pssValue = 0;
    public int ionValue = 0;
    public int gpuValue = 0;
    public int shmemValue = 0;
    public int vssValue = 0;
    public int tipValue = 0;
    public int tlaValue = 0;

    public MemUsage(){

    }

    /**
     * Only rss, pss, ion and gpu, in that order.
     */
    public String toShortString(){
        StringBuilder sb = new StringBuilder();
        sb.append(rssValue/1024).append("|");
        sb.append(pssValue/1024).append("|");
        sb.append(ionValue/1024).append("|");
        sb.append(gpuValue/1024);
        return sb.toString();
    }

    public String toDetailString(){
        StringBuilder sb = new StringBuilder();
        sb.append(toShortStringValue/1024).append("|");
        sb.append(rssValue/1024).append("|");
        sb.append(pssValue/1024).append("|");
        sb.append(ionValue/1024).append("|");
        sb.append(gpuValue/1024).append("|");
        sb.append(shmemValue/1024).append("|");
        sb.append(tipValue/1024).append("|");
        sb.append(vssValue/1024).append("|");
        sb.append(tlaValue/1024);
        return sb.toString();
    }

    /**
     * Zeroes every field of this class; subclass fields are left unchanged.
     */
    public void reset(){
        this.rssValue = 0;
        this.pssValue = 0;
        this.ionValue = 0;
        this.gpuValue = 0;
        this.toShortStringValue = 0;
        this.shmemValue = 0;
        this.vssValue = 0;
        this.tipValue = 0;
        this.tlaValue = 0;
    }

    /**
     * A null source leaves the current values untouched.
     */
    public void copyFrom(MemUsage other){
        if(other == null){
            return;
        }
        this.rssValue = other.rssValue;
        this.pssValue = other.pssValue;
        this.ionValue = other.ionValue;
        this.gpuValue = other.gpuValue;
        this.toShortStringValue = other.toShortStringValue;
        this.shmemValue = other.shmemValue;
        this.vssValue = other.vssValue;
        this.tipValue = other.tipValue;
        this.tlaValue = other.tlaValue;
    }

    public void copyFromStats(ProcInfo stats){
        if(stats == null){
            return;
        }
        this.rssValue = stats.rss;
        this.pssValue = stats.pss;
        this.ionValue = stats.ion;
        this.gpuValue = stats.gpu;
        this.toShortStringValue = stats.shortValue;
        this.shmemValue = stats.shmem;
        this.vssValue = stats.vss;
        this.tipValue = stats.tip;
        this.tlaValue = stats.tla;
    }

    public MemUsage(MemUsage other){
        copyFrom(other);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Field order differs from toDetailString(): rss and pss come before toShortStringValue.
        sb.append(rssValue).append("|");
        sb.append(pssValue).append("|");
        sb.append(toShortStringValue).append("|");
        sb.append(ionValue).append("|");
        sb.append(gpuValue).append("|");
        sb.append(shmemValue).append("|");
        sb.append(tipValue).append("|");
        sb.append(vssValue).append("|");
        sb.append(tlaValue);
        return sb.toString();
    }
}
