/*
 * Takes abnormal memory events as Bundles, checks them, and sends each one to a process, package
 * or kernel handler that a subclass supplies. Any event whose handler returns 1 is marked normal
 * through AbnormalEventManager. The class owns a DumpLogManager, built with this debugger as its
 * callback, and forwards dump commands and debug settings to it. loadConfig fills the shared
 * config from a runtime table, and it must run before handleEvent or resetLeakMasks, which both
 * read config. Static helpers and code methods turn leak bit masks into labels and single codes.
 * DumpRequest gathers one event's process memory figures for the dumper.
 */
package elbelia.debugger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.oplus.athena.client.action.em.AbnormalEventManager;
import com.oplus.athena.client.info.em.memory.MemoryFlag;
import com.oplus.athena.client.info.em.memory.SlabType;
import com.oplus.athena.client.info.em.memory.TotalLimitType;

import app.clear.MemConfig;
import app.helper.DependUtils;
import app.elnelor.DebugStatus;
import app.elnelor.DebuggerConfig;
import app.elnelor.DumpLogManager;
import app.util.CollectionUtils;
import app.util2.Logger;
import abnormal.memory.LeakType;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class BaseDebugger implements DebuggerCallback {

    /**
     * Built in the constructor with this debugger as its callback; every set* and dump* forwarding
     * method below acts through it.
     */
    final DumpLogManager dumper;
    final Context context;

    /**
     * Null until loadConfig runs, and each loadConfig replaces it with a new object. handleEvent
     * and resetLeakMasks read it directly, while dumpConfig prints a notice when it is still null.
     */
    public DebuggerConfig config;

    public BaseDebugger(Context context, Handler handler) {
        this.context = context;
        // Passes this debugger to the manager as the callback it reports back to.
        this.dumper = new DumpLogManager(context, this);
    }

    public abstract void reloadConfig();

    /**
     * Empty hook. handleEvent calls it after an event when screen-on dumping is off and the screen
     * is not interactive.
     */
    protected void onDumpFinished() {

    }

    public abstract int getLeakType(long abFlag);

    /**
     * Returns defaultVal when CollectionUtils reports the map empty, and also when the key is
     * absent, because getOrDefault falls back to the same value.
     */
    private int getConfigValue(Map<String, Integer> config, String key, int defaultVal) {
        if (CollectionUtils.isMapEmpty(config)) return defaultVal;
        return config.getOrDefault(key, defaultVal);
    }

    /**
     * Only bit 0x40 is checked, the same value getNativeLeakCode returns. For example 0x41 gives
     * "|nativeheap_mem_leak|", and any mask without 0x40 gives "all close".
     */
    public static String nativeHeapLeakFlagsToString(int leakFlags) {
        StringBuilder sb = new StringBuilder();
        if ((leakFlags & 0x40) != 0) {
            sb.append("|").append("nativeheap_mem_leak");
        }
        // The closing pipe makes each label sit between pipes, and an empty builder stays empty so
        // the fallback text is chosen.
        if (sb.length() != 0) sb.append("|");
        return sb.length() == 0 ? "all close" : sb.toString();
    }

    /**
     * The bits match the proc codes of getLeakTypeCode: 1 dalvik, 2 native, 4 ion, 8 gpu, 16 vss,
     * 32 share. Example: 0x0A gives "|native_mem_leak|gpu_mem_leak|". 0x20 is tested before 0x10,
     * so share is listed before vss when both are set.
     */
    public static String procLeakFlagsToString(int leakFlags) {
        StringBuilder sb = new StringBuilder();
        if ((leakFlags & 1) != 0) {
            sb.append("|").append("dalvik_mem_leak");
        }
        if ((leakFlags & 2) != 0) {
            sb.append("|").append("native_mem_leak");
        }
        if ((leakFlags & 4) != 0) {
            sb.append("|").append("ion_mem_leak");
        }
        if ((leakFlags & 8) != 0) {
            sb.append("|").append("gpu_mem_leak");
        }
        if ((leakFlags & 0x20) != 0) {
            sb.append("|").append("share_mem_leak");
        }
        if ((leakFlags & 0x10) != 0) {
            sb.append("|").append("vss_mem_leak");
        }
        if (sb.length() != 0) sb.append("|");
        return sb.length() == 0 ? "all close" : sb.toString();
    }

    /**
     * The bits match the kernel codes of getLeakTypeCode: 1 stack, 2 sunreclaim, 4 vmalloc, 8
     * kmalloc. For example 0x05 gives "|kernel_stack_mem_leak|kernel_vmalloc_mem_leak|". An empty
     * result returns "all close!", with an exclamation mark unlike the other two helpers.
     */
    public static String kernelLeakFlagsToString(int leakFlags) {
        StringBuilder sb = new StringBuilder();
        if ((leakFlags & 1) != 0) {
            sb.append("|").append("kernel_stack_mem_leak");
        }
        if ((leakFlags & 2) != 0) {
            sb.append("|").append("kernel_sunreclaim_mem_leak");
        }
        if ((leakFlags & 4) != 0) {
            sb.append("|").append("kernel_vmalloc_mem_leak");
        }
        if ((leakFlags & 8) != 0) {
            sb.append("|").append("kernel_kmalloc_mem_leak");
        }
        if (sb.length() != 0) sb.append("|");
        return sb.length() == 0 ? "all close!" : sb.toString();
    }

    public boolean isDumping(int dumpStatus) {
        return dumpStatus == DebugStatus.STATUS_DUMPING.getCode();
    }

    /**
     * The abnormal flag picks which family of leak flags is tested, and the branches are tried in
     * order: proc trend or limit first, then kernel limit, then package limit. Only native-related
     * leaks count for proc and package events, and only vmalloc or kmalloc slabs count for kernel
     * events. Any other flag gives false.
     */
    protected boolean isProcLeakInteresting(long abFlag, long leakTypeFlags) {
        boolean result = false;
        if ((abFlag & LeakType.MEM_PROC_TREND.getBit()) > 0
                || (abFlag & LeakType.MEM_PROC_LIMIT.getBit()) > 0) {
            result = (leakTypeFlags & MemoryFlag.NATIVE_LEAK.getFlag()) > 0
                    || (leakTypeFlags & MemoryFlag.TOTAL_LIMIT_NATIVE.getFlag()) > 0;
        } else if ((abFlag & LeakType.MEM_KERNEL_LIMIT.getBit()) > 0) {
            result = (leakTypeFlags & SlabType.VMALLOC.getValue()) > 0
                    || SlabType.isKmallocSlab(leakTypeFlags);
        } else if ((abFlag & LeakType.MEM_PKG_LIMIT.getBit()) > 0) {
            result = (leakTypeFlags & TotalLimitType.TOTAL_LIMIT_NATIVE.getFlag()) > 0;
        }
        return result;
    }

    /**
     * A null or empty list does nothing. Otherwise each bundle is handled on its own, in list
     * order.
     */
    public void handleEvents(List<Bundle> list) {
        if (list == null || list.isEmpty()) return;
        for (Bundle data : list) {
            handleEvent(data);
        }
    }

    /**
     * Reads the id, flag and leak type, lets shouldDebug veto the event, and runs exactly one
     * category handler. It marks the event normal only if that handler returned 1, then applies
     * the screen policy from config.
     */
    public void handleEvent(Bundle data) {
        long id = data.getLong("ab_id", -1);
        long abFlag = data.getLong("ab_flag", -1);
        int leakType = data.getInt("leak_type", -1);
        // getLong and getInt fall back to -1, so a missing key is rejected the same way as a
        // negative value.
        if (id < 0 || abFlag < 0 || leakType < 0) {
            Logger.debugAssert("EmDebugger", "[SKIP] invalid abnormal data abId=" + id
                    + ", abFlag=" + LeakType.toLabels(abFlag)
                    + ", leakType=" + MemoryFlag.describe(leakType) + ", data=" + data);
            return;
        }
        // ElbeLiaTestDebugger always returns true here, so for that subclass handleEvent stops at
        // this point and never reaches its handlers.
        if (shouldDebug(id)) {
            Logger.debugAssert("EmDebugger", "cannot go on parse abmem event");
            return;
        }

        // Holds at most this one event. requestMarkNormal is still called when the list is empty.
        List<Bundle> handledList = new ArrayList<>();
        int result = 0;
        // The order gives precedence: a flag with both proc and package bits is handled only as a
        // proc event, and kernel is tried last.
        if (LeakType.hasProcLimit(abFlag)) {
            result = this.handleProcEvent(id, abFlag, leakType, data);
            Logger.debugAssert("EmDebugger", "handleAbnormalProcMemEvent result =" + result
                    + ", abId=" + id
                    + ", abFlag=" + LeakType.toLabels(abFlag)
                    + ", leakType=" + MemoryFlag.describe(leakType) + ", data=" + data);
        } else if (LeakType.hasPkgLimit(abFlag)) {
            result = this.handlePkgEvent(id, abFlag, leakType, data);
            Logger.debugAssert("EmDebugger", "handleAbnormalPkgMemEvent result =" + result
                    + ", abId=" + id
                    + ", abFlag=" + LeakType.toLabels(abFlag)
                    + ", leakType=" + MemoryFlag.describe(leakType) + ", data=" + data);
        } else if (LeakType.hasKernelLimit(abFlag)) {
            // Kernel leak types are slab values, so the log names them with SlabType rather than
            // MemoryFlag.
            result = this.handleKernelEvent(id, abFlag, leakType, data);
            Logger.debugAssert("EmDebugger", "handleAbnormalKernelMemEvent result =" + result
                    + ", abId=" + id
                    + ", abFlag=" + LeakType.toLabels(abFlag)
                    + ", leakType=" + SlabType.nameOfValue(leakType) + ", data=" + data);
        } else {
            Logger.debugAssert("EmDebugger", "[SKIP] abnormal data abId=" + id
                    + ", abFlag=" + abFlag
                    + ", leakType=" + leakType + ", data=" + data);
        }
        // Only result 1 means handled. For example ElbeLiaTestDebugger's handlers return 2, so
        // their events are not marked normal.
        if (result == 1) {
            handledList.add(data);
        }
        AbnormalEventManager.getInstance().requestMarkNormal(handledList);

        // When dumpWhenScreenOn is set, onAttach is called. When it is not set and the screen is
        // off, onDumpFinished is called. When it is not set and the screen is on, nothing further
        // happens.
        if (config.dumpWhenScreenOn) {
            this.onAttach(context);
        } else if (!DependUtils.isScreenInteractive(context)) {
            this.onDumpFinished();
        }
    }

    /**
     * Returns 64 (0x40), the bit nativeHeapLeakFlagsToString labels, for a native leak in a proc
     * or package event, and 0 otherwise. Kernel events always give 0.
     */
    public int getNativeLeakCode(long abFlag, long leakType) {
        int code = 0;
        if (LeakType.hasProcLimit(abFlag)) {
            if ((leakType & MemoryFlag.NATIVE_LEAK.getFlag()) > 0
                    || (leakType & MemoryFlag.TOTAL_LIMIT_NATIVE.getFlag()) > 0) {
                code = 64;
            }
        } else if (LeakType.hasPkgLimit(abFlag)) {
            if ((leakType & TotalLimitType.TOTAL_LIMIT_NATIVE.getFlag()) > 0) {
                code = 64;
            }
        }
        return code;
    }

    /**
     * Reduces the leak flags to one code, and the first matching category wins. For example, a
     * proc event with both dalvik and native flags gives 1, not 3. Unmatched proc or package
     * events give 128, while unmatched or non-category events give 0. The codes line up with the
     * bits of procLeakFlagsToString and kernelLeakFlagsToString.
     */
    protected int getLeakTypeCode(long abFlag, long leakType) {
        int code = 0;
        if (LeakType.hasProcLimit(abFlag)) {
            if ((leakType & MemoryFlag.DALVIK_LEAK.getFlag()) > 0
                    || (leakType & MemoryFlag.TOTAL_LIMIT_DALVIK.getFlag()) > 0) {
                code = 1;
            } else if ((leakType & MemoryFlag.NATIVE_LEAK.getFlag()) > 0
                    || (leakType & MemoryFlag.TOTAL_LIMIT_NATIVE.getFlag()) > 0) {
                code = 2;
            } else if ((leakType & MemoryFlag.ION_LEAK.getFlag()) > 0
                    || (leakType & MemoryFlag.ION_LIMIT.getFlag()) > 0
                    || (leakType & MemoryFlag.TOTAL_LIMIT_ION.getFlag()) > 0) {
                code = 4;
            } else if ((leakType & MemoryFlag.GPU_LEAK.getFlag()) > 0
                    || (leakType & MemoryFlag.GPU_LIMIT.getFlag()) > 0
                    || (leakType & MemoryFlag.TOTAL_LIMIT_GPU.getFlag()) > 0) {
                code = 8;
            } else if ((leakType & MemoryFlag.VSS_LIMIT.getFlag()) > 0) {
                code = 16;
            } else if ((leakType & MemoryFlag.SHMEM_LIMIT.getFlag()) > 0
                    || (leakType & MemoryFlag.TOTAL_LIMIT_SHMEM.getFlag()) > 0
                    || (leakType & MemoryFlag.SHMEM_LEAK.getFlag()) > 0) {
                code = 32;
            } else {
                code = 128;
            }
        } else if (LeakType.hasPkgLimit(abFlag)) {
            if ((leakType & TotalLimitType.TOTAL_LIMIT_DALVIK.getFlag()) > 0) {
                code = 1;
            } else if ((leakType & TotalLimitType.TOTAL_LIMIT_NATIVE.getFlag()) > 0) {
                code = 2;
            } else if ((leakType & TotalLimitType.TOTAL_LIMIT_ION.getFlag()) > 0) {
                code = 4;
            } else if ((leakType & TotalLimitType.TOTAL_LIMIT_GPU.getFlag()) > 0) {
                code = 8;
            } else if ((leakType & TotalLimitType.TOTAL_LIMIT_SHMEM.getFlag()) > 0) {
                code = 32;
            } else {
                code = 128;
            }
        } else if (LeakType.hasKernelLimit(abFlag)) {
            // Codes 1, 2, 4 and 8 match the kernel labels of kernelLeakFlagsToString.
            if ((leakType & SlabType.KERNEL_STACK.getValue()) > 0) {
                code = 1;
            } else if ((leakType & SlabType.SUNRECLAIM.getValue()) > 0) {
                code = 2;
            } else if ((leakType & SlabType.VMALLOC.getValue()) > 0) {
                code = 4;
            } else if (SlabType.isKmallocSlab(leakType)) {
                code = 8;
            }
        }
        return code;
    }

    public abstract void onCleanup();

    /**
     * 返回 true 时不再处理该异常事件
     */
    public abstract boolean shouldDebug(long id);

    public abstract void onStop();

    public void setCheckInterval(long interval) {
        // Passes the interval to the dumper's kernel-debug switch.
        dumper.enableKernelDebug(interval);
    }

    public void setLeakType(int leakMask) {
        dumper.enableMallocDebugForPid(leakMask);
    }

    public void setPidList(List<Integer> whiteMemPids) {
        dumper.enableMallocDebugList(whiteMemPids);
    }

    /**
     * These dump methods pass their arguments unchanged to one DumpLogManager command each. The
     * pairings follow the code, not the method names: for example dumpRecords goes to
     * handleUploadCommand and dumpMemInfo to handleSvelteCommand.
     */
    public void dumpState(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
        dumper.handleKeepAliveCommand(fd, pw, prefix, args, sequence);
    }

    public void dumpConfig(PrintWriter pw) {
        if (config != null) {
            config.dump(pw);
        } else {
            pw.println("config not init!");
        }
    }

    public void dumpDebugInfo(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
        dumper.handleDebugCommand(fd, pw, prefix, args, sequence);
    }

    public void dumpDebugList(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
        dumper.handleMallocDumpCommand(fd, pw, prefix, args, sequence);
    }

    public void dumpRecords(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
        dumper.handleUploadCommand(fd, pw, prefix, args, sequence);
    }

    public void dumpMemInfo(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
        dumper.handleSvelteCommand(fd, pw, prefix, args, sequence);
    }

    /**
     * 255 sets the low eight bits, which covers every proc bit (1 to 32) and kernel bit (1 to 8)
     * that the label helpers test. config must already be loaded, and a later loadConfig or
     * reloadConfig puts both masks back to the table values.
     */
    public void resetLeakMasks() {
        config.dumpKernelLeakType = 255L;
        config.dumpProcLeakType = 255L;
    }

    /**
     * Builds a brand-new DebuggerConfig: each key the table lacks takes the default shown here.
     * The key names give the units, with timeouts in seconds and intervals in milliseconds.
     */
    public void loadConfig(String tableName) {
        Map<String, Integer> result = MemConfig.getInstance().loadRuntimeMap(tableName);
        DebuggerConfig.Builder builder = new DebuggerConfig.Builder();
        // For example, 20000 ms is 20 seconds and 300000 ms is 5 minutes.
        builder.setDumpDoneMessageDelay(getConfigValue(result, "dump_done_message_delay", 20000));
        builder.setDumpWakeLockTimeout(getConfigValue(result, "dump_wake_lock_timeout_millis", 300000));

        // Hprof defaults: 180 s timeout, a check every 5000 ms, and a same-size count of 5. The
        // smaps, ion, malloc, vmalloc and gpu groups below follow the same three-value pattern.
        builder.setDumpHprofWaitTime(getConfigValue(result, "dump_hprof_time_out_seconds", 180));
        builder.setDumpHprofMinSameSizeCount(getConfigValue(result, "dump_hprof_same_size_counts_need", 5));
        builder.setDumpHprofCheckSizeInv(getConfigValue(result, "dump_hprof_check_inv_millis", 5000));

        builder.setDumpSmapsWaitTimeout(getConfigValue(result, "dump_smaps_time_out_seconds", 30));
        builder.setDumpSmapsMinSameSizeCount(getConfigValue(result, "dump_smaps_same_size_counts_need", 3));
        builder.setDumpSmapsCheckSizeInv(getConfigValue(result, "dump_smaps_check_inv_millis", 2000));

        builder.setDumpIonWaitTimeout(getConfigValue(result, "dump_ion_time_out_seconds", 20));
        builder.setDumpIonMinSameSizeCount(getConfigValue(result, "dump_ion_same_size_counts_need", 2));
        builder.setDumpIonCheckSizeInv(getConfigValue(result, "dump_ion_check_inv_millis", 2000));

        builder.setDumpMallocWaitTimeout(getConfigValue(result, "dump_malloc_time_out_seconds", 30));
        builder.setDumpMallocMinSameSizeCount(getConfigValue(result, "dump_malloc_same_size_counts_need", 3));
        builder.setDumpMallocCheckSizeInv(getConfigValue(result, "dump_malloc_check_inv_millis", 5000));

        builder.setDumpVMallocWaitTimeout(getConfigValue(result, "dump_vmalloc_time_out_seconds", 20));
        builder.setDumpVMallocMinSameSizeCount(getConfigValue(result, "dump_vmalloc_same_size_counts_need", 2));
        builder.setDumpVMallocCheckSizeInv(getConfigValue(result, "dump_vmalloc_check_inv_millis", 5000));

        builder.setDumpGPUWaitTimeout(getConfigValue(result, "dump_gpu_time_out_seconds", 30));
        builder.setDumpGPUMinSameSizeCount(getConfigValue(result, "dump_gpu_same_size_counts_need", 2));
        builder.setDumpGPUCheckSizeInv(getConfigValue(result, "dump_gpu_check_inv_millis", 3000));

        builder.setDumpAlarmDelayMillis(getConfigValue(result, "dump_alarm_delay_millis", 300000));

        // 10800000 ms is 3 hours, and the same default is used for the kernel duration and for
        // debug_check_cycle.
        builder.setMinProcMallocDebugDurationMillis(getConfigValue(result, "dump_min_proc_malloc_debug_duration_millis", 10800000));
        builder.setMinProcMallocDebugMemDelta(getConfigValue(result, "dump_min_proc_malloc_debug_mem_delta_mb", 200));

        builder.setMinKernelMallocDebugDurationMillis(getConfigValue(result, "dump_min_kernel_malloc_debug_duration_millis", 10800000));
        builder.setMinKernelMallocDebugMemDelta(getConfigValue(result, "dump_min_kernel_malloc_debug_mem_delta_mb", 100));

        builder.setDebugProcBatchOneTime(getConfigValue(result, "debug_proc_batch_size_one_time", 1));
        builder.setDebugProcBatchForOnePackage(getConfigValue(result, "debug_proc_size_for_one_package", 1));

        builder.setDebugKernelBatchOneTime(getConfigValue(result, "dump_kernel_batch_size_one_time", 1));
        // 28800000 ms is 8 hours.
        builder.setAbnormalMonitorDelayTime(getConfigValue(result, "notify_to_ab_monitor_delay_time", 28800000));

        // Both masks default to 0, which the label helpers show as "all close".
        builder.setDumpKernelLeakType(getConfigValue(result, "dump_or_debug_kernel_leak_type_switch", 0));
        builder.setDumpProcLeakType(getConfigValue(result, "dump_or_debug_proc_leak_type_switch", 0));

        builder.setRaiseOlcExceptionMinInv(getConfigValue(result, "raise_olc_exception_min_inv", 90000));
        builder.setMinDumpInvHours(getConfigValue(result, "min_dump_inv_hours", 72));

        // A switch is on only when its stored value is exactly 1, so 2 or -1 both leave it off.
        builder.setCanDumpLogcat(1 == getConfigValue(result, "can_dump_logcat", 0));
        builder.setCanDumpWxlog(1 == getConfigValue(result, "can_dump_wxlog", 0));

        builder.setDumpWhenScreenOn(1 == getConfigValue(result, "dump_when_screen_on", 0));
        builder.setDebugCheckCycle(getConfigValue(result, "debug_check_cycle", 10800000));

        builder.setFrozenWhiteListTimeout(getConfigValue(result, "frozen_white_list_time_out_check_delayed", 10000));
        builder.setFrozenWhiteListTimeoutRepeatCount(getConfigValue(result, "frozen_white_list_time_out_check_repeat", 50));

        config = builder.build();
        Logger.debugAssert("EmDebugger", "init " + tableName + " config done" + config.toString());
    }

    public abstract void dumpProc(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence);

    public abstract void dumpKernel(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence);

    /**
     * Built from one event bundle. It lists the processes to debug and to dump, with addMem as the
     * summed native heap at creation and dumpMem as addMem plus the configured delta. Status codes
     * start as debug done and ready to dump.
     */
    public static final class DumpRequest {
        public long addTime = 0;
        public long dumpTime = 0;
        public int addMem = 0;
        public int dumpMem = 0;

        public int debugStatus = DebugStatus.STATUS_DEBUG_DONE.getCode();
        public int dumpStatus = DebugStatus.STATUS_READY_TO_DUMP.getCode();

        public boolean backupDumped = false;
        public Bundle data = null;

        public final List<ProcMemInfo> debugProcMemList = new ArrayList<>();
        public final List<Integer> debugPidList = new ArrayList<>();
        public final List<ProcMemInfo> dumpProcList = new ArrayList<>();

        /**
         * A size of 0 skips initFromBundle, leaving all lists empty and both memory figures at 0.
         * The kernel path of ElbeLiaTestDebugger passes 0.
         */
        DumpRequest(Bundle data, int oneTimeProcDebugSize, int minDebugDelta) {
            this.data = data;
            if (oneTimeProcDebugSize != 0) {
                this.initFromBundle(oneTimeProcDebugSize, minDebugDelta);
            }
        }

        private void initFromBundle(int oneTimeProcDebugSize, int minDebugMemDelta) {
            // A missing flag reads as 0, which matches neither branch, so the request stays empty.
            long abFlag = this.data.getLong("ab_flag");
            if (LeakType.hasProcLimit(abFlag)) {
                String pkgName = this.data.getString("pkg");
                ProcMemInfo procMemInfo = new ProcMemInfo();
                procMemInfo.pid = this.data.getInt("pid");
                procMemInfo.processType = this.data.getInt("p_type");
                procMemInfo.nativeHeapPss = this.data.getInt("nativeheap_pss", 0);
                procMemInfo.pss = this.data.getInt("total_pss", 0);
                this.dumpProcList.add(procMemInfo);

                // A negative size still records the process for dumping but not for debugging.
                if (oneTimeProcDebugSize > 0) {
                    this.debugPidList.add(procMemInfo.pid);
                    this.debugProcMemList.add(procMemInfo);
                }
                // For example, a native heap of 150 with a delta of 200 gives a dumpMem of 350.
                this.addMem = this.data.getInt("nativeheap_pss", 0);
                this.dumpMem = this.addMem + minDebugMemDelta;
            } else if (LeakType.hasPkgLimit(abFlag)) {
                String pkgName = this.data.getString("pkg");
                List<ProcMemInfo> pidsInfo = new ArrayList<>();

                // The four arrays are read in parallel by index, so entry i of each describes the
                // same process. The loop length comes from pids.
                int[] pids = this.data.getIntArray("pids");
                int[] pMems = this.data.getIntArray("p_mem");
                int[] nativeHeapSize = this.data.getIntArray("nativeheap_list");
                int[] processTypes = this.data.getIntArray("procs_type");
                for (int i = 0; i < pids.length; i++) {
                    ProcMemInfo procMemInfo = new ProcMemInfo();
                    procMemInfo.pid = pids[i];
                    procMemInfo.processType = (short) processTypes[i];
                    procMemInfo.pss = pMems[i];
                    procMemInfo.nativeHeapPss = nativeHeapSize[i];
                    pidsInfo.add(procMemInfo);
                }
                // Sorts by native heap, largest first. For example, heaps of 80, 300 and 120
                // become 300, 120, 80; with a batch size of 1 only the 300 process is chosen, so
                // addMem is 300. Unlike the proc branch, dumpProcList gets only the chosen
                // processes.
                pidsInfo.sort(new PidMemComparator());
                // 选择最佳的PID进行操作,选择最大的进程进行调试
                for (int i = 0; i < oneTimeProcDebugSize && i < pidsInfo.size(); i++) {
                    ProcMemInfo info = pidsInfo.get(i);
                    this.debugPidList.add(info.pid);
                    this.debugProcMemList.add(info);
                    this.dumpProcList.add(info);
                    this.addMem += info.nativeHeapPss;
                }
                this.dumpMem = this.addMem + minDebugMemDelta;
            }
        }


        /**
         * Swapping the arguments to Integer.compare gives a descending order without the overflow
         * risk of subtracting.
         */
        private static class PidMemComparator implements Comparator<ProcMemInfo> {
            @Override
            public int compare(ProcMemInfo o1, ProcMemInfo o2) {
                return Integer.compare(o2.nativeHeapPss, o1.nativeHeapPss);
            }
        }

        @Override
        public String toString() {
            // remainTime turns negative once uptime has passed dumpTime.
            return "debugStatus=" + DebugStatus.fromCode(debugStatus)
                    + ", dumpStatus=" + DebugStatus.fromCode(dumpStatus)
                    + ", backupDumped=" + backupDumped
                    + ", add_time=" + addTime
                    + ", dumpTime=" + dumpTime
                    + ", remainTime=" + (dumpTime - SystemClock.uptimeMillis())
                    + ", addMem=" + addMem
                    + ", dumpMem=" + dumpMem
                    + ", dumpPidList=" + dumpProcList
                    + ", debugPidList=" + debugPidList
                    + ", debugProcMemList=" + debugProcMemList
                    + ", ab_flag=" + data.getLong("ab_flag")
                    + ", leak_type=" + data.getInt("leak_type")
                    + ", pkgName=" + data.getString("pkg")
                    + ", data=" + data.toString();
        }
    }


    /**
     * Mutable holder filled from bundle fields; every figure defaults to 0.
     */
    public static class ProcMemInfo {
        public int processType = 0;
        public int pid = 0;
        public int pss = 0;
        public int nativeHeapPss = 0;

        @Override
        public String toString() {
            return "ProcMem{" +
                    "pid=" + pid +
                    ", pType=" + processType +
                    ", pss=" + pss +
                    ", nativeHeapPss=" + nativeHeapPss +
                    '}';
        }
    }


}
