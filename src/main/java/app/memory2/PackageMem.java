/*
 * Groups the processes of one package under a single uid and keeps their combined memory,
 * foreground state and OR-ed flags. It can be built from one ProcessMem or from a PackageMem2
 * monitor, and further processes are folded in with addRecord or mergeProcess. Processes are keyed
 * by pid, and a repeated pid replaces the earlier entry.
 */
package app.memory2;

import android.os.Process;
import android.util.ArrayMap;

import app.helper.NativeMethodWrapper;
import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackageMem {
    public String pkgName;
    public int uid;
    public int userId;
    public int procType = 0;
    public int mergedFlags = 0;
    public boolean cached = false;
    public boolean foreground = false;
    /**
     * Keyed by pid; each value is the process record put there last.
     */
    public Map<Integer, ProcessMem> processes = new ArrayMap<>();
    public ExtMemUsage memUsage = new ExtMemUsage();

    public PackageMem(){

    }

    /**
     * Wraps the MemProcess in a new ProcessMem and merges the process's flags field, whereas
     * mergeProcess merges a ProcessMem's level.
     */
    private void addProcess(Integer pid,MemProcess memProc){
        ProcessMem procMem = new ProcessMem(memProc);
        processes.put(pid,procMem);
        mergedFlags |= memProc.flags;
    }

    /**
     * Memory is summed before the merge, so adding the same pid twice counts its memory twice
     * while the map still holds one entry.
     */
    public void addRecord(ProcessMem proc){
        if(proc == null){
            return;
        }
        this.memUsage.accumulate(proc.memInfo);
        mergeProcess(proc);
    }

    public void mergeProcess(ProcessMem other){
        // An isolated uid is replaced by the first non-isolated uid merged in, and userId is
        // recomputed from it; a non-isolated uid is never replaced.
        if(Process.isIsolated(uid) && !Process.isIsolated(other.uid)){
            uid = other.uid;
            userId = NativeMethodWrapper.getUserId(uid);
        }
        // Once any merged process is in front, foreground stays true.
        foreground |= other.front;
        mergedFlags |= other.level;
        processes.put(other.pid,other);
    }

    /**
     * Integer average of per-process rss over the map. For example, 100, 200 and 250 give 183, and
     * an empty map gives 0.
     */
    public int averageRss(){
        int count = processes.size();
        int total = 0;
        if(processes.isEmpty()){
            return total;
        }
        Set<Map.Entry<Integer, ProcessMem>> entries = processes.entrySet();
        for(Map.Entry<Integer, ProcessMem> entry : entries){
            total += entry.getValue().memInfo.rss;
        }
        return total/count;
    }

    /**
     * Returns a new list, so later changes to processes do not alter it.
     */
    public List<Integer> getProcessKeys(){
        return new ArrayList<>(processes.keySet());
    }

    /**
     * One fixed-width line: uid, name, type, front Y/N, process count, and rss, ion, gpu and shmem
     * divided by 1024.
     */
    public String formatSummary(){
        StringBuilder sb = new StringBuilder();
        sb.append(CommonUtils.padLongRight(uid, 7)).append(" ");
        sb.append(CommonUtils.padStringRight(pkgName, 40)).append(" ");
        sb.append("p_type=").append(CommonUtils.padLongRight(procType, 2)).append(" ");
        sb.append("front=").append(CommonUtils.padStringRight(foreground ? "Y" : "N", 2)).append(" ");
        sb.append("proc_cnt=").append(CommonUtils.padLongRight(processes.size(), 4)).append(" ");
        sb.append("rss=").append(CommonUtils.padLongRight(memUsage.rss / 1024L, 6)).append(" ");
        sb.append("ion=").append(CommonUtils.padLongRight(memUsage.ion / 1024L, 4)).append(" ");
        sb.append("gpu=").append(CommonUtils.padLongRight(memUsage.gpu / 1024L, 4)).append(" ");
        sb.append("shmem=").append(CommonUtils.padLongRight(memUsage.shmem / 1024L, 4));
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PackageMem").append(" { ");
        sb.append("uid=").append(uid).append(", ");
        sb.append("pkg=").append(pkgName).append(", ");
        sb.append("p_type=").append(procType).append(", ");
        sb.append("front=").append(foreground ? "Y" : "N").append(", ");
        sb.append("proc_cnt=").append(processes.size()).append(", ");
        sb.append("rss=").append(memUsage.rss / 1024L).append(", ");
        sb.append("ion=").append(memUsage.ion / 1024L).append(", ");
        sb.append("gpu=").append(memUsage.gpu / 1024L).append(", ");
        sb.append("shmem=").append(memUsage.shmem / 1024L);
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Memory is copied from the process rather than accumulated, and that process becomes the only
     * entry under its pid.
     */
    public PackageMem(ProcessMem proc){
        if(proc != null){
            uid = proc.uid;
            userId = NativeMethodWrapper.getUserId(uid);
            pkgName = proc.pkg;
            procType = proc.pType;
            cached = proc.system;
            foreground = proc.front;
            memUsage.copyFromExt(proc.memInfo);
            mergedFlags |= proc.level;
            processes.put(proc.pid,proc);
        }
    }

    /**
     * Copies the monitor's snapshot as the package total; each tracked process is wrapped by
     * addProcess, which also merges its flags.
     */
    public PackageMem(PackageMem2 ds){
        if(ds != null){
            uid = ds.uid;
            userId = NativeMethodWrapper.getUserId(uid);
            pkgName = ds.pkg;
            procType = ds.procType;
            cached = ds.system;
            foreground = ds.foreground;
            memUsage.copyFromExt(ds.getSnapshot());
            ds.processes.forEach((k,m) -> {
                addProcess(k,m);
            });
        }
    }
}
