/*
 * Extends the memory record with process identity (command name, pid, parent pid, uid, oom score
 * adj, 32-bit flag). Instances are built from a ProcMemStat, by copy, or by parsing a
 * whitespace-separated text line. A shared free list of at most ten instances, guarded by
 * sPoolLock, lets parseLine reuse records. obtain pops a record or allocates one, and recycle
 * clears a record and pushes it back when there is room. A recycled record must not be used by its
 * previous holder, since obtain may hand it out again.
 */
package process.memory;

import android.text.TextUtils;

import java.util.StringTokenizer;

import app.util.CommonUtils;
import app.util2.Logger;
import vendor.oplus.hardware.performance.ProcMemStat;

public class ProcessInfo extends ProcInfo implements MemoryInfo {
    public String comm;
    public int oomScoreAdj;
    public int pid;
    public int ppid;
    public int uid;
    public boolean is32Bit = false;
    private static final Object sPoolLock = new Object();
    /**
     * Head of the free list, linked through nextInPool; sPoolSize counts its members.
     */
    private static ProcessInfo sPool;
    private static int sPoolSize;
    private ProcessInfo nextInPool;

    @Override
    public String describeMemory() {
        StringBuilder sb = new StringBuilder();
        sb.append("pid=");
        sb.append(CommonUtils.padLongLeft(this.pid, 8));
        sb.append(" ppid=");
        sb.append(CommonUtils.padLongLeft(this.ppid, 8));
        sb.append(" uid=");
        sb.append(CommonUtils.padLongLeft(this.uid, 8));
        sb.append(" comm=");
        sb.append(CommonUtils.padStringRight(this.comm, 16));
        sb.append(" adj=");
        sb.append(CommonUtils.padLongLeft(this.oomScoreAdj, 7));
        sb.append(" bit32=");
        sb.append(CommonUtils.padStringRight((this.is32Bit ? "Y" : "N"), 3));
        sb.append(super.describeMemory());
        return sb.toString();
    }

    @Override
    public String describeMemoryLite() {
        StringBuilder sb = new StringBuilder();
        sb.append(CommonUtils.padLongLeft(this.pid, 8));
        sb.append("pid=");
        sb.append(CommonUtils.padLongLeft(this.pid, 8));
        sb.append(" ppid=");
        sb.append(CommonUtils.padLongLeft(this.ppid, 8));
        sb.append(" uid=");
        sb.append(CommonUtils.padLongLeft(this.uid, 8));
        sb.append(" comm=");
        sb.append(CommonUtils.padStringRight(this.comm, 16));
        sb.append(" adj=");
        sb.append(CommonUtils.padLongLeft(this.oomScoreAdj, 7));
        sb.append(" bit32=");
        sb.append(CommonUtils.padStringRight((this.is32Bit ? "Y" : "N"), 3));
        sb.append(super.describeMemoryLite());
        return sb.toString();
    }

    /**
     * Clears the identity fields, sets adj to 1000 and zeroes memory via reset before pooling;
     * when ten records are already pooled, this one is simply dropped.
     */
    public void recycle() {
        this.comm = null;
        this.uid = 0;
        this.pid = 0;
        this.ppid = 0;
        this.is32Bit = false;
        this.oomScoreAdj = 1000;
        super.reset();
        Object sPoolLock = this.sPoolLock;
        synchronized (sPoolLock) {
            if (sPoolSize < 10) {
                this.nextInPool = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    @Override
    public String toString() {
        return this.uid + "|" + this.pid + "|" + this.ppid + "|" + this.oomScoreAdj + "|" + this.is32Bit + "|" + this.comm + "|" + super.toString();
    }

    public ProcessInfo(ProcMemStat stat) {
        this.comm = stat.comm;
        this.uid = stat.uid;
        this.pid = stat.pid;
        // The cast to short keeps only the low 16 bits, sign-extended, so values within the short
        // range pass unchanged.
        this.oomScoreAdj = (short) stat.oom_score_adj;
        this.ppid = stat.ppid;
        this.is32Bit = stat.is_32bit;
        // Memory fields are converted from pages by fillFrom.
        super.fillFrom(stat);
    }

    public ProcessInfo(ProcessInfo record) {
        this.comm = record.comm;
        this.uid = record.uid;
        this.pid = record.pid;
        this.oomScoreAdj = record.oomScoreAdj;
        this.ppid = record.ppid;
        this.is32Bit = record.is32Bit;
        super.copyFrom(record);
    }

    public ProcessInfo() {
    }

    /**
     * Token order in a parsed line: comm, pid, uid, adj, rss, swap, ion, gpu, file, ppid. Tokens
     * past the tenth are ignored, and values are stored as given, without page conversion.
     */
    private static void setFieldByIndex(ProcessInfo record, int index, String value) {
        if (index == 0) {
            record.comm = value;
            return;
        }
        if (index == 1) {
            record.pid = parseIntOrZero(value);
            return;
        }
        if (index == 2) {
            record.uid = parseIntOrZero(value);
            return;
        }
        if (index == 3) {
            record.oomScoreAdj = parseIntOrZero(value);
            return;
        }
        if (index == 4) {
            record.rss = parseIntOrZero(value);
            return;
        }
        if (index == 5) {
            record.swap = parseIntOrZero(value);
            return;
        }
        if (index == 6) {
            record.ion = parseIntOrZero(value);
            return;
        }
        if (index == 7) {
            record.gpu = parseIntOrZero(value);
        } else if (index == 8) {
            record.file = parseIntOrZero(value);
        } else if (index == 9) {
            record.ppid = parseIntOrZero(value);
        }
    }

    /**
     * Null gives 0; non-numeric text throws NumberFormatException, which parseLine catches.
     */
    private static int parseIntOrZero(String value) {
        if (value != null) {
            return Integer.parseInt(value);
        }
        return 0;
    }

    /**
     * Returns a pooled record when one exists, otherwise a fresh one; a pooled record starts with
     * adj 1000 and a fresh one with 0, and every other field is cleared in both.
     */
    public static ProcessInfo obtain() {
        Object sPoolLock = ProcessInfo.sPoolLock;
        synchronized (sPoolLock) {
            ProcessInfo procRecord = sPool;
            if (procRecord != null) {
                sPool = procRecord.nextInPool;
                procRecord.nextInPool = null;
                sPoolSize--;
                return procRecord;
            }
        }
        return new ProcessInfo();
    }

    /**
     * Empty lines and header lines starting with read, --, memory or task_name give null. A line
     * with fewer than ten tokens leaves the remaining fields as obtain returned them, e.g. "proc
     * 123 10050" sets only comm, pid and uid.
     */
    public static ProcessInfo parseLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        if (!line.startsWith("read") && !line.startsWith("--") && !line.startsWith("memory") && !line.startsWith("task_name")) {
            StringTokenizer tokenizer = new StringTokenizer(line, "\t ");
            int index = 0;
            ProcessInfo record = obtain();
            while (tokenizer.hasMoreTokens()) {
                try {
                    setFieldByIndex(record, index, tokenizer.nextToken());
                    index++;
                } catch (Exception e) {
                    Logger.debugAssert("EmMem", "get error token[" + index + "]: " + e);
                    return null;
                }
            }
            return record;
        }
        return null;
    }
}
