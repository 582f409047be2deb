/*
 * Builds a Bundle that describes a simulated abnormal-memory event, reports it through
 * AbnormalEventManager's notifier with event code 16, and prints the Bundle to the given
 * PrintWriter. Each public notify method pairs with one private builder, for a kernel-wide event,
 * a single pid, or every process of a package for one user. The process and package builders read
 * live memory figures through MemoryInfoUtils. They return null when the target cannot be
 * resolved, and the notify method then prints a FAILED line instead of reporting. Every Bundle
 * gets its own ab_id from MemoryInfoUtils.generateRequestId().
 */
package memtest;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.UserHandle;

import app.boot.ProcessCacheManager;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.client.action.em.AbnormalEventManager;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import athena.core.AthenaContext;
import app.util2.Logger;
import process.memory.ProcessInfo;
import app.process.ProcessInfoTracker;
import app.util.CollectionUtils;
import app.util.CommonUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AbnormalEventNotifier {

    /**
     * The kernel event carries no process data: threshold 99 and mem 1024 are fixed values, and
     * leakType is written twice, once widened to a long under mem_flag and once as an int under
     * leak_type.
     */
    private Bundle buildKernelBundle(long abFlag, int leakType) {
        Bundle bundle = new Bundle();
        bundle.putLong("ab_id", MemoryInfoUtils.generateRequestId());
        bundle.putInt("threshold", 99);
        bundle.putInt("mem", 1024);
        bundle.putLong("ab_flag", abFlag);
        bundle.putLong("mem_flag", leakType);
        bundle.putInt("leak_type", leakType);
        return bundle;
    }

    /**
     * Returns null when getPidMemoryDetail has no details for the pid. Otherwise the process is
     * typed 1 when ProcessInfoTracker lists it as a running app process, taking its name and
     * package from the first entry. It is typed 2 when it is not listed, and the name from
     * CommonUtils.getProcessName then serves as both name and package.
     */
    private Bundle buildProcessBundle(int pid, long abFlag, int leakType) {
        ProcessInfo info = MemoryInfoUtils.getPidMemoryDetail(pid);
        if (info == null) {
            return null;
        }

        List<Integer> pidList = new ArrayList<>();
        pidList.add(pid);

        int pType;
        String pkgName;
        String procName;
        List<ActivityManager.RunningAppProcessInfo> list = ProcessInfoTracker.getRunningAppProcessInfos(pidList);
        if (!CollectionUtils.isEmpty(list)) {
            pType = 1;/* running app process */
            procName = list.get(0).processName;
            pkgName = ProcessInfoTracker.getProcessPackage(list.get(0));
        } else {/* native 进程 */
            pType = 2;
            procName = CommonUtils.getProcessName(pid);
            pkgName = procName;
        }
        // The shared AthenaContext supplies the Android Context used to read Debug.MemoryInfo; it
        // is used directly, so it must already be set up when a notify method runs.
        AthenaContext context = AthenaContext.peekInstance();
        Debug.MemoryInfo memoryInfo = MemoryInfoUtils.getMemoryInfo(context.getContext(), pid);
        Bundle bundle = new Bundle();
        bundle.putLong("ab_id", MemoryInfoUtils.generateRequestId());
        bundle.putInt("pid", pid);
        bundle.putInt("uid", info.uid);
        bundle.putInt("user_id", UserHandle.getUserId(info.uid));
        bundle.putString("pkg", pkgName);
        bundle.putString("proc", procName);
        bundle.putString("comm", info.comm);
        // Debug.MemoryInfo PSS figures are in kB, and the integer division truncates, e.g. 150000
        // kB gives 146 MB.
        bundle.putInt("total_pss", (int) (memoryInfo.getTotalPss() / 1024L));/* convert kb to mb */
        // Swapped-out native PSS is added to resident native PSS before the conversion, e.g. 30000
        // + 2800 = 32800 kB gives 32 MB.
        bundle.putInt("nativeheap_pss", (int) ((memoryInfo.nativePss + memoryInfo.nativeSwappedOutPss) / 1024L));/* get pss memory */
        bundle.putInt("p_type", pType);
        bundle.putLong("ab_flag", abFlag);
        bundle.putInt("leak_type", leakType);
        bundle.putBoolean("bit32", info.is32Bit);/* notify 32bit flag */
        bundle.putInt("adj", info.oomScoreAdj);/* notify process adj */
        return bundle;
    }

    /**
     * Collects every tracked process of the package for the user. When there are none, the package
     * name is treated as a native process name. The method returns null if no pid has that name
     * (logged through debugAssert) or if that pid has no memory detail. Otherwise it adds one
     * synthesized ProcDetailInfo, so the rest of the method always sees at least one entry.
     */
    private Bundle buildPackageBundle(String pkgName, int userId, long abFlag, int leakType) {
        List<ProcDetailInfo> infos = ProcessInfoTracker.getInstance().getDetailsForPackage(pkgName, userId);
        int pType = 1;/* running app process */
        if (CollectionUtils.isEmpty(infos)) {
            pType = 2;/* native process */
            int pid = CommonUtils.getPidByProcessName(pkgName);
            if (pid < 0) {
                Logger.debugAssert("EmJail", "can not find process for " + pkgName + "(" + userId + ")");
                return null;
            }

            ProcessInfo info = MemoryInfoUtils.getPidMemoryDetail(pid);
            if (info == null) {
                return null;
            }

            ProcDetailInfo dp = new ProcDetailInfo();
            dp.pid = pid;
            dp.uid = info.uid;
            dp.userId = userId;
            dp.pkgName = pkgName;
            dp.procName = pkgName;
            infos.add(dp);
        }

        // procs_type is filled with 1 for every process, even when p_type below is 2 for the
        // native fallback.
        int[] pids = new int[infos.size()];
        int[] pTypes = new int[infos.size()];
        for (int i = 0; i < infos.size(); i++) {
            pids[i] = infos.get(i).pid;
            pTypes[i] = 1;
        }
        int[] mems = new int[infos.size()];
        int[] nativeMemList = new int[infos.size()];
        AthenaContext context = AthenaContext.peekInstance();
        // One map lookup covers all pids. A pid missing from the map keeps 0 in both mems and
        // nativeMemList and adds nothing to the total.
        Map<Integer, Debug.MemoryInfo> memList = MemoryInfoUtils.getMemoryInfoMap(context.getContext(), pids);

        // total_pss sums per-process values that were already truncated to MB. For example, 103300
        // kB and 52100 kB give 100 + 50 = 150, while converting their combined 155400 kB would
        // give 151.
        int totalMem = 0;
        for (int i = 0; i < infos.size(); i++) {
            int pid = infos.get(i).pid;
            mems[i] = 0;
            Debug.MemoryInfo info = memList.get(pid);
            if (info != null) {
                mems[i] = (int) (info.getTotalPss() / 1024L);/* total pss in mb */
                nativeMemList[i] = (int) ((info.nativePss + info.nativeSwappedOutPss) / 1024L);/* native pss in mb */
                totalMem += mems[i];
            }
        }

        Bundle bundle = new Bundle();
        bundle.putLong("ab_id", MemoryInfoUtils.generateRequestId());
        // uid and pkg both come from the first entry; in the native fallback that entry's package
        // is pkgName itself.
        bundle.putInt("uid", ProcessCacheManager.getInstance().getProcessValue(infos.get(0).pkgName, userId));
        bundle.putInt("user_id", userId);
        bundle.putString("pkg", infos.get(0).pkgName);
        bundle.putInt("p_type", pType);
        bundle.putIntArray("pids", pids);
        bundle.putIntArray("p_mem", mems);
        bundle.putIntArray("procs_type", pTypes);
        bundle.putIntArray("nativeheap_list", nativeMemList);
        bundle.putLong("ab_flag", abFlag);
        bundle.putInt("leak_type", leakType);
        bundle.putInt("total_pss", totalMem);
        return bundle;
    }

    /**
     * The kernel bundle is never null, so this path always reports and always prints SUCCEED.
     */
    public void notifyKernelEvent(PrintWriter pw, long abFlag, int leakType) {
        Bundle bundle = buildKernelBundle(abFlag, leakType);
        AbnormalEventManager.getInstance().getEventNotifier().reportAbnormalEvent(16, bundle);
        pw.println("Force notify abnormal kernel event SUCCEED, data=" + bundle);
    }

    /**
     * A null bundle means nothing is reported; only the FAILED line is printed.
     */
    public void notifyPackageEvent(PrintWriter pw, String pkgName, int userId, long abFlag, int leakType) {
        Bundle bundle = buildPackageBundle(pkgName, userId, abFlag, leakType);
        if (bundle != null) {
            AbnormalEventManager.getInstance().getEventNotifier().reportAbnormalEvent(16, bundle);
            pw.println("Force notify abnormal package event SUCCEED, data=" + bundle);
        } else {
            pw.println("FAILED! No process found with package " + pkgName + "(user_id=" + userId + "), please check it");
        }
    }

    /**
     * The same as the package case: a null bundle skips the report and prints FAILED.
     */
    public void notifyProcessEvent(PrintWriter pw, int pid, long abFlag, int leakType) {
        Bundle bundle = buildProcessBundle(pid, abFlag, leakType);
        if (bundle != null) {
            AbnormalEventManager.getInstance().getEventNotifier().reportAbnormalEvent(16, bundle);
            pw.println("Force notify abnormal process event SUCCEED, data=" + bundle);
        } else {
            pw.println("FAILED! No process found for " + pid + ", please check it");
        }
    }
}
