/*
 * Holds one process's identity and memory figures, filled either from a ProcessInfo reading or
 * back from a MemProcess. PackageMem2 wraps these into MemProcess objects and passes them to
 * updateState when syncing.
 */
package app.memory2;

import app.helper.NativeMethodWrapper;
import process.memory.ProcessInfo;

public class ProcessMem {
    public int pid;
    public int uid;
    public boolean system;
    public boolean front;
    public String comm = null;
    public String proc = null;
    public String pkg = null;
    public int pType = 0;
    public int userId;
    public int adj;
    public boolean bit32;
    public int level = 0;
    /**
     * Each instance owns its own ExtMemUsage; both constructors copy values into it instead of
     * sharing the source object.
     */
    public ExtMemUsage memInfo = new ExtMemUsage();

    public ProcessMem(ProcessInfo procStats) {
        // system, front and pType keep their defaults here
        this.pid = procStats.pid;
        this.uid = procStats.uid;
        this.comm = procStats.comm;
        // The user id is derived from the uid through the native wrapper; proc and pkg stay null
        // on this path.
        this.userId = NativeMethodWrapper.getUserId(uid);
        this.adj = procStats.oomScoreAdj;
        this.bit32 = procStats.is32Bit;

        this.memInfo.copyFromProcStats(procStats);
    }

    public ProcessMem(MemProcess proc) {
        // A null MemProcess leaves every field at its default, with memInfo empty. Otherwise level
        // takes the MemProcess flags, and memory is copied from its snapshot.
        if (proc != null) {
            this.pid = proc.pid;
            this.uid = proc.uid;
            this.comm = proc.procLabel;
            this.pkg = proc.pkg;
            this.proc = proc.procName;
            this.userId = proc.userId;
            this.adj = proc.adj;
            this.bit32 = proc.bit32;
            this.system = proc.system;
            this.front = proc.foreground;

            this.pType = proc.procType;
            this.level = proc.flags;

            ExtMemUsage memUsage = proc.getSnapshot();
            this.memInfo.copyFromExt(memUsage);
        }
    }

    @Override
    public String toString() {
        // Memory sizes are divided by 1024 for display; fields that were never set print as null
        // or 0.
        StringBuilder sb = new StringBuilder();

        sb.append("ProcessMem { ")
                .append("pid=").append(this.pid)
                .append(" uid=").append(this.uid)
                .append(" adj=").append(this.adj)
                .append(" p_type=").append(this.pType)
                .append(" system=").append(this.system ? "Y" : "N")
                .append(" bit32=").append(this.bit32 ? "Y" : "N")
                .append(" front=").append(this.front ? "Y" : "N")
                .append(" vss=").append(this.memInfo.vss / 1024)
                .append(" rss=").append(this.memInfo.rss / 1024)
                .append(" pss=").append(this.memInfo.pss / 1024)
                .append(" ion=").append(this.memInfo.ion / 1024)
                .append(" gpu=").append(this.memInfo.gpu / 1024)
                .append(" shmem=").append(this.memInfo.shmem / 1024)
                .append(" comm=").append(this.comm)
                .append(" proc=").append(this.proc)
                .append(" pkg=").append(this.pkg)
                .append(" }");

        return sb.toString();
    }
}
