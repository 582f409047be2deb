/*
 * Collects memory-leak diagnostics into one directory per abnormal event and then hands that
 * directory to OlcManager for packaging. Public methods only post messages to a private
 * HandlerThread, so DumpHandler runs dumps and debug switches one at a time, in arrival order. A
 * dump goes through filtering, a wake lock, and dumpFiles (common, level-specific, system-process
 * and heap/smaps steps). It then schedules a done message, which builds a zip name and raises the
 * OLC exception no more often than a configured gap. Most dumps set system properties, start a
 * native service and poll the output file; logDir, wakeLock and lastDumpTime are shared state
 * changed along that path.
 */
package app.elnelor;

import android.app.OplusActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.olc.ExceptionInfo;
import android.os.olc.OlcManager;
import android.text.TextUtils;

import abnormal.memory.LeakType;

import app.helper.ConfigInfoStore;
import app.helper.DependUtils;
import app.helper.FileUtils2;
import app.helper.NativeMethodWrapper;
import app.helper.PerfServiceHelper;
import app.helper.SharedPrefsHelper;

import app.logging.LogCategory;

import app.util.CollectionUtils;
import app.util.CommonUtils;

import app.util2.Logger;

import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.MemoryFlag;
import com.oplus.athena.client.info.em.memory.SlabType;
import com.oplus.athena.client.info.em.memory.TotalLimitType;

import elbelia.debugger.BaseDebugger;
import elbelia.debugger.BaseDebugger.DumpRequest;
import elbelia.debugger.BaseDebugger.ProcMemInfo;

import hprof.HprofShrinker;

import app.shrink2.ShrinkCallback;
import app.shrink2.ShrinkResult;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one background thread and one handler, created in the constructor, and uses dumpConfig both
 * for timeouts and for the decision whether an event is dumped at all.
 */
public class DumpLogManager {
    private static final String TAG = "EmDumper";
    /**
     * MSG_DUMP_LOG starts a full dump. MSG_DUMP_LOG_DONE, posted later, turns the collected
     * directory into an upload request.
     */
    private static final int MSG_DUMP_LOG = 26;
    private static final int MSG_DUMP_LOG_DONE = 30;
    private static final String DUMP_LOG_HANDLER_TAG = "mem_leak_log_dumper";

    /**
     * Drives the repeated keep-alive check started by setAirViewKeepAlive; arg1 carries how many
     * retries have already run.
     */
    private static final int MSG_FROZEN_WHITE_LIST_RETRY = 1;
    /**
     * Root of every per-event directory; getLogDirForTime and cleanExpiredLogs build on the same
     * prefix.
     */
    private static final String LOG_PATH_COPY_WX = "/data/persist_log/TMP/athena_elbelia/";
    /**
     * Stored value has the form "<ab_id>-<wall clock millis>", written after each dump that
     * produced at least one file.
     */
    private static final String SP_KEY_LAST_DUMP_TIMESTAMP = "sp_key_last_dump_timestamp";

    /**
     * Debug-switch message codes. Each pair is handled on the handler thread, so the sleeps
     * between pids never block the caller.
     */
    private static final int MSG_ENABLE_MALLOC_DEBUG = 20;
    private static final int MSG_ENABLE_KMALLOC_DEBUG = 21;
    private static final int MSG_ENABLE_VMALLOC_DEBUG = 22;
    private static final int MSG_DISABLE_MALLOC_DEBUG = 23;
    private static final int MSG_DISABLE_KMALLOC_DEBUG = 24;
    private static final int MSG_DISABLE_VMALLOC_DEBUG = 25;

    /**
     * Supplies the config block with every wait, interval and delay used here, plus the predicates
     * that decide whether a dump request is ignored.
     */
    private BaseDebugger dumpConfig;
    private Context context;

    /**
     * Both are null after destroyHandler; public senders check the handler for null and then drop
     * the request silently instead of failing.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;

    /**
     * Held only while dumpFiles runs; acquireWakeLock reuses it if it is still held.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Wall-clock millis of the last finishDump; starting at zero lets the first done message pass
     * the rate check at once.
     */
    private long lastDumpTime = 0L;
    /**
     * Reassigned by ensureLogDir to "<root><ab_id>/" at the start of each dump; every dump helper
     * builds its output paths from this field.
     */
    private String logDir = "/data/persist_log/TMP/athena_elbelia/";

    /**
     * Starting the thread here means messages can be posted as soon as construction returns.
     */
    public DumpLogManager(Context context, BaseDebugger dumpConfig) {
        this.dumpConfig = dumpConfig;
        this.context = context;

        initHandler();
        ensureBaseDir();
    }

    /**
     * Example: ab_id 42 stores "42-" followed by the current millis, so readers can recover both
     * the event and the time.
     */
    private void saveLastDumpTime(long abId) {
        String spValue = abId + "-" + System.currentTimeMillis();
        SharedPrefsHelper.setSpString(context, SP_KEY_LAST_DUMP_TIMESTAMP, spValue);
    }

    /**
     * The kmalloc size class is not passed here, so any enabled kmalloc debug is switched off as a
     * whole.
     */
    private void disableKmallocDebug() {
        Logger.debugAssert(TAG, "disable kmalloc debug, result=" + PerfServiceHelper.disableKmallocDebug());
    }

    /**
     * Blocks the calling thread. With three pids it sleeps 10 s twice, 20 s in total, because
     * there is no sleep after the last pid. An interrupt is swallowed and the loop goes on to the
     * next pid.
     */
    private void disableMallocDebug(List<Integer> debugPidList) {
        for (int i = 0; i < debugPidList.size(); i++) {
            int pid = debugPidList.get(i);
            runSvelteTracer("malloc", "disable", String.valueOf(pid), null);
            Logger.info(TAG, "disable malloc debug pid=" + pid);
            // Spaces out the native tracer starts; each start rewrites the same sys.opm.svelte_*
            // properties, so back-to-back requests could overlap.
            if (i != debugPidList.size() - 1) {
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * A null bundle leaves the message with empty data. finishDump is still called then, because
     * Message.getData never returns null.
     */
    private void sendDumpDelayed(long timeout, Bundle data) {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = MSG_DUMP_LOG_DONE;
            if (data != null) {
                message.setData(data);
            }
            handler.sendMessageDelayed(message, timeout);
        }
    }

    private void disableVmallocDebug() {
        Logger.debugAssert(TAG, "disable vmalloc debug, result=" + PerfServiceHelper.disableVmallocDebug());
    }

    /**
     * The output path is recorded whether or not the shell command produced a file.
     */
    private void dumpActivityInfo(String currentTime, List<String> logList) {
        String output = logDir + "all_activity_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 60 activity > " + output, output);
        logList.add(output);
    }

    /**
     * The delay is frozenWhiteListTimeout. The same bundle travels with every retry so that the
     * ab_id and the package stay available.
     */
    private void sendRetryMessage(Bundle bundle, int retryCount) {
        Message message = Message.obtain();
        message.what = MSG_FROZEN_WHITE_LIST_RETRY;
        message.arg1 = retryCount;
        message.setData(bundle);
        handler.sendMessageDelayed(message, dumpConfig.config.frozenWhiteListTimeout);
    }

    private void dumpGfxInfo(String currentTime, List<String> logList) {
        String output = logDir + "gfxinfo_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 60 gfxinfo > " + output, output);
        logList.add(output);
    }

    private void dumpWindowInfo(String currentTime, List<String> logList) {
        String output = logDir + "all_window_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 60 window > " + output, output);
        logList.add(output);
    }

    /**
     * Runs the four dump stages in a fixed order on the handler thread and returns every path that
     * was recorded. dumpTimeRecord collects size and time notes that later go into the done
     * bundle.
     */
    private List<String> dumpFiles(Bundle bundle, List<ProcMemInfo> pidInfoList, List<String> dumpTimeRecord) {
        List<String> result = new ArrayList<>();

        String currentTime = currentTimeString();
        // Must come first: every later helper reads logDir, which otherwise still points to the
        // previous event's directory or to the root.
        ensureLogDir(bundle.getLong("ab_id"));
        // 1.dump common file
        dumpCommonFiles(currentTime, result, pidInfoList, dumpTimeRecord, bundle);
        // 2.dump exclusive file
        dumpExclusiveLeakLog(currentTime, result, dumpTimeRecord, bundle);
        // 3.dump exclusive process file
        dumpSystemProcessInfo(currentTime, result, bundle);
        // 4.dump hprof and smaps
        dumpHprofAndSmaps(currentTime, result, pidInfoList, dumpTimeRecord, bundle);

        Logger.infoAssert(TAG, "dumpFiles done: " + bundle);
        return result;
    }

    /**
     * The tracer gets the prefix "<logDir><pid>_<time>" and writes "<prefix>_gpu.txt". This step
     * waits for the file because the next pid's dump reuses the same tracer properties.
     */
    private void dumpGpuInfo(String currentTime, List<String> logList, int pid) {
        String outputPre = logDir + pid + "_" + currentTime;
        String output = outputPre + "_gpu.txt";
        runSvelteTracer("gpu", "dump", String.valueOf(pid), outputPre);
        waitFileDumpFinished(output,
                TimeUnit.SECONDS.toMillis(dumpConfig.config.dumpGPUWaitTimeout),
                dumpConfig.config.dumpGPUCheckSizeInv,
                dumpConfig.config.dumpGPUMinSameSizeCount);
        logList.add(output);
    }

    /**
     * Asks the activity manager for a managed heap dump after a GC. The raw .bin and an .smaps
     * file appear under the fixed heap dump directory, named with the same prefix. This method
     * waits up to timeout seconds for the .bin, shrinks it into logDir, moves the smaps next to
     * it, and adds size notes such as "hp=12M/80M(35s)" and "sm=4M(35s)".
     */
    private void dumpHprof(String currentTime, List<String> logList, List<String> dumpTimeRecord, int pid, long timeout) {
        OplusActivityManager mOplusActivityManager = new OplusActivityManager();
        String logFilePrefix = String.format(Locale.ROOT, "elbelia_%d_%s", pid, currentTime);
        Bundle dumpProcPerfDataBundle = new Bundle();
        dumpProcPerfDataBundle.putInt("dump_type", 3);
        dumpProcPerfDataBundle.putInt("pid", pid);
        dumpProcPerfDataBundle.putInt("user_id", UserHandle.myUserId());
        dumpProcPerfDataBundle.putString("file_name_prefix", logFilePrefix);
        dumpProcPerfDataBundle.putBoolean("managed", true);
        dumpProcPerfDataBundle.putBoolean("malloc_info", false);
        dumpProcPerfDataBundle.putBoolean("run_gc", true);
        try {
            // The raw file name is derived from the same prefix passed in file_name_prefix, so the
            // path is known before the request is made.
            String hPath = String.format(Locale.ROOT, "/data/oplus/heapdump/%s.bin", logFilePrefix);
            mOplusActivityManager.dumpProcPerfData(dumpProcPerfDataBundle);
            long start = System.currentTimeMillis();
            waitFileDumpFinished(hPath,
                    TimeUnit.SECONDS.toMillis(timeout),
                    dumpConfig.config.dumpHprofCheckSizeInv,
                    dumpConfig.config.dumpHprofMinSameSizeCount);
            // Covers only the polling wait, not the shrink; the smaps note below reuses this same
            // figure.
            long dumpHPTimeCost = System.currentTimeMillis() - start;
            File hFile = new File(hPath);
            // A missing or empty raw dump skips the shrink and adds no "hp" note, but the smaps
            // file is still checked.
            if (!hFile.exists()) {
                Logger.info(TAG, "dumpHprof raw hprof " + hPath + " not found!");
            } else if (hFile.length() <= 0) {
                Logger.info(TAG, "invalid " + hPath + " for size=" + hFile.length());
            } else {
                // Whole MiB by integer division, so 1.9 MiB shows as 1M and anything under 1 MiB
                // shows as 0M.
                long rawHprofSize = hFile.length() / (1024 * 1024);
                String targetPath = logDir + logFilePrefix + ".hprof";
                Logger.info(TAG, "dumpHprof start shrink hprof, raw=" + hPath);
                String resultPath = shrinkHprof(hPath, targetPath);
                // Null means shrinkHprof rejected the raw file (missing, or 1 MiB or less); then
                // neither a path nor an "hp" note is recorded.
                if (resultPath != null) {
                    File resultFile = new File(resultPath);
                    // shrinkHprof returns "<target>.gz" without checking it, so whether the file
                    // exists is checked here.
                    if (!resultFile.exists()) {
                        dumpTimeRecord.add(String.format(Locale.ROOT, "hp=-1M(%ds)", dumpHPTimeCost / 1000));
                        Logger.error(TAG, "dumpHprof target hprof" + resultPath + " not found!");
                    } else {
                        long resultSize = resultFile.length() / (1024 * 1024);
                        logList.add(resultPath);
                        dumpTimeRecord.add(String.format(Locale.ROOT, "hp=%dM/%dM(%ds)", resultSize, rawHprofSize, dumpHPTimeCost / 1000));
                        Logger.info(TAG, "dumpHprof raw hprof size: " + rawHprofSize + "M, target hprof size: " + resultSize + "M");
                    }
                }
            }
            // The smaps file comes from the same request as the heap dump, so it has no wait of
            // its own. Without it, the note reads "sm=-1M".
            String smapsFileName = logFilePrefix + ".smaps";
            String smapsPath = "/data/oplus/heapdump/" + smapsFileName;
            File smapsFile = new File(smapsPath);
            if (!smapsFile.exists()) {
                dumpTimeRecord.add(String.format(Locale.ROOT, "sm=-1M(%ds)", dumpHPTimeCost / 1000));
                Logger.error(TAG, "dumpSmaps raw smaps " + smapsPath + " not found!");
            } else {
                // Example: a 5,500,000-byte smaps after a 35,200 ms wait is recorded as
                // "sm=5M(35s)".
                dumpTimeRecord.add(String.format(Locale.ROOT, "sm=%dM(%ds)", smapsFile.length() / (1024 * 1024), dumpHPTimeCost / 1000));
                moveFile(smapsPath, logDir);
                logList.add(logDir + smapsFileName);
            }
        } catch (RemoteException e) {
            Logger.error(TAG, "dumpHprof: RemoteException");
        }
    }

    // polls the file size until it stays unchanged for minSameSizeCount checks or the timeout passes
    private long waitFileDumpFinished(String filePath, long timeoutMs, long checkSizeInv, int minSameSizeCount) {
        // Returns the stable size, or on timeout or interrupt the current size (-1 if the file is
        // absent). Example with minSameSizeCount 3: samples 10, 20, 20, 20 return 20 on the fourth
        // check. The timeout is counted as the sum of sleep intervals, not wall time, so logging
        // and file checks make the real wait somewhat longer.
        Logger.info(TAG, "waitFileDumpFinished filePath=" + filePath + ", inv=" + checkSizeInv +
                ", timeout=" + timeoutMs + ", min_same=" + minSameSizeCount);
        File file = new File(filePath);
        try {
            List<Long> sizeList = new ArrayList<>();
            long startTime = System.currentTimeMillis();
            long totalWaitTime = 0;
            // Uses <= so that a timeout equal to a multiple of checkSizeInv still gets its last
            // sample.
            while (totalWaitTime <= timeoutMs) {
                // While the file does not exist, no sample is taken and the loop just sleeps, so a
                // file that appears late still gets the full sampling window.
                if (file.exists()) {
                    long fileSize = file.length();
                    Logger.debugAssert(TAG, "waitFileDumpFinished " + filePath + ", file size: " + file.length());
                    sizeList.add(fileSize);
                    // Keeps only the latest minSameSizeCount samples, so a stable run is judged on
                    // recent sizes and earlier growth is dropped.
                    if (sizeList.size() > minSameSizeCount) {
                        sizeList.remove(0);
                    }
                    // No stability check is possible until the window is full.
                    if (sizeList.size() == minSameSizeCount) {
                        boolean allSame = true;
                        for (long fileLength : sizeList) {
                            allSame &= fileLength == fileSize;
                        }
                        if (allSame) {
                            Logger.info(TAG, "waitFileDumpFinished dump " + filePath +
                                    ", final length: " + fileSize +
                                    ", timeout=" + timeoutMs + ", used time: " + (System.currentTimeMillis() - startTime) + "ms");
                            return fileSize;
                        }
                    }
                }
                // checkSizeInv is in milliseconds; the counter below grows by the same amount, so
                // the loop runs about timeoutMs / checkSizeInv + 1 times.
                TimeUnit.MILLISECONDS.sleep(checkSizeInv);
                totalWaitTime += checkSizeInv;
            }
            Logger.error(TAG, "waitFileDumpFinished dump " + filePath + " timeout, is exist: " + file.exists());
        } catch (InterruptedException e) {
            Logger.error(TAG, "waitFileDumpFinished dump " + filePath + " get error: " + e);
        }
        return file.exists() ? file.length() : -1;
    }

    /**
     * The native service writes "<prefix>dmaprocs.txt". The path is recorded before waiting, so it
     * is listed even if the wait times out.
     */
    private void dumpDmaProcs(String currentTime, List<String> logList) {
        Logger.debugAssert(TAG, "dump dmaprocs log");
        String dmaPrefix = logDir + "ion_" + currentTime + "_";
        String hprofFilePath = dmaPrefix + "dmaprocs.txt";
        startDmaProcsDump(dmaPrefix);
        logList.add(hprofFilePath);
        waitFileDumpFinished(hprofFilePath,
                TimeUnit.SECONDS.toMillis(dumpConfig.config.dumpIonWaitTimeout),
                dumpConfig.config.dumpIonCheckSizeInv,
                dumpConfig.config.dumpIonMinSameSizeCount);
    }

    /**
     * Nothing is listed when the helper returns null (no data or a write failure).
     */
    private void dumpKmallocDebugLog(String currentTime, List<String> logList) {
        String kmallocLogPath = writeKmallocDebugToFile(currentTime);
        if (kmallocLogPath != null) {
            logList.add(kmallocLogPath);
        }
    }

    /**
     * Writes the kmalloc debug text taken from PerfServiceHelper to a text file in logDir. An
     * empty or null string and an IOException both return null, so the caller skips it.
     */
    private String writeKmallocDebugToFile(String currentTime) {
        Logger.debugAssert(TAG, "dump kmalloc debug");
        String path = logDir + "kmalloc_debug_" + currentTime + ".txt";
        String kDebug = PerfServiceHelper.getKmallocDebug();
        if (TextUtils.isEmpty(kDebug)) {
            return null;
        }
        try {
            FileUtils.stringToFile(path, kDebug);
            return path;
        } catch (IOException e) {
            Logger.debugAssert(TAG, "write data to " + path + " error: " + e);
        }
        return null;
    }

    /**
     * Dumps malloc backtraces one pid at a time, so the total time grows with the list. Each note
     * is "malloc=<MiB>M(<s>s)". Example: 3,145,728 bytes after 12,400 ms gives "malloc=3M(12s)",
     * and a file that never appeared gives "malloc=-1M(...)".
     */
    private void dumpMallocBacktraces(String currentTime, List<String> logList, List<String> dumpTimeRecord, Bundle bundle) {
        // The list is put there by sendDumpMessage from the request's debugPidList; a missing or
        // empty list skips this step.
        List<Integer> debugPidList = bundle.getIntegerArrayList("debug_pid_list");
        if (debugPidList == null || debugPidList.isEmpty()) {
            Logger.info(TAG, "debug pid list is empty.");
            return;
        }
        int timeout = dumpConfig.config.dumpMallocWaitTimeout;
        Logger.infoAssert(TAG, "dump malloc wait timeout " + timeout + "s");
        for (int i = 0; i < debugPidList.size(); i++) {
            int pid = debugPidList.get(i);
            // All pids share one prefix; the pid in the file name keeps the outputs apart.
            String outputFilePre = logDir + "backtrace_" + currentTime + "_";
            String path = outputFilePre + "malloc_" + pid + "_svelte.txt";
            runSvelteTracer("malloc", "dump", String.valueOf(pid), outputFilePre);
            Logger.debugAssert(TAG, "dump malloc debug pid=" + pid);
            logList.add(path);
            long start = System.currentTimeMillis();
            long size = waitFileDumpFinished(path,
                    TimeUnit.SECONDS.toMillis(timeout),
                    dumpConfig.config.dumpMallocCheckSizeInv,
                    dumpConfig.config.dumpMallocMinSameSizeCount);
            long dumpMallocTimeCost = (System.currentTimeMillis() - start);
            // -1 is kept so a missing file shows as -1M rather than 0M.
            long fileSizeMb = (size == -1) ? -1 : (size / (1024 * 1024));
            dumpTimeRecord.add(String.format(Locale.ROOT, "malloc=%dM(%ds)", fileSizeMb, dumpMallocTimeCost / 1000));
        }
    }

    private void dumpMeminfo(String currentTime, List<String> logList, int pid) {
        String filePath = logDir + "meminfo_" + pid + "_" + currentTime + ".txt";
        // dumpsys gets 120 s here against 60 s for the other dumps.
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 120 meminfo " + pid + " > " + filePath, filePath);
        logList.add(filePath);
    }

    /**
     * Package names go through shellQuote because they are placed into a shell command line.
     */
    private void dumpPkgActivity(String currentTime, List<String> logList, String pkg) {
        String pkgActivityFile = logDir + "pkg_activity_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 60 activity " + shellQuote(pkg) + " > " + pkgActivityFile, pkgActivityFile);
        logList.add(pkgActivityFile);
    }

    /**
     * Makes two dumpsys calls: the first adds memory_info_dump for the service, the second is the
     * plain service dump.
     */
    private void dumpPkgService(String currentTime, List<String> logList, String pkg) {
        String memoryInfoFile = logDir + "pkg_service_memory_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 60 activity service " + shellQuote(pkg) + " memory_info_dump > " + memoryInfoFile, memoryInfoFile);
        logList.add(memoryInfoFile);

        String pkgServiceFile = logDir + "pkg_service_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 60 activity service " + shellQuote(pkg) + " > " + pkgServiceFile, pkgServiceFile);
        logList.add(pkgServiceFile);
    }

    private void dumpPkgWindow(String currentTime, List<String> logList, String pkg) {
        String pkgWindowFile = logDir + "pkg_window_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 60 window " + shellQuote(pkg) + " > " + pkgWindowFile, pkgWindowFile);
        logList.add(pkgWindowFile);
    }

    /**
     * Wraps arg in single quotes and turns each embedded quote into '\'' so the shell reads it
     * literally. Example: a'b becomes 'a'\''b'. arg must be non-null, since String.replace on null
     * throws.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Unlike dumpGfxInfo this takes a pid and is used only for processes whose processType is 1.
     */
    private void dumpGfxInfoForPid(String currentTime, List<String> logList, int pid) {
        String output = logDir + "gfxinfo_" + pid + "_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 60 gfxinfo " + pid + " > " + output, output);
        logList.add(output);
    }

    private void dumpProcMeminfo(String currentTime, List<String> logList) {
        String procMeminfoFile = logDir + "proc_meminfo_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("cat /proc/meminfo > " + procMeminfoFile, procMeminfoFile);
        logList.add(procMeminfoFile);
    }

    /**
     * The file path itself is the tracer argument and no log path is set. The wait reuses the GPU
     * timeout settings.
     */
    private void dumpKernelStack(String currentTime, List<String> logList) {
        String psFile = logDir + "ps_AT_" + currentTime + ".txt";
        runSvelteTracer("kernelstack", "dump", psFile, null);
        waitFileDumpFinished(psFile,
                TimeUnit.SECONDS.toMillis(dumpConfig.config.dumpGPUWaitTimeout),
                dumpConfig.config.dumpGPUCheckSizeInv,
                dumpConfig.config.dumpGPUMinSameSizeCount);
        logList.add(psFile);
    }

    /**
     * The log path is set before the ctl.start request so that it is already in place when the
     * dmaprocsforhealth service starts.
     */
    public void startDmaProcsDump(String logpath) {
        NativeMethodWrapper.setSystemProperty("sys.opm.logpath", logpath);
        NativeMethodWrapper.setSystemProperty("ctl.start", "dmaprocsforhealth");
    }

    /**
     * Does not wait. The two expected file names are listed right away, whether or not the service
     * has written them.
     */
    private void dumpSlabInfo(String currentTime, List<String> logList) {
        String slabPre = logDir + "slab_" + currentTime + "_";
        startSlabInfoDump(slabPre);
        logList.add(slabPre + "slabinfo.txt");
        logList.add(slabPre + "pageowner.txt");
    }

    /**
     * Requests only smaps (a different dump_type than dumpHprof) and waits up to timeout seconds.
     * A missing result is logged and left out of the list rather than treated as an error.
     */
    private void dumpProcSmaps(String currentTime, List<String> logList, int pid, int timeout) {
        OplusActivityManager mOplusActivityManager = new OplusActivityManager();
        String smapFilePrefix = String.format(Locale.ROOT, "elbelia_%d_%s", pid, currentTime);
        Bundle dumpProcPerfDataBundle = new Bundle();
        dumpProcPerfDataBundle.putInt("dump_type", 1);
        dumpProcPerfDataBundle.putInt("pid", pid);
        dumpProcPerfDataBundle.putString("file_name_prefix", smapFilePrefix);
        try {
            String smapsFileName = smapFilePrefix + ".smaps";
            String smapsPath = "/data/oplus/heapdump/" + smapsFileName;
            mOplusActivityManager.dumpProcPerfData(dumpProcPerfDataBundle);
            waitFileDumpFinished(smapsPath,
                    TimeUnit.SECONDS.toMillis(timeout),
                    dumpConfig.config.dumpSmapsCheckSizeInv,
                    dumpConfig.config.dumpSmapsMinSameSizeCount);
            File smapsFile = new File(smapsPath);
            if (!smapsFile.exists()) {
                Logger.infoAssert(TAG, "dumpSmaps raw smaps " + smapsPath + " not found!");
            } else {
                moveFile(smapsPath, logDir);
                logList.add(logDir + smapsFileName);
            }
        } catch (RemoteException e) {
            Logger.error(TAG, "dumpSmaps: RemoteException");
        }
    }

    /**
     * Also used for ION-level leaks and for system graphics processes, so the same event can
     * produce two SurfaceFlinger files under different times only if the time string differs.
     */
    private void dumpSurfaceFlinger(String currentTime, List<String> logList) {
        String output = logDir + "sf_dump_" + currentTime + ".txt";
        MemoryInfoUtils.runAndMakeWorldWritable("dumpsys -t 60 SurfaceFlinger > " + output, output);
        logList.add(output);
    }

    /**
     * Produces up to two files: the PerfServiceHelper debug text, if there is any, and a tracer
     * dump. For the tracer dump the full file path is the argument and logDir is the log path.
     */
    private void dumpVmallocInfo(String currentTime, List<String> logList) {
        String vmallocLogPath = writeVmallocDebugToFile(currentTime);
        if (vmallocLogPath != null) {
            logList.add(vmallocLogPath);
        }
        String path = logDir + "vmallocinfo_" + currentTime + "_svelte.txt";
        runSvelteTracer("vmalloc", "dump", path, logDir);
        waitFileDumpFinished(path,
                TimeUnit.SECONDS.toMillis(dumpConfig.config.dumpVMallocWaitTimeout),
                dumpConfig.config.dumpVMallocCheckSizeInv,
                dumpConfig.config.dumpVMallocMinSameSizeCount);
        logList.add(path);
    }

    /**
     * Same contract as writeKmallocDebugToFile: null for empty data or a failed write.
     */
    private String writeVmallocDebugToFile(String currentTime) {
        Logger.debugAssert(TAG, "dump vmalloc debug");
        String path = logDir + "vmalloc_debug_" + currentTime + ".txt";
        String vDebug = PerfServiceHelper.getVmallocDebug();
        if (TextUtils.isEmpty(vDebug)) {
            return null;
        }
        try {
            FileUtils.stringToFile(path, vDebug);
            return path;
        } catch (IOException e) {
            Logger.debugAssert(TAG, "write data to " + path + " error: " + e);
        }
        return null;
    }

    /**
     * Starts the copy service with logDir as its path and waits a fixed 10 s instead of polling.
     * It then moves every file found under logDir/wxlog/xlog into logDir, lists them, and deletes
     * the staging tree.
     */
    private void copyWxLogs(List<String> dumpFileList) {
        SystemProperties.set("sys.opm.logpath", logDir);
        SystemProperties.set("ctl.start", "copyWXlogForElbeLia");
        try {
            TimeUnit.SECONDS.sleep(10);
        } catch (InterruptedException ignored) {
        }
        String wxlogFilePath = logDir + "wxlog/xlog";
        FileUtils2.listFilesRecursive(wxlogFilePath).forEach(path -> moveWxLog(dumpFileList, path));
        MemoryInfoUtils.execShellCommand("rm -rf " + wxlogFilePath);
    }

    /**
     * arg is the size part of a kmalloc label, for example "64" from "kmalloc-64". Values of zero
     * or below only log a failure. Integer.parseInt throws on non-numeric text.
     */
    private void enableKmallocDebug(String arg) {
        int type = Integer.parseInt(arg);
        if (type > 0) {
            Logger.debugAssert(TAG,
                    "enable kmalloc debug, result=" + PerfServiceHelper.enableKmallocDebug() +
                            ", type_write_result=" + PerfServiceHelper.writeKmallocDebug(type) + ", type=" + arg);
        } else {
            Logger.debugAssert(TAG, "enable kmalloc debug failed, unknown kmalloc type=" + arg);
        }
    }

    /**
     * Same 10 s spacing as disableMallocDebug: n pids cost (n - 1) × 10 s of sleep on the calling
     * thread.
     */
    private void enableMallocDebug(List<Integer> pidList) {
        for (int i = 0; i < pidList.size(); i++) {
            int pid = pidList.get(i);
            runSvelteTracer("malloc", "enable", String.valueOf(pid), null);
            Logger.info(TAG, "enabled malloc debug pid=" + pid);
            if (i != pidList.size() - 1) {
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private void enableVmallocDebug() {
        Logger.debugAssert(TAG, "enable vmalloc debug, result=" + PerfServiceHelper.enableVmallocDebug());
    }

    /**
     * The timeout makes the lock release itself even if releaseWakeLock is never reached. Any
     * failure to get the service or the lock is swallowed, so the dump still runs without a lock.
     */
    private void acquireWakeLock(long timeout) {
        if (wakeLock != null && wakeLock.isHeld()) {
            Logger.debugAssert(TAG, "acquire wakeLock has got wakelock");
            return;
        }
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "emsdk:dump_leak_log_wl_tag");
            wakeLock.acquire(timeout);
            Logger.debugAssert(TAG, "acquire wakeLock wakelock timeout=" + timeout);
        } catch (Exception e) {
        }
    }

    /**
     * Clearing the field makes the next acquireWakeLock build a new lock instead of reusing this
     * one.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            // the lock may already have timed out; releasing it again would throw
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
            Logger.debugAssert(TAG, "release wakeLock has got wakelock");
        }
    }

    /**
     * Checks proc first, then pkg, then kernel, so a flag with several limit bits gets the first
     * matching name. Otherwise the raw number is returned as text.
     */
    private static String getLeakTypeName(long abType) {
        if (LeakType.hasProcLimit(abType)) {
            return "proc";
        } else if (LeakType.hasPkgLimit(abType)) {
            return "pkg";
        } else if (LeakType.hasKernelLimit(abType)) {
            return "kernel";
        } else {
            return String.valueOf(abType);
        }
    }

    /**
     * Twelve digits, two-digit year down to seconds, in the device's default locale. Two dumps
     * within the same second share a time string.
     */
    private String currentTimeString() {
        return new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    /**
     * The argument is the ab_id, not a time: ab_id 42 gives
     * "/data/persist_log/TMP/athena_elbelia/42/".
     */
    private String getLogDirForTime(long time) {
        return String.format(Locale.ROOT, "%s%d/", "/data/persist_log/TMP/athena_elbelia/", time);
    }

    /**
     * Picks the label table that matches the same proc/pkg/kernel order as getLeakTypeName, so the
     * type name and the description always come from the same branch.
     */
    private static String getLeakTypeDesc(long type, int leakType) {
        if (LeakType.hasProcLimit(type)) {
            return MemoryFlag.firstLabel(leakType);
        } else if (LeakType.hasPkgLimit(type)) {
            return TotalLimitType.firstLabelOfFlag(leakType);
        } else if (LeakType.hasKernelLimit(type)) {
            return SlabType.labelOfValue(leakType);
        } else {
            return "None";
        }
    }

    private static String buildZipName(Bundle dumpInfo) {
        long abType = dumpInfo.getLong("ab_flag");
        int leakType = dumpInfo.getInt("leak_type");

        String abTypeName = getLeakTypeName(abType);
        String leakTypeName = getLeakTypeDesc(abType, leakType);
        String leakInfoName = null;
        String pkgLabelInfo = null;
        if (LeakType.hasProcLimit(abType)) {
            leakInfoName = dumpInfo.getString("proc");
            String pkg = dumpInfo.getString("pkg");
            // The package label part appears only for proc and pkg leaks. Kernel leaks reuse the
            // leak label as their name part.
            pkgLabelInfo = getPackageLabel(pkg, dumpInfo.getInt("user_id"));
        } else if (LeakType.hasPkgLimit(abType)) {
            leakInfoName = dumpInfo.getString("pkg");
            String pkg = dumpInfo.getString("pkg");
            pkgLabelInfo = getPackageLabel(pkg, dumpInfo.getInt("user_id"));
        } else if (LeakType.hasKernelLimit(abType)) {
            leakInfoName = leakTypeName;
        } else {
            leakInfoName = "None";
        }
        // backup_dump is checked before is_dod, so a bundle with both flags gets only "_sod".
        // dumpHprofAndSmaps can set backup_dump while the dump is running.
        if (dumpInfo.getBoolean("backup_dump", false)) {
            leakTypeName += "_sod";
        } else if (dumpInfo.getBoolean("is_dod", false)) {
            leakTypeName += "_dod";
        }
        String otaVersion = CommonUtils.getOtaVersion();
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
        String zipName = "elbelia@" + abTypeName + "@" + leakTypeName + "@" + leakInfoName + (pkgLabelInfo != null ? ("@" + pkgLabelInfo) : "") + "@" + otaVersion + "@" + time + ".zip";
        return zipName;
    }

    /**
     * Maps an event to a dump level: 1 for native, 2 for ION, 3 for kernel stack, 4 for
     * unreclaimable slab, 5 for vmalloc, 6 for kmalloc, and 0 otherwise. Earlier checks win, so a
     * proc flag with both the native and the ION bits gives 1. For kernel leaks the kmalloc check
     * runs first.
     */
    public static int getLeakLevel(long type, int flag) {
        if (LeakType.hasProcLimit(type)) {
            if ((MemoryFlag.NATIVE_LEAK.getFlag() & flag) != 0 || (MemoryFlag.TOTAL_LIMIT_NATIVE.getFlag() & flag) != 0) {
                return 1;
            } else if ((MemoryFlag.ION_LEAK.getFlag() & flag) != 0 || (MemoryFlag.ION_LIMIT.getFlag() & flag) != 0 || (MemoryFlag.TOTAL_LIMIT_ION.getFlag() & flag) != 0) {
                return 2;
            }
        } else if (LeakType.hasPkgLimit(type)) {
            if ((TotalLimitType.TOTAL_LIMIT_NATIVE.getFlag() & flag) != 0) {
                return 1;
            } else if ((TotalLimitType.TOTAL_LIMIT_ION.getFlag() & flag) != 0) {
                return 2;
            }
        } else if (LeakType.hasKernelLimit(type)) {
            if (SlabType.isKmallocSlab(flag)) {
                return 6;
            } else if ((SlabType.KERNEL_STACK.getValue() & flag) > 0) {
                return 3;
            } else if ((SlabType.SUNRECLAIM.getValue() & flag) > 0) {
                return 4;
            } else if ((SlabType.VMALLOC.getValue() & flag) > 0) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * The kernel stack and /proc/meminfo are dumped for every event. Kernel-limit events stop
     * there, because the per-pid and per-package files only concern user processes.
     */
    private void dumpCommonFiles(String currentTime, List<String> acquireFiles, List<ProcMemInfo> pidList, List<String> dumpTimeRecord, Bundle dumpInfo) {
        // step 1 : kernel stack
        dumpKernelStack(currentTime, acquireFiles);
        // step 2: proc meminfo
        dumpProcMeminfo(currentTime, acquireFiles);
        if (LeakType.hasKernelLimit(dumpInfo.getLong("ab_flag"))) {
            return;
        }
        // step 3 : pid meminfo
        for (ProcMemInfo pidInfo : pidList) {
            int pid = pidInfo.pid;
            dumpMeminfo(currentTime, acquireFiles, pid);
            dumpGpuInfo(currentTime, acquireFiles, pid);
            if (pidInfo.processType == 1) {
                dumpGfxInfoForPid(currentTime, acquireFiles, pid);
            }
        }
        // step 4 : package info
        String pkg = dumpInfo.getString("pkg");
        int processType = dumpInfo.getInt("p_type");
        // Only bit 0 of p_type is tested, so any odd value turns on the package dumps. A null
        // package skips them.
        if ((processType & 1) != 0 && pkg != null) {
            dumpPkgService(currentTime, acquireFiles, pkg);
            dumpPkgActivity(currentTime, acquireFiles, pkg);
            dumpPkgWindow(currentTime, acquireFiles, pkg);
        }
    }

    /**
     * Truncates the app version text to its first 30 characters so the zip name stays bounded.
     */
    private static String getPackageLabel(String packageName, int userId) {
        String appVersion = MemoryInfoUtils.getAppVersion(packageName, userId);
        return appVersion.length() > 30 ? appVersion.substring(0, 30) : appVersion;
    }

    /**
     * Levels 1, 2, 4, 5 and 6 add their own dumps; levels 0 and 3 add nothing here.
     */
    private void dumpExclusiveLeakLog(String currentTime, List<String> acquireFiles, List<String> dumpTimeRecord, Bundle dumpInfo) {
        int leakLevel = getLeakLevel(dumpInfo.getLong("ab_flag"), dumpInfo.getInt("leak_type"));
        Logger.debugAssert(TAG, "check dump exclusive mem leak log type=" + leakLevel + ", info=" + dumpInfo);
        if (leakLevel == 1) {
            dumpMallocBacktraces(currentTime, acquireFiles, dumpTimeRecord, dumpInfo);
        } else if (leakLevel == 2) {
            dumpDmaProcs(currentTime, acquireFiles);
            dumpSurfaceFlinger(currentTime, acquireFiles);
        } else if (leakLevel == 4) {
            dumpSlabInfo(currentTime, acquireFiles);
        } else if (leakLevel == 5) {
            dumpVmallocInfo(currentTime, acquireFiles);
        } else if (leakLevel == 6) {
            dumpKmallocDebugLog(currentTime, acquireFiles);
        }
    }

    /**
     * Uses the same ab_id-based directory as ensureLogDir, so the upload points at the directory
     * this event's files were written to.
     */
    private void finishDump(Bundle dumpInfo) {
        String zipName = buildZipName(dumpInfo);
        Logger.infoAssert(TAG, "dumpEnd: package files, zipName = " + zipName);
        raiseOlcException(zipName, getLogDirForTime(dumpInfo.getLong("ab_id")));
    }

    /**
     * Runs the graphics and window dumps when the pkg field is one of three exact names, or
     * contains one of four display or graphics HAL suffixes. A null name matches none of them.
     */
    private void dumpSystemProcessInfo(String currentTime, List<String> acquireFiles, Bundle dumpInfo) {
        String processName = dumpInfo.getString("pkg");
        if ("surfaceflinger".equals(processName) || "system".equals(processName) || "system_server".equals(processName) ||
                (processName != null && (processName.contains(".display.allocator") || processName.contains(".display.composer") || processName.contains(".graphics.allocator") || processName.contains(".graphics.composer")))) {
            dumpSurfaceFlinger(currentTime, acquireFiles);
            dumpGfxInfo(currentTime, acquireFiles);
            dumpWindowInfo(currentTime, acquireFiles);
            dumpActivityInfo(currentTime, acquireFiles);
        }
        // The log copy runs only when the config allows it and the pkg field equals that one
        // package name exactly.
        if (dumpConfig.config.canDumpWxlog && "com.tencent.mm".equals(processName)) {
            copyWxLogs(acquireFiles);
        }
    }

    /**
     * Heap dumps are made only for processType 1 pids and only when the flag below stays true;
     * every other pid gets a smaps-only dump.
     */
    private void dumpHprofAndSmaps(String currentTime, List<String> acquireFiles, List<ProcMemInfo> pidList, List<String> dumpTimeRecord, Bundle dumpInfo) {
        long dumpHprofWaitTime = dumpConfig.config.dumpHprofWaitTime;
        int dumpSmapsWaitTime = dumpConfig.config.dumpSmapsWaitTimeout;
        // True means backup_dump was not already set on the bundle.
        boolean shouldBackupDump = !dumpInfo.getBoolean("backup_dump", false);
        // If the screen is on, the dump is switched to backup mode by writing backup_dump into the
        // shared bundle. That skips heap dumps now and later adds "_sod" to the zip name. Example:
        // screen off with no backup_dump set means heap dumps for type-1 pids; screen on means
        // smaps only.
        if (shouldBackupDump && DependUtils.isScreenInteractive(context)) {
            dumpInfo.putBoolean("backup_dump", true);
            shouldBackupDump = false;
        }
        Logger.infoAssert(TAG, "dump hprof&smaps wait timeout " + dumpHprofWaitTime + "s, dump smaps wait timeout " + dumpSmapsWaitTime + "s");
        for (ProcMemInfo pidInfo : pidList) {
            int pid = pidInfo.pid;
            if (pidInfo.processType != 1 || !shouldBackupDump) {
                dumpProcSmaps(currentTime, acquireFiles, pid, dumpSmapsWaitTime);
            } else {
                dumpHprof(currentTime, acquireFiles, dumpTimeRecord, pid, dumpHprofWaitTime);
            }
        }
    }


    /**
     * Creates the root through the shell as system:system with mode 777; if the root already
     * exists, nothing is changed.
     */
    private void ensureBaseDir() {
        if (new File(LOG_PATH_COPY_WX).exists()) {
            return;
        }
        MemoryInfoUtils.runAndMakeWorldWritable("mkdir " + LOG_PATH_COPY_WX, LOG_PATH_COPY_WX);
        MemoryInfoUtils.runAndMakeWorldWritable("chown system " + LOG_PATH_COPY_WX, null);
        MemoryInfoUtils.runAndMakeWorldWritable("chgrp system " + LOG_PATH_COPY_WX, null);
        MemoryInfoUtils.runAndMakeWorldWritable("chmod 777 " + LOG_PATH_COPY_WX, null);
    }

    /**
     * logDir is reassigned even when the directory already exists, so a repeated ab_id reuses its
     * directory and its files build up there.
     */
    private void ensureLogDir(long abId) {
        logDir = getLogDirForTime(abId);
        if (new File(logDir).exists()) {
            return;
        }
        MemoryInfoUtils.runAndMakeWorldWritable("mkdir " + logDir, logDir);
        MemoryInfoUtils.runAndMakeWorldWritable("chown system " + logDir, null);
        MemoryInfoUtils.runAndMakeWorldWritable("chgrp system " + logDir, null);
        MemoryInfoUtils.runAndMakeWorldWritable("chmod 777 " + logDir, null);
    }

    /**
     * Moves the file into logDir by its quoted path and records logDir plus a separator plus the
     * file name as its new location.
     */
    private void moveWxLog(List<String> dumpFileList, String path) {
        String fileName = FileUtils2.getFileName(path);
        String desPath = logDir + File.separator + fileName;
        MemoryInfoUtils.execShellCommand("mv " + shellQuote(path) + " " + shellQuote(logDir));
        dumpFileList.add(desPath);
    }

    // make mv cmd
    public static void moveFile(String oSmaps, String targetDir) {
        // A null source or target is logged and skipped. Otherwise it runs "mv <source>
        // <targetDir>", which keeps the source file name inside the target directory.
        if (oSmaps == null) {
            Logger.debugAssert(TAG, "move file faild, invalid raw path" + oSmaps);
            return;
        }
        if (targetDir == null) {
            Logger.debugAssert(TAG, "move file faild, invalid target path" + targetDir);
            return;
        }
        MemoryInfoUtils.runAndMakeWorldWritable(String.format(Locale.US, "mv %s %s", oSmaps, targetDir), null);
    }

    // expired
    private void cleanOldFiles(String baseDir) {
        // Deletes direct children of baseDir whose last change is more than 24 hours old
        // (86,400,000 ms). Files use rm -f and directories use rm -rf, so old per-event
        // directories go with their contents.
        File dir = new File(baseDir);
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            long timePeriod = System.currentTimeMillis() - file.lastModified();
            long size = file.length();
            String path = file.getAbsolutePath();
            if (timePeriod > 60L * 60L * 1000L * 24L) {
                if (file.isFile()) {
                    MemoryInfoUtils.execShellCommand("rm -f " + path);
                } else if (file.isDirectory()) {
                    MemoryInfoUtils.execShellCommand("rm -rf " + path);
                }
                Logger.debugAssert("EmDebugger", "delete " + path + " size: " + size);
            }
        }
    }

    /**
     * Fills an ExceptionInfo with fixed id, level and type, and an atomic-log bitmask. JSON
     * parameters carry the directory and zip name. The result of OlcManager.raiseException is only
     * logged, not checked.
     */
    private void raiseOlcException(String zipName, String olPath) {
        ExceptionInfo exceptionInfo = new ExceptionInfo();
        exceptionInfo.setId(268582913);
        exceptionInfo.setExceptionLevel(0);
        exceptionInfo.setExceptionType(0);
        long atomicLog = LogCategory.ELBELIA.getValue();
        // Without canDumpLogcat only the ELBELIA category is requested; with it, the android,
        // events and kernel logs are OR-ed into the bitmask as well.
        if (dumpConfig.config.canDumpLogcat) {
            atomicLog |= LogCategory.ANDROID.getValue();
            atomicLog |= LogCategory.EVENTS.getValue();
            atomicLog |= LogCategory.KERNEL.getValue();
        }
        exceptionInfo.setAtomicLogs(atomicLog);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("log_path", olPath);
            jsonObject.put("zip_name", zipName);
        } catch (JSONException e) {
            Logger.debugAssert(TAG, "oops, Json put error: " + e);
        }
        Logger.infoAssert(TAG, "OLC setLogParmas: " + jsonObject.toString());
        exceptionInfo.setLogParmas(jsonObject.toString());
        Logger.infoAssert(TAG, "OLC start raiseException, result: " + OlcManager.raiseException(exceptionInfo));
    }

    /**
     * The vmalloc and kmalloc checks are independent, so one value can queue both disables. The
     * kmalloc size is taken from the label (for example "kmalloc-128" gives "128") but is not used
     * by the disable handler.
     */
    public void disableKernelDebug(long leakType) {
        Logger.debugAssert(TAG, "DumpLogManager disableKernelDebug leakType=" + leakType);
        if ((SlabType.VMALLOC.getValue() & leakType) > 0) {
            if (handler != null) {
                Message message = new Message();
                message.what = MSG_DISABLE_VMALLOC_DEBUG;
                handler.sendMessage(message);
            }
        }
        if (SlabType.isKmallocSlab(leakType)) {
            SlabType kmalloc = SlabType.fromValue(leakType);
            if (kmalloc != null && kmalloc.getLabel().startsWith("kmalloc-")) {
                String kmallocType = kmalloc.getLabel().split("-")[1];
                if (handler != null) {
                    Message message = new Message();
                    message.what = MSG_DISABLE_KMALLOC_DEBUG;
                    message.obj = kmallocType;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Wraps a single pid in a list so it follows the same queued path as enableMallocDebugList.
     */
    public void enableMallocDebugForPid(int pid) {
        List<Integer> pidList = new ArrayList<>();
        pidList.add(pid);
        enableMallocDebugList(pidList);
    }

    /**
     * Posts the list unchanged; the handler thread then enables the pids one by one, 10 s apart.
     */
    public void enableMallocDebugList(List<Integer> pidList) {
        Logger.debugAssert(TAG, "DumpLogManager enableMallocDebug pid=" + pidList);
        if (handler != null) {
            Message message = new Message();
            message.what = MSG_ENABLE_MALLOC_DEBUG;
            message.obj = pidList;
            handler.sendMessage(message);
        }
    }

    /**
     * Only level-1 (native) events turn off anything; every other level leaves debug state as it
     * is.
     */
    public void disableProcOrPkgDebug(DumpRequest dumpRequest) {
        int leakType = dumpRequest.data.getInt("leak_type");
        long abType = dumpRequest.data.getLong("ab_flag");
        int leakLevel = getLeakLevel(abType, leakType);
        Logger.debugAssert(TAG, "DumpLogManager disableProcOrPkgDebug leakType=" + leakType);
        if (leakLevel == 1) {
            if (handler != null) {
                Message message = new Message();
                message.what = MSG_DISABLE_MALLOC_DEBUG;
                message.obj = dumpRequest.debugPidList;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Same as sendDumpMessage with is_dod set, which later adds "_dod" to the zip name unless
     * backup_dump is also set.
     */
    public void sendDodDump(DumpRequest dumpRequest) {
        sendDumpMessage(dumpRequest, true);
    }

    /**
     * As with startDmaProcsDump, the path property is set before the service start request.
     */
    public void startSlabInfoDump(String logPath) {
        NativeMethodWrapper.setSystemProperty("sys.opm.logpath", logPath);
        NativeMethodWrapper.setSystemProperty("ctl.start", "slabinfoforhealth");
    }

    /**
     * Copies the request bundle so the added is_dod and pid-list keys do not change the caller's
     * data. debugPidList must be an ArrayList or null, otherwise the cast throws. The process list
     * travels as message.obj.
     */
    public void sendDumpMessage(DumpRequest dumpRequest, boolean isDod) {
        if (handler != null) {
            Message message = new Message();
            message.what = MSG_DUMP_LOG;
            message.obj = dumpRequest.dumpProcList;
            Bundle bundle = new Bundle(dumpRequest.data);
            bundle.putBoolean("is_dod", isDod);
            bundle.putIntegerArrayList("debug_pid_list", (ArrayList<Integer>) dumpRequest.debugPidList);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Enable counterpart of disableKernelDebug. Here the extracted size does reach
     * enableKmallocDebug, which writes it as the kmalloc type.
     */
    public void enableKernelDebug(long leakType) {
        Logger.debugAssert(TAG, "DumpLogManager enableKernelDebug leakType=" + leakType);
        if ((SlabType.VMALLOC.getValue() & leakType) > 0) {
            if (handler != null) {
                Message message = new Message();
                message.what = MSG_ENABLE_VMALLOC_DEBUG;
                handler.sendMessage(message);
            }
        }
        if (SlabType.isKmallocSlab(leakType)) {
            SlabType kmalloc = SlabType.fromValue(leakType);
            if (kmalloc != null && kmalloc.getLabel().startsWith("kmalloc-")) {
                String kmallocType = kmalloc.getLabel().split("-")[1];
                if (handler != null) {
                    Message message = new Message();
                    message.what = MSG_ENABLE_KMALLOC_DEBUG;
                    message.obj = kmallocType;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Rejects a missing raw file or one of 1,048,576 bytes or less, returning null. Otherwise it
     * starts the shrink and returns "<target>.gz"; that path is computed here, not confirmed by
     * the shrinker. The success callback deletes the raw heap dump.
     */
    public String shrinkHprof(String rawHprof, String target) {
        File orig = new File(rawHprof);
        if (!orig.exists()) {
            Logger.error(TAG, "shrink hprof failed, raw hprof not exist: " + rawHprof);
            return null;
        }

        if (orig.length() <= 1 * 1024 * 1024) {
            Logger.error(TAG, "shrink hprof failed, invalid hprof length=" + orig.length() + ", file=" + rawHprof);
            return null;
        }

        File destination = new File(target);
        HprofShrinker.getInstance().shrink(orig, destination, new ShrinkCallback() {
            @Override
            public void onResult(ShrinkResult result) {
                result.getOrigin().delete();
                Logger.info(TAG, "shrink hprof complete, result=" + result);
            }

            @Override
            public void onError(String msg) {
                Logger.error(TAG, msg);
            }
        });

        String result = target + ".gz";
        Logger.info(TAG, "shrink hprof done, raw=" + rawHprof + ", target=" + result);
        return result;
    }

    /**
     * The tracer, operation and argument properties are set before ctl.start. With a null logPath,
     * sys.opm.logpath keeps whatever value a previous call left in it.
     */
    public void runSvelteTracer(String tracer, String ops, String arg, String logPath) {
        NativeMethodWrapper.setSystemProperty("sys.opm.svelte_tracer", tracer);
        NativeMethodWrapper.setSystemProperty("sys.opm.svelte_ops", ops);
        NativeMethodWrapper.setSystemProperty("sys.opm.svelte_args", arg);
        if (logPath != null) {
            NativeMethodWrapper.setSystemProperty("sys.opm.logpath", logPath);
        }
        NativeMethodWrapper.setSystemProperty("ctl.start", "svelteforhealth");
    }

    /**
     * Acts only for a non-empty package with a uid above 10000. Turning keep-alive on also starts
     * the retry chain with count 0, which later turns it off again.
     */
    public void setAirViewKeepAlive(Bundle dumpInfo, Boolean keepAlive) {
        String pkg = dumpInfo.getString("pkg");
        if (!TextUtils.isEmpty(pkg) && dumpInfo.getInt("uid") > 10000) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("keepAlive", keepAlive);
            bundle.putString("pkgName", pkg);

            ConfigInfoStore.putConfigBundle(bundle, "hans_airview_keep_alive");
            if (keepAlive) {
                sendRetryMessage(dumpInfo, 0);
            }
        }
    }

    /**
     * Parses key=value arguments from index start. A token without exactly one '=' stops parsing
     * but keeps what was parsed; a parse exception prints and returns. enable stays on unless
     * given "disable" or "false". Example: "debugType=kmalloc-64 enable=false" queues a kmalloc
     * disable.
     */
    public void handleDebugCommand(FileDescriptor fd, final PrintWriter writer, String cmd, final String[] args, int start) {
        int enable = 1;
        int pid = -1;
        String debugType = null;
        try {
            int index = start;
            while (index < args.length) {
                String argStr = args[index++];
                final String[] split = argStr.split("=");
                if (split.length != 2) {
                    writer.println("invalid args: " + argStr);
                    break;
                }
                switch (split[0]) {
                    case "pid":
                        pid = Integer.parseInt(split[1]);
                        break;
                    case "debugType":
                        debugType = split[1];
                        break;
                    case "enable":
                        if ("disable".equals(split[1]) || "false".equals(split[1])) {
                            enable = 0;
                        }
                        break;
                    default:
                        writer.println("no such arg: " + split[0]);
                }
            }
        } catch (Exception e) {
            writer.println(e);
            return;
        }
        if (debugType == null) {
            writer.println("invalid debugType");
            return;
        }
        // The malloc case calls enableMallocDebug or disableMallocDebug directly, so it runs on
        // the caller's thread, not the handler thread, and only after checking that the pid has
        // memory details.
        if ("malloc".equals(debugType)) {
            if (pid == -1) {
                writer.println("please specific valid pid");
                return;
            }
            if (MemoryInfoUtils.getPidMemoryDetail(pid) == null) {
                writer.println("process not running for pid: " + pid);
                return;
            }
            if (enable != 0) {
                enableMallocDebug(Collections.singletonList(pid));
                writer.println("enable malloc debug success.");
            } else {
                disableMallocDebug(Collections.singletonList(pid));
                writer.println("disable malloc debug success.");
            }
        } else if ("vmalloc".equals(debugType)) {
            if (enable != 0) {
                enableVmallocDebug();
                writer.println("enable vmalloc debug success.");
            } else {
                disableVmallocDebug();
                writer.println("disable vmalloc debug success.");
            }
        } else if (debugType.startsWith("kmalloc")) {
            if (!debugType.contains("-")) {
                writer.println("you should specific kmalloc zone and use '-' to separate, like kmalloc-64.");
                return;
            }
            // The label must match a SlabType entry exactly; the request then goes through the
            // same queued path as automatic kernel debug.
            if (SlabType.fromLabel(debugType) == null) {
                writer.println("wrong kmalloc zone.");
            } else if (enable != 0) {
                enableKernelDebug(SlabType.fromLabel(debugType).getValue());
                writer.println("enable kmalloc debug success.");
            } else {
                disableKernelDebug(SlabType.fromLabel(debugType).getValue());
                writer.println("disable kmalloc debug success.");
            }
        }
    }

    /**
     * Quits the looper first and then drops the pending message codes listed below. After this,
     * every public sender finds a null handler and posts nothing until initHandler runs again.
     */
    public void destroyHandler() {
        Logger.debugAssert(TAG, "DumpLogManager destroy");
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        if (handler != null) {
            handler.removeMessages(MSG_ENABLE_MALLOC_DEBUG);
            handler.removeMessages(MSG_ENABLE_KMALLOC_DEBUG);
            handler.removeMessages(MSG_ENABLE_VMALLOC_DEBUG);
            handler.removeMessages(MSG_DISABLE_MALLOC_DEBUG);
            handler.removeMessages(MSG_DISABLE_KMALLOC_DEBUG);
            handler.removeMessages(MSG_DISABLE_VMALLOC_DEBUG);
            handler.removeMessages(MSG_DUMP_LOG);
            handler.removeMessages(MSG_DUMP_LOG_DONE);
            handler = null;
        }
    }

    /**
     * Starts a malloc backtrace dump and prints the path the tracer is expected to write, without
     * waiting for it. If no output path is given, a fresh directory named after a new request id
     * is created; a given path gets a trailing '/' if it lacks one.
     */
    public void handleMallocDumpCommand(FileDescriptor fd, final PrintWriter writer, String cmd, final String[] args, int start) {
        int pid = -1;
        String outputPath = null;
        try {
            int index = start;
            while (index < args.length) {
                String argStr = args[index++];
                final String[] split = argStr.split("=");
                if (split.length != 2) {
                    writer.println("invalid args: " + argStr);
                    break;
                }
                switch (split[0]) {
                    case "pid":
                        pid = Integer.parseInt(split[1]);
                        break;
                    case "outputPath":
                        outputPath = split[1];
                        break;
                    default:
                        writer.println("no such arg: " + split[0]);
                }
            }
        } catch (Exception e) {
            writer.println(e);
            return;
        }
        if (outputPath == null) {
            outputPath = getLogDirForTime(MemoryInfoUtils.generateRequestId());
            MemoryInfoUtils.runAndMakeWorldWritable("mkdir " + outputPath, outputPath);
            MemoryInfoUtils.runAndMakeWorldWritable("chown system " + outputPath, null);
            MemoryInfoUtils.runAndMakeWorldWritable("chgrp system " + outputPath, null);
            MemoryInfoUtils.runAndMakeWorldWritable("chmod 777 " + outputPath, null);
        } else if (!outputPath.endsWith("/")) {
            outputPath += "/";
        }
        String outputFilePre = outputPath + "backtrace_" + currentTimeString() + "_";
        String path = outputFilePre + "malloc_" + pid + "_svelte.txt";
        runSvelteTracer("malloc", "dump", String.valueOf(pid), outputFilePre);
        writer.println("dumping malloc pid: " + pid);
        writer.println("dumping malloc outputPath: " + outputPath);
        writer.println("final output file: " + path);
    }

    /**
     * Raises the upload for an existing directory and zip name without dumping anything. Both
     * arguments are required.
     */
    public void handleUploadCommand(FileDescriptor fd, final PrintWriter writer, String cmd, final String[] args, int start) {
        String zipName = null;
        String logPath = null;
        try {
            int index = start;
            while (index < args.length) {
                String argStr = args[index++];
                final String[] split = argStr.split("=");
                switch (split[0]) {
                    case "zipName":
                        zipName = split[1];
                        break;
                    case "logPath":
                        logPath = split[1];
                        break;
                    default:
                        writer.println("no such arg: " + split[0]);
                }
            }
        } catch (Exception e) {
            writer.println(e);
            return;
        }
        if (zipName == null || logPath == null) {
            writer.println("zipName and logPath must be specified!");
            return;
        }
        raiseOlcException(zipName, logPath);
        writer.println("raise olc exception done, zipName=" + zipName + ", logPath=" + logPath);
    }

    /**
     * Forwards the tracer, operation and argument straight to runSvelteTracer. Without a logPath
     * it creates a fresh request directory and uses that directory plus the argument and a fixed
     * suffix as the log path.
     */
    public void handleSvelteCommand(FileDescriptor fd, final PrintWriter writer, String cmd, final String[] args, int start) {
        String tracer = null;
        String ops = null;
        String arg = null;
        String logPath = null;
        try {
            int index = start;
            while (index < args.length) {
                String argStr = args[index++];
                final String[] split = argStr.split("=");
                if (split.length != 2) {
                    writer.println("invalid args: " + argStr);
                    break;
                }
                switch (split[0]) {
                    case "tracer":
                        tracer = split[1];
                        break;
                    case "opt":
                        ops = split[1];
                        break;
                    case "arg":
                        arg = split[1];
                        break;
                    case "logPath":
                        logPath = split[1];
                        break;
                    default:
                        writer.println("no such arg: " + split[0]);
                }
            }
        } catch (Exception e) {
            writer.println(e);
            return;
        }
        if (tracer == null || ops == null || arg == null) {
            writer.println("arg not specified!");
            return;
        }
        if (logPath == null) {
            String path = getLogDirForTime(MemoryInfoUtils.generateRequestId());
            MemoryInfoUtils.runAndMakeWorldWritable("mkdir " + path, path);
            MemoryInfoUtils.runAndMakeWorldWritable("chown system " + path, null);
            MemoryInfoUtils.runAndMakeWorldWritable("chgrp system " + path, null);
            MemoryInfoUtils.runAndMakeWorldWritable("chmod 777 " + path, null);
            logPath = path + arg + "_11111";
        }
        runSvelteTracer(tracer, ops, arg, logPath);
        writer.println("dump svelte for health Complete.");
    }

    /**
     * Stores the keep-alive bundle directly, without the uid check and without starting the retry
     * chain that setAirViewKeepAlive uses.
     */
    public void handleKeepAliveCommand(FileDescriptor fd, final PrintWriter writer, String cmd, final String[] args, int start) {
        boolean keepAlive = true;
        String pkgName = null;
        try {
            int index = start;
            while (index < args.length) {
                String argStr = args[index++];
                final String[] split = argStr.split("=");
                if (split.length != 2) {
                    writer.println("invalid args: " + argStr);
                    break;
                }
                switch (split[0]) {
                    case "keepAlive":
                        keepAlive = Boolean.parseBoolean(split[1]);
                        break;
                    case "pkgName":
                        pkgName = split[1];
                        break;
                    default:
                        writer.println("no such arg: " + split[0]);
                }
            }
        } catch (Exception e) {
            writer.println(e);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("keepAlive", keepAlive);
        bundle.putString("pkgName", pkgName);
        ConfigInfoStore.putConfigBundle(bundle, "hans_airview_keep_alive");
    }

    /**
     * Accepts the shared handler signature and does nothing.
     */
    public void handleNoopCommand(FileDescriptor fd, final PrintWriter writer, String cmd, final String[] args, int start) {
    }

    /**
     * Safe to call again: it creates the thread only if it is missing and builds the handler on
     * that thread's looper.
     */
    public void initHandler() {
        Logger.debugAssert(TAG, "DumpLogManager initHandler");
        if (handlerThread == null) {
            handlerThread = new HandlerThread(DUMP_LOG_HANDLER_TAG);
            handlerThread.start();
        }
        if (handler == null) {
            handler = new DumpHandler(handlerThread.getLooper());
        }
    }

    /**
     * Applies the 24-hour rule of cleanOldFiles to the log root and to the raw heap dump
     * directory.
     */
    public void cleanExpiredLogs() {
        cleanOldFiles("/data/persist_log/TMP/athena_elbelia/");
        cleanOldFiles("/data/oplus/heapdump/");
    }

    /**
     * Runs every queued request in order on the single dump thread, so two dumps never write into
     * logDir at the same time.
     */
    private class DumpHandler extends Handler {
        public DumpHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Logger.debugAssert(TAG, "DumpElbeLiaLogHandler handleMessage message.what=" + message.what);
            switch (message.what) {
                case MSG_DUMP_LOG: {
                    long now = SystemClock.uptimeMillis();
                    List<ProcMemInfo> pidList = (List<ProcMemInfo>) message.obj;
                    Bundle dumpInfo = message.getData();
                    long id = dumpInfo.getLong("ab_id");
                    Logger.debugAssert(TAG, "MSG_DUMP_LOG debugInfo=" + dumpInfo);
                    // Despite its name this holds the list of dumped files, and stays null when
                    // the bundle is empty or the dump is skipped.
                    List<String> logDir = null;
                    List<String> dumpTimeRecord = new ArrayList<>();
                    if (!dumpInfo.isEmpty()) {
                        // Requests are dropped if the config both wants to debug this ab_id and
                        // marks the bundle as ignored, or if isAbnormalEvent says so for the
                        // current screen state.
                        if (dumpConfig.shouldDebug(id) && dumpConfig.isIgnored(dumpInfo)) {
                            Logger.info(TAG, "give up dump log.");
                            return;
                        }
                        if (dumpConfig.isAbnormalEvent(dumpInfo, DependUtils.isScreenInteractive(context))) {
                            return;
                        }
                        // The wake lock and the keep-alive flag are set before dumpFiles and
                        // undone after it, so the device stays awake and the target package is
                        // kept while files are written.
                        acquireWakeLock(dumpConfig.config.dumpWakeLockTimeout);
                        setAirViewKeepAlive(dumpInfo, Boolean.TRUE);
                        logDir = dumpFiles(dumpInfo, pidList, dumpTimeRecord);
                        setAirViewKeepAlive(dumpInfo, Boolean.FALSE);
                        releaseWakeLock();
                    }
                    // A done message is scheduled only if at least one path was recorded; timing
                    // notes are attached under "timeout_list" only if there are any.
                    if (!CollectionUtils.isEmpty(logDir)) {
                        if (!CollectionUtils.isEmpty(dumpTimeRecord)) {
                            dumpInfo.putStringArrayList("timeout_list", (ArrayList<String>) dumpTimeRecord);
                        }
                        saveLastDumpTime(id);
                        sendDumpDelayed(dumpConfig.config.dumpDoneMessageDelay, dumpInfo);
                    }
                    Logger.debugAssert(TAG, "MSG_DUMP_LOG total time=" + (SystemClock.uptimeMillis() - now) +
                            ", logDir=" + logDir + ", debugInfo=" + dumpInfo);
                    break;
                }
                case MSG_FROZEN_WHITE_LIST_RETRY: {
                    // Retries while retryCount is at most the configured repeat count and the
                    // event is still dumping. With a repeat count of 3, messages with counts 0 to
                    // 3 each reschedule and count 4 turns keep-alive off. It is also turned off as
                    // soon as dumping ends.
                    int retryCount = message.arg1;
                    Bundle bundle = message.getData();
                    if (retryCount <= dumpConfig.config.frozenWhiteListTimeoutRepeatCount &&
                            dumpConfig.isDumping(dumpConfig.getLeakType(bundle.getLong("ab_id")))) {
                        sendRetryMessage(bundle, retryCount + 1);
                    } else {
                        setAirViewKeepAlive(bundle, Boolean.FALSE);
                    }
                    break;
                }
                case MSG_DUMP_LOG_DONE: {
                    long now = System.currentTimeMillis();
                    // If the last upload was less than raiseOlcExceptionMinInv ago, the message is
                    // posted again after the full interval, not the remaining part. Example: with
                    // a 60,000 ms gap and the last upload 20 s ago, it fires again in 60 s.
                    if (lastDumpTime + dumpConfig.config.raiseOlcExceptionMinInv > now) {
                        sendDumpDelayed(dumpConfig.config.raiseOlcExceptionMinInv, message.getData());
                        Logger.info(TAG, "dump log done, olc gap delay for " + dumpConfig.config.raiseOlcExceptionMinInv);
                        break;
                    }
                    Bundle dumpInfo = message.getData();
                    if (dumpInfo != null) {
                        finishDump(dumpInfo);
                        dumpConfig.onDebugEvent(dumpInfo.getLong("ab_id"), dumpInfo);
                        // lastDumpTime moves forward only when an upload is actually raised, so
                        // deferred messages do not restart the gap.
                        lastDumpTime = now;
                    }
                    Logger.info(TAG, "MSG_DUMP_LOG_DONE data=" + dumpInfo);
                    break;
                }
                case MSG_ENABLE_MALLOC_DEBUG:
                    List<Integer> pidList = (List<Integer>) message.obj;
                    enableMallocDebug(pidList);
                    break;
                case MSG_ENABLE_KMALLOC_DEBUG:
                    String kmallocType = (String) message.obj;
                    enableKmallocDebug(kmallocType);
                    break;
                case MSG_ENABLE_VMALLOC_DEBUG:
                    enableVmallocDebug();
                    break;
                case MSG_DISABLE_MALLOC_DEBUG:
                    List<Integer> pidList2 = (List<Integer>) message.obj;
                    disableMallocDebug(pidList2);
                    break;
                // message.obj is not read, so the kmalloc size sent by disableKernelDebug has no
                // effect.
                case MSG_DISABLE_KMALLOC_DEBUG:
                    disableKmallocDebug();
                    break;
                case MSG_DISABLE_VMALLOC_DEBUG:
                    disableVmallocDebug();
                    break;
                default:
                    Logger.debugAssert(TAG, "Unknown Message=" + message.what);
                    break;
            }
        }
    }
}
