/*
 * Holds one memory sample as integer fields for virtual, resident, proportional and unique set
 * sizes, plus ion, gpu, shmem, file, anon and swap. It offers text forms, reset, and copying from
 * another sample or from ProcInfo stats.
 */
package app.memory2;

import process.memory.ProcInfo;

public class MemUsage {
    public int vss = 0;
    public int rss = 0;
    public int pss = 0;
    public int ion = 0;
    public int gpu = 0;
    public int shmem = 0;
    public int file = 0;
    public int anon = 0;
    public int swap = 0;
    /**
     * Unique set size; only filled where PSS is sampled (the low-memory snapshot).
     */
    public int uss = 0;

    public MemUsage(){

    }

    /**
     * Prints rss, pss, ion and gpu, each divided by 1024 with integer division, so 2047 prints as
     * 1.
     */
    public String toShortString(){
        StringBuilder sb = new StringBuilder();
        sb.append(rss/1024).append("|");
        sb.append(pss/1024).append("|");
        sb.append(ion/1024).append("|");
        sb.append(gpu/1024);
        return sb.toString();
    }

    /**
     * Prints nine fields divided by 1024 in the order vss, rss, pss, ion, gpu, shmem, anon, file,
     * swap. uss is left out.
     */
    public String toDetailString(){
        StringBuilder sb = new StringBuilder();
        sb.append(vss/1024).append("|");
        sb.append(rss/1024).append("|");
        sb.append(pss/1024).append("|");
        sb.append(ion/1024).append("|");
        sb.append(gpu/1024).append("|");
        sb.append(shmem/1024).append("|");
        sb.append(anon/1024).append("|");
        sb.append(file/1024).append("|");
        sb.append(swap/1024);
        return sb.toString();
    }

    /**
     * Clears every field, uss included.
     */
    public void reset(){
        this.rss = 0;
        this.pss = 0;
        this.ion = 0;
        this.gpu = 0;
        this.vss = 0;
        this.shmem = 0;
        this.file = 0;
        this.anon = 0;
        this.swap = 0;
        this.uss = 0;
    }

    public void copyFrom(MemUsage other){
        if(other == null){
            return;
        }
        this.rss = other.rss;
        this.pss = other.pss;
        this.ion = other.ion;
        this.gpu = other.gpu;
        this.vss = other.vss;
        this.shmem = other.shmem;
        this.file = other.file;
        this.anon = other.anon;
        this.swap = other.swap;
        this.uss = other.uss;
    }

    /**
     * Copies nine fields from the stats and leaves uss at its previous value.
     */
    public void copyFromStats(ProcInfo stats){
        if(stats == null){
            return;
        }
        this.rss = stats.rss;
        this.pss = stats.pss;
        this.ion = stats.ion;
        this.gpu = stats.gpu;
        this.vss = stats.vss;
        this.shmem = stats.shmem;
        this.file = stats.file;
        this.anon = stats.anon;
        this.swap = stats.swap;
    }

    /**
     * A null source leaves every field at 0.
     */
    public MemUsage(MemUsage other){
        copyFrom(other);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Field order differs from toDetailString(): rss and pss come before vss.
        sb.append(rss).append("|");
        sb.append(pss).append("|");
        sb.append(vss).append("|");
        sb.append(ion).append("|");
        sb.append(gpu).append("|");
        sb.append(shmem).append("|");
        sb.append(anon).append("|");
        sb.append(file).append("|");
        sb.append(swap);
        return sb.toString();
    }
}
