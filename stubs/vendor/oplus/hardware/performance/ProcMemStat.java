// Stand-in for the performance HAL's ProcMemStat parcelable (per-process memory in pages): a plain value.
package vendor.oplus.hardware.performance;

public class ProcMemStat {
    public String comm;
    public boolean is_32bit;
    public char oom_score_adj;
    public int nr_fds;
    public int uid;
    public int pid;
    public int ppid;
    public int anon;
    public int file;
    public int shmem;
    public int swap;
    public int vss;
    public int pss;
    public int swap_rss;
    public int javaheap;
    public int nativeheap;
    public int ashmem;
    public int dmabuf;
    public int gpu;
}
