/*
 * Handlers for memory test commands; each takes a PrintWriter and an argument array with a start
 * index and reports every outcome as text on that writer. Every handler first requires the
 * sys.em.mem.test.mode system property to be true, and most also require at least one argument
 * from the start index on. resetWatermark rewrites per-package memory thresholds stored in
 * MemConfig, and resetMemState asks MemoryUploader to upload abnormal events. runLeakTest
 * validates its options and sends a simulated package, process or kernel event through
 * AbnormalEventNotifier, and runTestFile hands a test file to a process, kernel or force-kill test
 * runner.
 */
package memtest;

import android.os.SystemProperties;
import android.util.Log;
import android.util.Pair;

import com.oplus.athena.client.action.em.AbnormalEventManager;
import com.oplus.athena.client.info.em.memory.MemoryFlag;
import com.oplus.athena.client.info.em.memory.SlabType;
import com.oplus.athena.client.info.em.memory.TotalLimitType;

import app.clear.MemConfig;

import app.memory2.AppMemWaterMark;

import abnormal.memory.LeakType;

import app.elnelor.ElbeLiaDebugger;

import app.memory3.MemoryUploader;

import app.util.CommonUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MemDumpHelper {
    /**
     * The property defaults to false, so on a device where it was never set, every handler prints
     * No permission and does nothing.
     */
    private static boolean checkPermission(PrintWriter pw) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            pw.println("No permission");
            return false;
        }
        return true;
    }

    /**
     * Same gate as checkPermission, plus a bounds check on the start index.
     */
    private static boolean checkPermissionAndArgs(PrintWriter pw, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            pw.println("No permission");
            return false;
        }
        // Ensures at least one option follows the command; for example, an array of length 3 with
        // index 3 is rejected here.
        if (index >= args.length) {
            pw.println("Invalid params, please check");
            return false;
        }
        return true;
    }

    /**
     * Options are read from index on, each value is taken from the argument after its flag, and a
     * repeated flag keeps its last value. Nothing changes unless -p names a package.
     */
    public static void resetWatermark(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int index) {
        if (!checkPermissionAndArgs(pw, args, index)) {
            return;
        }
        String pkg = null;
        // -1 marks an option that was not given; any negative value, whether left out or passed
        // explicitly, keeps the stored field.
        short rss = -1, pss = -1, vss = -1, shmem = -1, ion = -1, gpu = -1;
        short trendSupport = -1, trendPss = -1, tlaDelta = -1;
        short procL = -1, procH = -1;
        // Tip and force-kill fields also start at -1, so leaving their option out keeps the
        // stored value.
        short tipRss = -1, tipPss = -1, tipGpu = -1, tipIon = -1;
        short tipFkRss = -1, tipFkPss = -1, tipFkGpu = -1, tipFkIon = -1;
        String procConfigPro = null;
        try {
            while (index < args.length) {
                String opt = args[index];
                if (opt.equals("-p")) {
                    pkg = args[++index];
                } else if (opt.equals("--rss")) {
                    rss = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--pss")) {
                    pss = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--ion")) {
                    ion = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--gpu")) {
                    gpu = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--shmem")) {
                    shmem = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--vss")) {
                    vss = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--trend_support")) {
                    trendSupport = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--trend_pss")) {
                    trendPss = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--tla_delta")) {
                    tlaDelta = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--proc_config")) {
                    // Expects name#low#high; for example, abc#100#200 sets procConfigPro to abc,
                    // procL to 100 and procH to 200. A value that splits into any other number of
                    // parts is ignored.
                    String[] strings = args[++index].split("#");
                    if (strings.length == 3) {
                        procConfigPro = strings[0];
                        procL = CommonUtils.parseShort(strings[1]);
                        procH = CommonUtils.parseShort(strings[2]);
                    }
                } else if (opt.equals("--fk_rss")) {
                    tipFkRss = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--fk_pss")) {
                    tipFkPss = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--fk_gpu")) {
                    tipFkGpu = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--fk_ion")) {
                    tipFkIon = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--tip_rss")) {
                    tipRss = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--tip_pss")) {
                    tipPss = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--tip_gpu")) {
                    tipGpu = CommonUtils.parseShort(args[++index]);
                } else if (opt.equals("--tip_ion")) {
                    tipIon = CommonUtils.parseShort(args[++index]);
                }
                // Unrecognised arguments are skipped one at a time, and a flag's value is skipped
                // too, because its branch already advanced index.
                index++;
            }
        } catch (Exception e) {
            pw.println("reset app mem watermark get error: " + e);
        }
        if (pkg != null) {
            // Fields are overwritten on the object MemConfig returns, and that object is then
            // stored back with putAppConfig; the old and new values are printed for comparison.
            AppMemWaterMark waterMark = MemConfig.getInstance().getAppConfig(pkg);
            pw.println("old config: " + waterMark);
            waterMark.rss = rss < 0 ? waterMark.rss : rss;
            waterMark.pss = pss < 0 ? waterMark.pss : pss;
            waterMark.vss32 = vss < 0 ? waterMark.vss32 : vss;
            waterMark.shmem = shmem < 0 ? waterMark.shmem : shmem;
            waterMark.ion = ion < 0 ? waterMark.ion : ion;
            waterMark.gpu = gpu < 0 ? waterMark.gpu : gpu;
            // Omitting --trend_support keeps the stored value.
            waterMark.trendSupport = trendSupport < 0 ? waterMark.trendSupport : trendSupport;
            waterMark.trendPss = trendPss < 0 ? waterMark.trendPss : trendPss;
            waterMark.tlaDelta = tlaDelta < 0 ? waterMark.tlaDelta : tlaDelta;
            // A procConfig entry is written only when the name and both bounds were supplied and
            // the bounds are non-negative.
            if (!(procConfigPro == null || procL < 0 || procH < 0)) {
                waterMark.procConfig.put(procConfigPro, new Pair<>(procL, procH));
            }
            waterMark.tipAbRss = tipRss < 0 ? waterMark.tipAbRss : tipRss;
            waterMark.tipAbPss = tipPss < 0 ? waterMark.tipAbPss : tipPss;
            waterMark.tipAbGpu = tipGpu < 0 ? waterMark.tipAbGpu : tipGpu;
            waterMark.tipAbIon = tipIon < 0 ? waterMark.tipAbIon : tipIon;
            waterMark.tipFkRss = tipFkRss < 0 ? waterMark.tipFkRss : tipFkRss;
            waterMark.tipFkPss = tipFkPss < 0 ? waterMark.tipFkPss : tipFkPss;
            waterMark.tipFkGpu = tipFkGpu < 0 ? waterMark.tipFkGpu : tipFkGpu;
            waterMark.tipFkIon = tipFkIon < 0 ? waterMark.tipFkIon : tipFkIon;
            pw.println("new config: " + waterMark);
            MemConfig.getInstance().putAppConfig(pkg, waterMark);
            return;
        }
        pw.println("Error, must provide pkg");
    }

    /**
     * Ignores its arguments; with permission it only triggers MemoryUploader's upload of abnormal
     * events.
     */
    public static void resetMemState(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int index) {
        if (checkPermission(pw)) {
            MemoryUploader.getInstance().uploadAbnormalEvents();
        }
    }

    /**
     * Options use the --name=value form, are split at the first equals sign and may appear in any
     * order.
     */
    public static void runLeakTest(PrintWriter pw, String[] args, int index) {
        String pkgName;
        int pid;
        int userId;
        long abType;
        int memErrType;
        String testType;
        if (checkPermissionAndArgs(pw, args, index)) {
            pkgName = null;
            pid = -1;
            userId = -1;
            // abType starts at the NONE leak bit, so leaving out --ab_type leaves that bit for the
            // leak-type dispatch below.
            abType = LeakType.NONE.getBit();
            memErrType = -1;
            testType = null;
            try {
                while (index < args.length) {
                    String arg = args[index];
                    if (arg.startsWith("--pkg=")) {
                        pkgName = arg.substring(arg.indexOf("=") + 1);
                    } else if (arg.startsWith("--pid=")) {
                        pid = Integer.parseInt(arg.substring(arg.indexOf("=") + 1));
                    } else if (arg.startsWith("--userid=")) {
                        userId = Integer.parseInt(arg.substring(arg.indexOf("=") + 1));
                    } else if (arg.startsWith("--leak_type=")) {
                        String leakTypeArg = arg.substring(arg.indexOf("=") + 1).toLowerCase(Locale.ROOT);
                        // Accepts decimal, or hexadecimal with a 0x prefix; the value is
                        // lower-cased first, so 0X1F parses as 31 and 12 parses as 12.
                        memErrType = leakTypeArg.startsWith("0x") ? Integer.parseInt(leakTypeArg.substring(2), 16) : Integer.parseInt(leakTypeArg);
                    } else if (arg.startsWith("--ab_type=")) {
                        String abTypeArg = arg.substring(arg.indexOf("=") + 1).toLowerCase(Locale.ROOT);
                        abType = abTypeArg.startsWith("0x") ? Long.parseLong(abTypeArg.substring(2), 16) : Long.parseLong(abTypeArg);
                    } else if (arg.startsWith("--test_type")) {
                        testType = arg.substring(arg.indexOf("=") + 1);
                    }
                    index++;
                }
                if (testType == null) {
                    pw.println("Error! --test_type not found");
                } else if ("reset_dump_required_time".equals(testType)) {
                    pw.println("Check arguments done event type=abnormal_package, test_type=" + testType);
                    ElbeLiaDebugger debugger = ElbeLiaDebugger.getInstance();
                    debugger.dumpDebuggerState(pw);
                    pw.println("SUCCESS: reset dump required time.");
                } else if ("start_scroff_dump".equals(testType)) {
                    pw.println("Check arguments done event type=abnormal_package, test_type=" + testType);
                    ElbeLiaDebugger debugger2 = ElbeLiaDebugger.getInstance();
                    debugger2.dumpStatus(pw);
                    pw.println("SUCCESS: start scroff dump.");
                } else {
                    // Every other test type first prints the registered event clients, then
                    // dispatches on the leak type decoded from abType.
                    pw.println(AbnormalEventManager.getInstance().getEventNotifier().dumpClients());
                    LeakType leakType = LeakType.fromBit(abType);
                    if (leakType.getBit() == LeakType.MEM_PKG_LIMIT.getBit()) {
                        // Without a package and user id nothing is reported
                        if (pkgName != null && userId >= 0) {
                            // memErrType must decode as a TotalLimitType flag here, as a
                            // MemoryFlag for process events and as a SlabType for kernel events;
                            // only the abnormal_notify test type sends an event.
                            if (TotalLimitType.fromFlag(memErrType) == null) {
                                pw.println("Error! Invalid arguments: invalid/none leak_type");
                            } else if ("abnormal_notify".equals(testType)) {
                                pw.println("Check arguments done event type=abnormal_package, test_type=" + testType);
                                AbnormalEventNotifier abnormalEventNotifier = new AbnormalEventNotifier();
                                abnormalEventNotifier.notifyPackageEvent(pw, pkgName, userId, abType, memErrType);
                            } else {
                                pw.println("Error! Unknown test type");
                            }
                        }
                    } else if (leakType.getBit() == LeakType.MEM_PROC_TREND.getBit() || leakType.getBit() == LeakType.MEM_PROC_LIMIT.getBit()) {
                        // A pid of 0 or the default -1 is rejected.
                        if (pid > 0) {
                            if (MemoryFlag.fromValue(memErrType) == null) {
                                pw.println("Error! Invalid arguments: invalid/none leak_type");
                            } else if ("abnormal_notify".equals(testType)) {
                                pw.println("Check arguments done event type=abnormal_process, test_type=" + testType);
                                AbnormalEventNotifier abnormalEventNotifier2 = new AbnormalEventNotifier();
                                abnormalEventNotifier2.notifyProcessEvent(pw, pid, abType, memErrType);
                            } else {
                                pw.println("Error! Unknown test type");
                            }
                        } else {
                            pw.println("Error! Invalid arguments: must provide pid");
                        }
                    } else if (leakType.getBit() != LeakType.MEM_KERNEL_LIMIT.getBit()) {
                        pw.println("Error! Invalid arguments: invalid/none ab_type: " + leakType.getBit());
                    } else if (SlabType.fromValue(memErrType) == null) {
                        pw.println("Error! Invalid arguments: invalid/none leak_type");
                    } else if ("abnormal_notify".equals(testType)) {
                        pw.println("Check arguments done event type=abnormal_kernel, test_type=" + testType);
                        AbnormalEventNotifier abnormalEventNotifier3 = new AbnormalEventNotifier();
                        abnormalEventNotifier3.notifyKernelEvent(pw, abType, memErrType);
                    } else {
                        pw.println("Error! Unknown test type");
                    }
                }
            } catch (NumberFormatException e) {
                pw.println("Error! Invalid arguments: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Reads -f for the file, -t for the test type and a repeatable -p for packages, plus two
     * boolean flags; the test type is checked before the file.
     */
    public static void runTestFile(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int index) {
        if (checkPermissionAndArgs(pw, args, index)) {
            List<String> pkgs = new ArrayList<>();
            String testFile = null;
            String testType = null;
            boolean recheck = false;
            boolean keepOldData = false;
            while (index < args.length) {
                String opt = args[index];
                if (opt.equals("-f")) {
                    testFile = args[++index];
                } else if (opt.equals("-p")) {
                    pkgs.add(args[++index]);
                } else if (opt.equals("-t")) {
                    testType = args[++index];
                } else if (opt.equals("--keep_old_data")) {
                    keepOldData = true;
                } else if (opt.equals("--force_recheck")) {
                    recheck = true;
                }
                index++;
            }
            if (testType == null) {
                pw.println("Error, unknown test type");
                return;
            } else if (testFile == null) {
                pw.println("Error, must provide test file");
                return;
            }
            // The file name is appended to a fixed data directory, so -f names a file relative to
            // that directory.
            String file = "/data/oplus/os/" + testFile;
            // Process and package leak tests need at least one -p package, the kernel test ignores
            // packages, and the force-kill test receives the package list, which may be empty,
            // along with the recheck flag.
            if ("proc_leak".equals(testType) || "pkg_leak".equals(testType)) {
                if (pkgs.isEmpty()) {
                    pw.println("Error, must provide test package");
                } else {
                    new ProcessMemTest().runProcessTest(pw, file, pkgs, testType, keepOldData);
                }
            } else if ("kernel_leak".equals(testType)) {
                new KernelMemTest().runTest(pw, file, keepOldData);
            } else if ("force_limit_kill".equals(testType)) {
                new ForceKillTestRunner().runTest(pw, file, pkgs, recheck, keepOldData);
            }
        }
    }
}
