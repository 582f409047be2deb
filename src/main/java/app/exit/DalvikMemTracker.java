/*
 * Keeps a short per-pid history of Dalvik heap samples (max and used) and publishes the sampling
 * settings as system properties. It subscribes on AppEventBus to the two scene codes in callbacks,
 * and onAction routes each event to its handler. A config update reads MemConfig prefs, writes
 * five properties, then starts or stops tracking according to the high threshold. A process death
 * drops that pid's buffer. recordDalvikMem appends samples, creating a buffer per pid when first
 * needed. The enabled flag is checked first everywhere, while dalvikBuffers is guarded by lock and
 * is non-null only between startTracking and stopTracking.
 */
package app.exit;

import android.os.Bundle;
import android.os.SystemProperties;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.oplus.app.athena.DalvikMemInfo;

import containers.RingBuffer;
import app.clear.MemConfig;
import scene.AppEventBus;
import app.helper.NativeMethodWrapper;
import app.listener.ActionCallback;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DalvikMemTracker implements ActionCallback {

    private static final String TAG = "ProcDalvikMemTracker";

    /**
     * Default number of samples kept per process; the proc_dalvik_buffer_size pref replaces it on
     * a config update.
     */
    private static final int DALVIK_BUFF_SIZE = 3;

    /**
     * Scene codes that double as the keys of callbacks, so register subscribes to exactly these
     * two.
     */
    private static final int ASY_PROCESS_DIED = 119;
    private static final int ASY_UPDATE_DALVIK_CONFIG = 204;

    /**
     * Bundle key carrying the dead process's pid.
     */
    private static final String BUNDLE_PID = "k_pid";

    private static final String CONFIG_KEY_DALVIK_PROCESS_BUFFER_SIZE = "proc_dalvik_buffer_size";
    private static final String CONFIG_KEY_DALVIK_LOW_USAGE_INTERVAL = "dalvik_low_interval";
    private static final String CONFIG_KEY_DALVIK_MEDIUM_USAGE_INTERVAL = "dalvik_medium_interval";
    private static final String CONFIG_KEY_DALVIK_HIGH_USAGE_INTERVAL = "dalvik_high_interval";
    private static final String CONFIG_KEY_DALVIK_LOW_USAGE_THRESHOLD = "dalvik_low_threshold";
    private static final String CONFIG_KEY_DALVIK_HIGH_USAGE_THRESHOLD = "dalvik_high_threshold";

    /**
     * Default sampling intervals in milliseconds (10, 5 and 1 minutes), and the default thresholds
     * written to the properties when no pref is set.
     */
    private static final long DALVIK_SAMPLE_LOW_INTERVAL = 600000L;
    private static final long DALVIK_SAMPLE_MEDIUM_INTERVAL = 300000L;
    private static final long DALVIK_SAMPLE_HIGH_INTERVAL = 60000L;
    private static final int DALVIK_LOW_THRESHOLD = 50;
    private static final int DALVIK_HIGH_THRESHOLD = 80;

    private static final String PROP_KEY_DALVIK_LOW_USAGE_INTERVAL = "sys.oplus.dalvik_low_interval";
    private static final String PROP_KEY_DALVIK_MEDIUM_USAGE_INTERVAL = "sys.oplus.dalvik_medium_interval";
    private static final String PROP_KEY_DALVIK_HIGH_USAGE_INTERVAL = "sys.oplus.dalvik_high_interval";
    private static final String PROP_KEY_DALVIK_LOW_USAGE_THRESHOLD = "sys.oplus.dalvik_low_threshold";
    private static final String PROP_KEY_DALVIK_HIGH_USAGE_THRESHOLD = "sys.oplus.dalvik_high_threshold";

    /**
     * Filled in the constructor and only read afterwards.
     */
    private final Map<Integer, ActionCallback> callbacks = new ArrayMap<>();

    private final Object lock = new Object();
    /**
     * Atomic so callers can bail out without taking lock.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);

    private SparseArray<RingBuffer<DalvikMemInfo>> dalvikBuffers;

    /**
     * Set by applyConfig and read by recordDalvikMem when it creates or resizes a buffer.
     */
    private int bufferSize = DALVIK_BUFF_SIZE;

    public static DalvikMemTracker getInstance() {
        return DalvikTrackerHolder.instance;
    }

    private DalvikMemTracker() {
        callbacks.put(ASY_PROCESS_DIED, (s, b) -> onProcessDied(s, b));
        callbacks.put(ASY_UPDATE_DALVIK_CONFIG, (s, b) -> applyConfig(s, b));
    }

    @Override
    public void onAction(int sceneType, Bundle extra) {
        // Codes without an entry go to a handler that only logs a warning.
        callbacks.getOrDefault(sceneType, (s, b) -> onUnknownScene(s, b))
                .onAction(sceneType, extra);
    }

    private static void onUnknownScene(int sceneType, Bundle extra) {
        Logger.warn(TAG, "unknown sceneType " + sceneType);
    }

    /**
     * The buffer size falls back to its current value, so a missing pref keeps the last setting,
     * while the other five fall back to the constants each time. The properties are written on
     * every update, whatever the tracking state. A high threshold of 0 or less stops tracking,
     * which drops every buffer.
     */
    private void applyConfig(int sceneType, Bundle extra) {
        bufferSize = MemConfig.getInstance().getPrefInt(
                CONFIG_KEY_DALVIK_PROCESS_BUFFER_SIZE, bufferSize);
        long lowInterval = MemConfig.getInstance().getPrefLong(
                CONFIG_KEY_DALVIK_LOW_USAGE_INTERVAL, DALVIK_SAMPLE_LOW_INTERVAL);
        long mediumInterval = MemConfig.getInstance().getPrefLong(
                CONFIG_KEY_DALVIK_MEDIUM_USAGE_INTERVAL, DALVIK_SAMPLE_MEDIUM_INTERVAL);
        long highInterval = MemConfig.getInstance().getPrefLong(
                CONFIG_KEY_DALVIK_HIGH_USAGE_INTERVAL, DALVIK_SAMPLE_HIGH_INTERVAL);
        int lowThreshold = MemConfig.getInstance().getPrefInt(
                CONFIG_KEY_DALVIK_LOW_USAGE_THRESHOLD, DALVIK_LOW_THRESHOLD);
        int highThreshold = MemConfig.getInstance().getPrefInt(
                CONFIG_KEY_DALVIK_HIGH_USAGE_THRESHOLD, DALVIK_HIGH_THRESHOLD);
        NativeMethodWrapper.setSystemProperty(PROP_KEY_DALVIK_LOW_USAGE_INTERVAL, String.valueOf(lowInterval));
        NativeMethodWrapper.setSystemProperty(PROP_KEY_DALVIK_MEDIUM_USAGE_INTERVAL, String.valueOf(mediumInterval));
        NativeMethodWrapper.setSystemProperty(PROP_KEY_DALVIK_HIGH_USAGE_INTERVAL, String.valueOf(highInterval));
        NativeMethodWrapper.setSystemProperty(PROP_KEY_DALVIK_LOW_USAGE_THRESHOLD, String.valueOf(lowThreshold));
        NativeMethodWrapper.setSystemProperty(PROP_KEY_DALVIK_HIGH_USAGE_THRESHOLD, String.valueOf(highThreshold));
        if (highThreshold > 0) {
            startTracking();
        } else {
            stopTracking();
        }
    }

    /**
     * Ignored while tracking is off. The pid comes from k_pid, and Bundle.getInt gives 0 when the
     * key is absent.
     */
    private void onProcessDied(int sceneType, Bundle extra) {
        if (!enabled.get()) {
            return;
        }
        int pid = extra.getInt(BUNDLE_PID);
        synchronized (lock) {
            if (dalvikBuffers != null) {
                dalvikBuffers.remove(pid);
            }
        }
    }

    /**
     * Subscribes this singleton to every key of callbacks.
     */
    public void register() {
        AppEventBus.getInstance().registerAll(this, callbacks.keySet());
    }

    /**
     * Returns early when already tracking, so repeated updates with a positive threshold keep
     * existing samples. The map is created before enabled is set, so a recorder that sees enabled
     * finds a map.
     */
    private void startTracking() {
        if (enabled.get()) {
            return;
        }
        synchronized (lock) {
            dalvikBuffers = null;
            dalvikBuffers = new SparseArray<>();
        }
        enabled.set(true);
    }

    /**
     * enabled is cleared first so new calls return early; the map is then cleared and dropped
     * under lock.
     */
    private void stopTracking() {
        if (!enabled.get()) {
            return;
        }
        enabled.set(false);
        synchronized (lock) {
            dalvikBuffers.clear();
            dalvikBuffers = null;
        }
    }

    /**
     * The caller must supply an element at nextIndex; the index is advanced past the sub command
     * before it is passed on.
     */
    public void dumpCommand(FileDescriptor fd, PrintWriter pw, String parentCmd, String[] args, int nextIndex) {
        String subCmd = args[nextIndex++];

        if ("dalvik_mem".equals(subCmd)) {
            dumpDalvikMem(fd, pw, parentCmd, args, nextIndex);
        } else if ("dalvik_config".equals(subCmd)) {
            dumpConfig(fd, pw, parentCmd, args, nextIndex);
        } else {
            pw.println("Invalid argument: " + Arrays.toString(args));
        }
    }

    /**
     * The pid argument is optional. For example, "dalvik_mem 1234" dumps one process, while no
     * argument, a non-number or a value of 0 or less dumps all of them.
     */
    private void dumpDalvikMem(FileDescriptor fd, PrintWriter pw, String parentCmd, String[] args, int nextIndex) {
        int pid = -1;
        if (nextIndex < args.length) {
            pid = CommonUtils.parseIntOrDefault(args[nextIndex], -1);
        }

        if (pid > 0) {
            List<DalvikMemInfo> list = getDalvikMemInfo(pid);
            if (CollectionUtils.isEmpty(list)) {
                pw.println("No dalvik memory record: " + pid);
            } else {
                pw.println("PID: " + pid);
                list.forEach(d -> printMemInfo(pw, d));
            }
        } else {
            Map<Integer, List<DalvikMemInfo>> map = getAllDalvikMemInfo();
            if (CollectionUtils.isMapEmpty(map)) {
                pw.println("No dalvik memory record!");
            } else {
                for (Map.Entry<Integer, List<DalvikMemInfo>> e : map.entrySet()) {
                    pid = e.getKey();
                    List<DalvikMemInfo> list = e.getValue();
                    pw.println("PID: " + pid);
                    list.forEach(d -> printMemInfoEntry(pw, d));
                }
            }
        }
    }

    /**
     * The interval and threshold lines read back the system properties rather than fields in this
     * class.
     */
    private void dumpConfig(FileDescriptor fd, PrintWriter pw, String parentCmd, String[] args, int nextIndex) {
        pw.println("####### [DALVIK MEM TRACKER CONFIG] #######");
        pw.println("    [Current Status]: " + enabled.get());
        pw.println("    [Dalvik Buffer Size]: " + bufferSize);
        pw.println("    [Dalvik Low Interval]: " + SystemProperties.get(PROP_KEY_DALVIK_LOW_USAGE_INTERVAL));
        pw.println("    [Dalvik Medium Interval]: " + SystemProperties.get(PROP_KEY_DALVIK_MEDIUM_USAGE_INTERVAL));
        pw.println("    [Dalvik High Interval]: " + SystemProperties.get(PROP_KEY_DALVIK_HIGH_USAGE_INTERVAL));
        pw.println("    [Dalvik Low Threshold]: " + SystemProperties.get(PROP_KEY_DALVIK_LOW_USAGE_THRESHOLD));
        pw.println("    [Dalvik High Threshold]: " + SystemProperties.get(PROP_KEY_DALVIK_HIGH_USAGE_THRESHOLD));
    }

    private static void printMemInfo(PrintWriter pw, DalvikMemInfo d) {
        pw.print("  ");
        pw.println(d.toString());
    }

    private static void printMemInfoEntry(PrintWriter pw, DalvikMemInfo d) {
        pw.print("  ");
        pw.println(d.toString());
    }

    /**
     * getDalvikMemInfo takes lock again inside this block, which works because Java monitors are
     * reentrant. Only pids with at least one sample are included.
     */
    public Map<Integer, List<DalvikMemInfo>> getAllDalvikMemInfo() {
        Map<Integer, List<DalvikMemInfo>> map = new ArrayMap<>();
        if (!enabled.get()) {
            return map;
        }
        synchronized (lock) {
            for (int i = 0; dalvikBuffers != null && i < dalvikBuffers.size(); ++i) {
                int pid = dalvikBuffers.keyAt(i);
                List<DalvikMemInfo> list = getDalvikMemInfo(pid);
                if (!CollectionUtils.isEmpty(list)) {
                    map.put(pid, list);
                }
            }
        }
        return map;
    }

    public List<DalvikMemInfo> getDalvikMemInfo(int pid) {
        List<DalvikMemInfo> list = new ArrayList<>();
        if (!enabled.get()) {
            return list;
        }
        synchronized (lock) {
            // dalvikBuffers may be null if tracking stopped after the enabled check, which gives
            // an empty list.
            RingBuffer<DalvikMemInfo> dalvikBuffer = dalvikBuffers == null ? null : dalvikBuffers.get(pid);
            if (dalvikBuffer != null && !dalvikBuffer.isEmpty()) {
                list.addAll(Arrays.asList(dalvikBuffer.toArray()));
            }
        }
        return list;
    }

    /**
     * Returns nothing when tracking is off. It also returns if the map has been dropped before the
     * lock is taken. The sample is built outside lock.
     */
    public void recordDalvikMem(String pkg, int uid, String proc,
                                int pid, long dalvikMax, long dalvikUsed, long now) {
        if (!enabled.get()) {
            return;
        }
        DalvikMemInfo info = new DalvikMemInfo();
        info.setRecordTime(now);
        info.setPkgName(pkg);
        info.setProcName(proc);
        info.setUid(uid);
        info.setPid(pid);
        info.setDalvikMax(dalvikMax);
        info.setDalvikUsed(dalvikUsed);
        synchronized (lock) {
            if (dalvikBuffers == null) {
                return;
            }
            RingBuffer<DalvikMemInfo> dalvikBuffer = dalvikBuffers.get(pid);
            if (dalvikBuffer == null) {
                // A new buffer takes the current bufferSize. Existing buffers pick up a changed
                // size on their next sample, so a change from 3 to 5 affects a pid only when it
                // next records.
                dalvikBuffer = new RingBuffer<>(DalvikMemInfo.class, bufferSize);
                dalvikBuffers.put(pid, dalvikBuffer);
            } else {
                if (dalvikBuffer.getCapacity() != bufferSize) {
                    dalvikBuffer.resize(bufferSize);
                }
            }
            dalvikBuffer.add(info);
        }
    }

    private static class DalvikTrackerHolder {
        private final static DalvikMemTracker instance = new DalvikMemTracker();
    }
}
