/*
 * Holds one process's memory figures and renders them as padded text or as a pipe-separated line.
 * Values come from a ProcMemStat through fillFrom, which converts page counts. They can also come
 * from another record through copyFrom or the copy constructor, or be set directly by subclasses.
 * reset zeroes them for reuse.
 */
package process.memory;

import app.util.CommonUtils;
import vendor.oplus.hardware.performance.ProcMemStat;

public class ProcInfo {
    public int anon = 0;
    public int dalvikHeap = 0;
    public int fds = 0;
    public int file = 0;
    public int gpu = 0;
    public int ion = 0;
    public int nativeHeap = 0;
    public int pss = 0;
    public int rss = 0;
    public int shmem = 0;
    public int swap = 0;
    public int vss = 0;

    /**
     * Only ProcessInfo records convert, and the result keeps the memory fields while dropping pid
     * and the other identity fields; any other MemoryInfo, such as PidValue, or null gives null.
     */
    public static ProcInfo fromRecord(MemoryInfo record) {
        if (record instanceof ProcessInfo) {
            return new ProcInfo((ProcessInfo) record);
        }
        return null;
    }

    public void reset() {
        this.rss = 0;
        this.anon = 0;
        this.pss = 0;
        this.swap = 0;
        this.ion = 0;
        this.gpu = 0;
        this.file = 0;
        this.vss = 0;
        this.shmem = 0;
        this.dalvikHeap = 0;
        this.nativeHeap = 0;
        this.fds = 0;
    }

    /**
     * Fixed padding widths keep the columns aligned across rows; fds is printed unpadded.
     */
    public String describeMemory() {
        StringBuilder sb = new StringBuilder();
        sb.append(" vss=");
        sb.append(CommonUtils.padLongLeft(this.vss, 10));
        sb.append(" rss=");
        sb.append(CommonUtils.padLongLeft(this.rss, 8));
        sb.append(" pss=");
        sb.append(CommonUtils.padLongLeft(this.pss, 7));
        sb.append(" anon=");
        sb.append(CommonUtils.padLongLeft(this.anon, 7));
        sb.append(" swap=");
        sb.append(CommonUtils.padLongLeft(this.swap, 7));
        sb.append(" ion=");
        sb.append(CommonUtils.padLongLeft(this.ion, 7));
        sb.append(" gpu=");
        sb.append(CommonUtils.padLongLeft(this.gpu, 7));
        sb.append(" file=");
        sb.append(CommonUtils.padLongLeft(this.file, 7));

        sb.append(" shmem=");
        sb.append(CommonUtils.padLongLeft(this.shmem, 7));
        sb.append(" dalvik=");
        sb.append(CommonUtils.padLongLeft(this.dalvikHeap, 7));
        sb.append(" native=");
        sb.append(CommonUtils.padLongLeft(this.nativeHeap, 7));
        sb.append(" fds=");
        sb.append(this.fds);
        return sb.toString();
    }

    /**
     * Same layout without pss, dalvik and native.
     */
    public String describeMemoryLite() {
        StringBuilder sb = new StringBuilder();
        sb.append(" vss=");
        sb.append(CommonUtils.padLongLeft(this.vss, 10));
        sb.append(" rss=");
        sb.append(CommonUtils.padLongLeft(this.rss, 8));

        sb.append(" anon=");
        sb.append(CommonUtils.padLongLeft(this.anon, 7));
        sb.append(" swap=");
        sb.append(CommonUtils.padLongLeft(this.swap, 7));
        sb.append(" ion=");
        sb.append(CommonUtils.padLongLeft(this.ion, 7));
        sb.append(" gpu=");
        sb.append(CommonUtils.padLongLeft(this.gpu, 7));
        sb.append(" file=");
        sb.append(CommonUtils.padLongLeft(this.file, 7));

        sb.append(" shmem=");
        sb.append(CommonUtils.padLongLeft(this.shmem, 7));
        sb.append(" fds=");
        sb.append(this.fds);
        return sb.toString();
    }

    /**
     * anon plus a third of swap, truncated: anon 1000 and swap 300 give 1000 + 99 = 1099.
     */
    public int getEstimatedPss() {
        return (int) (this.anon + (this.swap * 0.33f));
    }

    /**
     * Multiplies by four with a shift, which gives KB for 4 KB pages; inputs at or above 536870912
     * overflow int.
     */
    private int pagesToKb(int pages) {
        return pages << 2;
    }

    public void fillFrom(ProcMemStat stat) {
        if (stat != null) {
            // rss is not copied from the stat but summed from anon, file, swap, dmabuf and gpu
            // pages before converting: 1000 + 500 + 200 + 0 + 0 pages give 1700 pages, or 6800. A
            // null stat leaves every field as it was.
            this.rss = pagesToKb(stat.anon + stat.file + stat.swap + stat.dmabuf + stat.gpu);
            this.anon = pagesToKb(stat.anon);
            this.swap = pagesToKb(stat.swap);
            this.ion = pagesToKb(stat.dmabuf);
            this.gpu = pagesToKb(stat.gpu);
            this.file = pagesToKb(stat.file);
            this.vss = pagesToKb(stat.vss);
            this.shmem = pagesToKb(stat.shmem);
            this.pss = pagesToKb(stat.pss);
            this.dalvikHeap = pagesToKb(stat.javaheap);
            this.nativeHeap = pagesToKb(stat.nativeheap);
            // fds is a count, so it is not converted.
            this.fds = stat.nr_fds;
        }
    }

    public void copyFrom(ProcInfo record) {
        // A null record leaves this object unchanged; through the copy constructor that means all
        // zeros.
        if (record != null) {
            this.rss = record.rss;
            this.anon = record.anon;
            this.pss = record.pss;
            this.swap = record.swap;
            this.ion = record.ion;
            this.gpu = record.gpu;
            this.file = record.file;
            this.vss = record.vss;
            this.shmem = record.shmem;
            this.dalvikHeap = record.dalvikHeap;
            this.nativeHeap = record.nativeHeap;
            this.fds = record.fds;
        }
    }

    @Override
    public String toString() {
        // Field order: vss, rss, pss, anon, swap, ion, gpu, file, shmem, dalvik, native, fds.
        return this.vss + "|" + this.rss + "|" + this.pss + "|" + this.anon + "|" + this.swap + "|" + this.ion + "|" + this.gpu + "|" + this.file + "|" + this.shmem + "|" + this.dalvikHeap + "|" + this.nativeHeap + "|" + this.fds;
    }

    public ProcInfo(ProcInfo record) {
        copyFrom(record);
    }

    public ProcInfo() {
    }
}
