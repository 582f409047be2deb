/*
 * Keeps a bounded history of application exits and pushes snapshots of it to observers that
 * register over binder. reportAppExit posts each ApplicationExitInfo to ExitHandler on the shared
 * background looper. There recordExit turns it into a compact ExitInfoRecord and appends it to a
 * ring buffer under lock. Each time the buffer's write count reaches a multiple of its capacity,
 * the array from toArray is posted back to the same handler. notifyObservers then rebuilds
 * ApplicationExitInfo objects and calls each observer's onAppExitListFull. Observers are keyed by
 * pid, and a death link removes one when its process dies; updateTrackerParams clears or resizes
 * the buffer, and dump prints records, config or observer pids.
 */
package app.exit;

import android.app.ApplicationExitInfo;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.app.IAthenaExitInfoCallback;

import containers.RingBuffer;
import app.dcs.SpecialClearStatistics;
import com.android.internal.os.BackgroundThread;
import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppExitTracker {

    private static final String TAG = "AthenaAppExitTracker";

    /**
     * Starting capacity of the record buffer, and the fallback when a params bundle lacks
     * buffer_length.
     */
    private static final int RECORD_BUFF_NUM = 200;

    /**
     * Message codes for ExitHandler: 10 carries one ApplicationExitInfo to record, and 11 carries
     * an ExitInfoRecord array to hand to observers.
     */
    private static final int REPORT_NEW_EXIT_INFO = 10;
    private static final int QUERY_ALL_EXIT_INFO = 11;

    private static final String CMD_DUMP_EXIT_INFO = "exit_info";
    private static final String CMD_DUMP_TRACKER_CONFIG = "config";
    private static final String CMD_DUMP_TRACKER_OBSERVERS = "observer_list";

    private static final String BUNDLE_KEY_ENABLE_STATUS = "tracker_on";
    private static final String BUNDLE_KEY_RECORD_BUFF_LENGTH = "buffer_length";

    private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm::ss";

    /**
     * Guards exitInfoBuffer only; observers and deathRecipients are synchronized on the maps
     * themselves.
     */
    private final Object lock = new Object();

    /**
     * Keyed by the registering pid, so a second registration from the same pid replaces the
     * earlier callback.
     */
    private final SparseArray<IAthenaExitInfoCallback> observers = new SparseArray<>();
    private final SparseArray<ObserverDeathRecipient> deathRecipients = new SparseArray<>();

    private ExitHandler handler = null;

    private RingBuffer<ExitInfoRecord> exitInfoBuffer = null;

    /**
     * Both are set by updateTrackerParams; reportAppExit reads enabled on the caller's thread
     * before posting anything.
     */
    private boolean enabled = true;
    private int bufferLength = RECORD_BUFF_NUM;

    /**
     * The holder idiom creates the single instance on first call, and JVM class initialization
     * makes that creation happen once.
     */
    public static AppExitTracker getInstance() {
        return ExitTrackerHolder.instance;
    }

    private AppExitTracker() {
        // Capacity starts at RECORD_BUFF_NUM (200). Because the handler runs on the shared
        // background looper, recording and observer notification run one after another on that
        // thread.
        this.exitInfoBuffer = new RingBuffer<>(ExitInfoRecord.class, bufferLength);
        this.handler = new ExitHandler(BackgroundThread.get().getLooper());
    }

    /**
     * args[subIdx] selects the view. For example, args {"exit_tracker", "config"} with subIdx 1
     * prints the config, and a missing sub argument prints an error.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String parentCmd, String[] args, int subIdx) {
        if (args.length <= subIdx) {
            pw.println("Error, sub arguments not found  for " + parentCmd);
            pw.println();
            return;
        }
        String subCmd = args[subIdx];

        if(CMD_DUMP_EXIT_INFO.equals(subCmd)) {
            dumpExitInfo(pw);
        } else if(CMD_DUMP_TRACKER_CONFIG.equals(subCmd)) {
            dumpConfig(pw);
        } else if(CMD_DUMP_TRACKER_OBSERVERS.equals(subCmd)) {
            dumpObservers(pw);
        } else {
            pw.println("Unknown sub cmd: " + subCmd);
        }
    }

    private void dumpExitInfo(PrintWriter pw) {
        pw.println("### Dump Athena AppExitInfo ###");
        // Built through getExitInfoList, so an internal failure prints TOTAL 0 rather than
        // throwing.
        List<ApplicationExitInfo> list = getExitInfoList();
        pw.println("TOTAL " + list.size());
        if(list.isEmpty()) {
            pw.println("None Records ~");
        } else {
            pw.println("DETAIL:");
            for(int i = 0; i < list.size(); i++) {
                ApplicationExitInfo info = list.get(i);
                // The index is printed from 1.
                pw.println("  [" + (i + 1) + "]  pkg=" + info.getPackageName()
                        + ", sub_reason=" + info.getSubReason()
                        + ", exit_info=" + info);
            }
        }
        pw.println("### Dump Athena AppExitInfo ###\n");
    }

    private void dumpConfig(PrintWriter pw) {
        pw.println("### Dump Athena AppExitTracker Config ###");
        pw.println("feature enable: " + this.enabled);
        pw.println("buffer length : " + this.bufferLength);
        pw.println("### Dump Athena AppExitTracker Config ###\n");
    }

    private void dumpObservers(PrintWriter pw) {
        pw.println("### Dump Athena AppExitTracker Observer List ###");
        if(observers.size() == 0) {
            pw.println(" Empty Observer ~");
        } else {
            for(int i = 0; i < observers.size(); i++) {
                // Only the pid keys are printed, not the callbacks.
                pw.println(" -> " + observers.keyAt(i));
            }
        }
        pw.println("### Dump Athena AppExitTracker Observer List ###");
    }

    /**
     * Only the toArray call runs under lock; turning records into ApplicationExitInfo objects
     * happens outside it. Any exception is logged and an empty list is returned.
     */
    public List<ApplicationExitInfo> getExitInfoList() {
        ExitInfoRecord[] records = new ExitInfoRecord[]{};
        try {
            synchronized (lock) {
               records = exitInfoBuffer.toArray();
            }
            return toExitInfoList(records);
        } catch (Exception e) {
            Logger.error(TAG, "update collect app exit proc list error:" + e);
        }
        return new ArrayList<>();
    }

    /**
     * Returns at once, and recording happens later on the handler thread. A null info, or a
     * disabled tracker, drops the report. The extra bundle travels as message data, but recordExit
     * never reads it.
     */
    public void reportAppExit(ApplicationExitInfo info, Bundle extra) {
        if(info != null && enabled) {
            Message msg = new Message();
            msg.what = REPORT_NEW_EXIT_INFO;
            msg.obj = info;
            if(extra != null) {
                msg.setData(extra);
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Always returns true. A null callback is still stored, but a death link is made only for a
     * non-null callback and only once per pid.
     */
    public boolean registerObserver(int pid, IAthenaExitInfoCallback cb) {
        putObserver(pid, cb);
        maybeAddDeathRecipient(pid, cb);
        return true;
    }

    private void maybeAddDeathRecipient(int pid, IAthenaExitInfoCallback cb) {
        if(cb != null && !hasDeathRecipient(pid)) {
            addDeathRecipient(pid, cb);
        }
    }

    private boolean hasDeathRecipient(int pid) {
        boolean has = false;
        synchronized (deathRecipients) {
            ObserverDeathRecipient dr = deathRecipients.get(pid);
            if(dr != null) {
                has = true;
            }
        }
        return has;
    }

    /**
     * Checks again under the deathRecipients monitor so concurrent registrations for one pid link
     * only once. If linkToDeath throws RemoteException, nothing is stored, so a later registration
     * for that pid tries again.
     */
    private void addDeathRecipient(int pid, IAthenaExitInfoCallback cb) {
        synchronized (deathRecipients) {
            ObserverDeathRecipient dr = deathRecipients.get(pid);
            if(dr == null) {
                dr = new ObserverDeathRecipient(pid);
                try {
                    cb.asBinder().linkToDeath(dr, 0);
                    deathRecipients.put(pid, dr);
                    Logger.debugAssert(TAG, "add death recipient for " + pid + ", cb=" + cb + ", dr=" + dr);
                } catch (RemoteException e) {
                    Logger.warn(TAG, "add death recipient get error: " + e);
                }
            }
        }
    }

    /**
     * Remembers the pid so a binder death removes the observer registered under it.
     */
    final class ObserverDeathRecipient implements IBinder.DeathRecipient {

        final int pid;

        ObserverDeathRecipient(int pid) {
            this.pid = pid;
        }

        @Override
        public void binderDied() {
            Logger.debugAssert(TAG, "Get death in " + this + " for " + pid);
            // Only the observer entry is removed. The deathRecipients entry for the pid stays, so
            // hasDeathRecipient keeps returning true for it.
            AppExitTracker.this.removeObserver(pid);
        }

    }

    /**
     * Removes the callback only; any death link for the pid stays in place.
     */
    public void unregisterObserver(int pid) {
        synchronized (observers) {
            observers.remove(pid);
        }
    }

    private void removeObserver(int pid) {
        synchronized (observers) {
            observers.remove(pid);
        }
    }

    private void putObserver(int pid, IAthenaExitInfoCallback cb) {
        synchronized (observers) {
            observers.put(pid, cb);
        }
    }

    /**
     * A missing key falls back to its default (enabled true, length 200), so a bundle holding only
     * tracker_on=true also resets the length to 200. Disabling empties the buffer. Enabling
     * resizes it, for example to 50 for buffer_length=50.
     */
    public void updateTrackerParams(Bundle params) {
        Logger.debugAssert(TAG, "updateTrackerParams bundle=" + params);
        if(params != null) {
            enabled = params.getBoolean(BUNDLE_KEY_ENABLE_STATUS, true);
            bufferLength = params.getInt(BUNDLE_KEY_RECORD_BUFF_LENGTH, RECORD_BUFF_NUM);
            synchronized (lock) {
                if (!enabled) {
                    /* Feature disabled, remove all records */
                    exitInfoBuffer.clear();
                } else {
                    /* Feature enabled, reset buffer length */
                    exitInfoBuffer.resize(bufferLength);
                }
            }
        }
    }

    /**
     * Called by ExitHandler on the background thread.
     */
    void handleExitInfo(ApplicationExitInfo info, Bundle extra) {
        recordExit(info, extra);
    }

    private void recordExit(ApplicationExitInfo info, Bundle extra) {
        // Records without a package name or a process name are dropped before statistics and
        // buffering.
        if (info == null || TextUtils.isEmpty(info.getPackageName()) || TextUtils.isEmpty(info.getProcessName())) {
            return;
        }

        ExitInfoRecord proc = new ExitInfoRecord();
        proc.uid = info.getPackageUid();
        proc.pkgName = info.getPackageName();
        proc.procName = info.getProcessName();
        // importance, reason and sub-reason are narrowed to short, so values above 32767 wrap
        // around.
        proc.pid = info.getPid();
        proc.importance = (short)info.getImportance();
        proc.timestamp = info.getTimestamp();
        proc.reason = (short)info.getReason();
        proc.subReason = (short)info.getSubReason();
        // PSS is kept in units of 1024 and truncated, so 1500 is stored as 1 and rebuilt by
        // fillExitInfo as 1024. Like the other short fields, values past 32767 wrap.
        proc.pss = (short)(info.getPss() / 1024L);
        proc.description = info.getDescription();

        // Runs for every accepted exit, before the record is buffered.
        SpecialClearStatistics.getInstance().onProcessExit(info);

        synchronized (lock) {
            exitInfoBuffer.add(proc);

            // Hand a snapshot to the observers each time the count reaches a multiple of the capacity
            if(exitInfoBuffer.getWriteCount() != 0
                    && exitInfoBuffer.getWriteCount() % exitInfoBuffer.getCapacity() == 0) {
                // Only the post happens under lock; the observer calls run later on the handler
                // thread.
                sendExitInfoMessage(exitInfoBuffer.toArray());
            }
        }
    }

    /**
     * A null or empty array posts nothing.
     */
    private void sendExitInfoMessage(ExitInfoRecord[] records) {
        if(records == null || records.length <= 0) {
            return;
        }
        Message msg = handler.obtainMessage(QUERY_ALL_EXIT_INFO);
        msg.obj = records;
        msg.sendToTarget();
    }

    /**
     * Runs on the handler thread. One list is built and the same instance goes to every observer.
     * An exception from one observer is logged and the loop moves on. The observers monitor is
     * held across the binder calls, so register and unregister wait until the loop ends.
     */
    void notifyObservers(ExitInfoRecord[] records) {
        List<ApplicationExitInfo> list = toExitInfoList(records);
        if(list.isEmpty()) {
            return;
        }

        synchronized (observers) {
            Logger.debugAssert(TAG, "notify app exit full events to " + observers.size() + " observers");
            if(observers.size() > 0) {
                for(int i = 0; i < observers.size(); i++) {
                    int pid = observers.keyAt(i);
                    IAthenaExitInfoCallback cb = observers.valueAt(i);
                    if(cb != null) {
                        try {
                            cb.onAppExitListFull(list);
                        } catch (Exception e) {
                            Logger.error(TAG, "notify " + pid + " get error: " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each record fills a fresh ApplicationExitInfo through fillExitInfo; null or empty input
     * gives an empty list.
     */
    private List toExitInfoList(ExitInfoRecord[] records) {
        List<ApplicationExitInfo> list = new ArrayList<>();
        if(records != null && records.length > 0) {
            for (ExitInfoRecord r : records) {
                ApplicationExitInfo info = new ApplicationExitInfo();
                r.fillExitInfo(info);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Static, so it reaches the tracker through getInstance rather than an outer reference.
     */
    public static class ExitHandler extends Handler {

        ExitHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REPORT_NEW_EXIT_INFO:
                    if(msg.obj != null) {
                        AppExitTracker.getInstance().handleExitInfo((ApplicationExitInfo)msg.obj, msg.getData());
                    }
                    break;
                case QUERY_ALL_EXIT_INFO:
                    // The array built in recordExit; notifyObservers handles null or empty through
                    // toExitInfoList.
                    ExitInfoRecord[] records = (ExitInfoRecord[])msg.obj;
                    AppExitTracker.getInstance().notifyObservers(records);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Compact form of one exit. Reason, sub-reason, importance and PSS are narrowed to short to
     * keep up to 200 entries small.
     */
    public static class ExitInfoRecord {
        long timestamp = 0L;
        int uid;

        int pid = 0;
        short reason = -1;
        short subReason = -1;
        short importance = -1;
        short pss = 0;

        String procName;
        String pkgName;

        String description = null;

        /**
         * Reverses recordExit. PSS is multiplied back by 1024, so anything below 1024 is lost, and
         * the narrowed shorts come back as their wrapped values.
         */
        void fillExitInfo(ApplicationExitInfo info) {
            info.setTimestamp(timestamp);
            info.setPid(pid);
            info.setPackageUid(uid);
            info.setPackageName(pkgName);
            info.setProcessName(procName);
            info.setReason(reason);
            info.setSubReason(subReason);
            info.setImportance(importance);
            info.setPss(pss * 1024L);
            info.setDescription(description);
        }

        @Override
        public String toString() {
            // A new formatter is built on each call. PSS is printed with an MB suffix, matching
            // the division by 1024.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
            return "AppExitInfo(timestamp=" + sdf.format(calendar.getTime())
                    + " pid=" + pid
                    + " uid=" + uid
                    + " pkgName=" + pkgName
                    + " procName=" + procName
                    + " reason=" + reason
                    + " subReason=" + subReason
                    + " importance=" + importance
                    + " pss=" + pss
                    + "MB"
                    + " description=" + description
            ;
        }
    }


    private static class ExitTrackerHolder {
        private final static AppExitTracker instance = new AppExitTracker();
    }
}
