/*
 * Collects app exit records from the Athena service into a local database in two ways: the service
 * pushes a full exit list through a binder callback, and a repeating poll pulls the service's
 * history. Both paths are posted to one low-priority handler thread. There buildRecord skips
 * entries up to the timestamp saved in shared preferences and merges repeats, and saveRecords
 * stores the new resume timestamp and inserts the batch. updateConfig reads the poll period,
 * collection filter and feature switches, then starts or stops the thread, handler and callback
 * together, and StatusTracker records which state is current. The public dump, force and query
 * methods run on the caller's thread and combine database rows with service entries that have not
 * been saved yet.
 */
package com.oplus.athena.client.action.em.monitor;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;
import android.util.SparseArray;

import com.oplus.app.IAthenaExitInfoCallback;

import app.clear.ConfigParserRegistry;

import app.athena.db.ExitInfoRecord;
import app.athena.db.ExitRecordDb;
import app.athena.db.ExitRecordItem;

import app.helper.SharedPrefsHelper;

import app.athena.AthenaServiceProxy;

import app.util.CollectionUtils;

import athena.core.AthenaContext;

import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppExitMonitor {
    /**
     * Reflects whether startMonitor or stopMonitor ran last; updateConfig checks it so a config
     * reload does not start a running monitor again or stop a stopped one.
     */
    private final StatusTracker statusTracker = new StatusTracker("App-Exit Monitor");
    private HandlerThread handlerThread = null;
    private MonitorHandler handler = null;
    /**
     * Process names accepted when bit 2 of collectProcessType is set; updateConfig replaces the
     * whole set, and isCollectable and getCollectProcessList read it under its own lock.
     */
    private final Set<String> collectProcesses = new ArraySet<>();

    /**
     * Delay between polls in milliseconds: 30 * 60 * 1000 = 1,800,000. When updateConfig changes
     * it, a pending poll is rescheduled with the new delay.
     */
    private long pollPeriod = 30L * 60L * 1000L; // default 30 mins

    private boolean clientFeatureOn = true;
    /**
     * Bit mask read by isCollectable; the default 3 sets bits 1 and 2, so both main app processes
     * and configured processes are collected.
     */
    private int collectProcessType = 3;
    /**
     * Retention window in hours passed to the database history check; 24 * 5 = 120 hours.
     */
    private int saveMaxHours = 24*5;
    /**
     * Uptime in milliseconds of the last accepted checkExitDb call, used to allow at most one
     * check per hour.
     */
    private long lastCheckTime = 0L;

    /**
     * Binder callback the service calls when its exit list is full; it only hands the list to the
     * handler thread, so parsing and database writes run on the monitor thread, not the binder
     * thread. If the handler is null because monitoring stopped, the list is dropped.
     */
    private IAthenaExitInfoCallback exitInfoCallback = new IAthenaExitInfoCallback.Stub() {
        @Override
        public void onAppExitListFull(List<ApplicationExitInfo> infos) {
            if (!CollectionUtils.isEmpty(infos)) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = MSG_PROC_EXIT_INFO_LIST;
                    msg.obj = infos;
                    handler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Once registration reports success the field is cleared, so later startMonitor calls skip
     * registration; an exception is printed and the field is kept, so the next start tries again.
     */
    private void registerCallback() {
        try {
            if (exitInfoCallback != null
                    && AthenaServiceProxy.registerAthenaExitInfoCallback(exitInfoCallback)) {
                exitInfoCallback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeHandlerMessages() {
        if (handler != null) {
            handler.removeMessages(MSG_PROC_EXIT_INFO_LIST);
            handler.removeMessages(MSG_POLL_PROC_EXIT_INFO);
        }
    }

    /**
     * Creates the thread and handler on first use. On a later start it reuses them and drops
     * pending list and poll messages so only one poll chain exists, then schedules the first poll
     * one full pollPeriod later.
     */
    private void startMonitor(String reason) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("athena_ae_mt");
            handlerThread.setPriority(Thread.MIN_PRIORITY);
            handlerThread.start();
        }
        if (handler == null) {
            handler = new MonitorHandler(handlerThread.getLooper());
        } else {
            removeHandlerMessages();
        }
        handler.sendEmptyMessageDelayed(MSG_POLL_PROC_EXIT_INFO, pollPeriod);
        registerCallback();
        statusTracker.start(reason);
    }

    /**
     * Unregisters the service callback, drops pending messages and quits the looper; nulling both
     * references makes the next startMonitor build a fresh thread and handler.
     */
    private void stopMonitor(String reason) {
        stopTracker();
        if (handler != null) {
            removeHandlerMessages();
            handler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        statusTracker.stop(reason);
    }

    private static final int MSG_PROC_EXIT_INFO_LIST = 0x01;
    private static final int MSG_POLL_PROC_EXIT_INFO = 0x02;
    private static final int MSG_CHECK_EXIT_DB = 0x03;

    /**
     * Handles pushed lists, polls and database check requests one at a time on the monitor thread.
     */
    private class MonitorHandler extends Handler {
        MonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PROC_EXIT_INFO_LIST: {
                    if (msg.obj != null) {
                        List<ApplicationExitInfo> list = (List<ApplicationExitInfo>) msg.obj;
                        processExitInfos(list);
                    }
                } break;
                case MSG_POLL_PROC_EXIT_INFO: {
                    // Clearing pending polls before rescheduling keeps a single repeating poll,
                    // even if startMonitor or updateConfig also queued one.
                    removeMessages(MSG_POLL_PROC_EXIT_INFO);
                    // A null or empty list makes buildRecord return null, so nothing is saved for
                    // that poll.
                    List<ApplicationExitInfo> list = AthenaServiceProxy.getHistoryAppExitInfoList();
                    processExitInfos(list);
                    sendEmptyMessageDelayed(MSG_POLL_PROC_EXIT_INFO, pollPeriod);
                } break;

                case MSG_CHECK_EXIT_DB: {
                    // The check itself runs on a separate thread, so a slow database pass does not
                    // hold up exit list handling.
                    removeMessages(MSG_CHECK_EXIT_DB);
                    checkHistoryAsync();
                } break;
                default:
                    break;
            }
        }
    }

    /**
     * Result of buildRecord: the records to insert and the timestamp of the last non-null entry
     * scanned, which becomes the next resume point.
     */
    private static class RecordBatch {
        long lastTimestamp = 0L;
        Set<ExitInfoRecord> records = new ArraySet<>();

        boolean hasRecords() {
            // A zero timestamp means no non-null entry was scanned, and an empty set means every
            // entry was filtered out; either way nothing is saved and the stored resume point
            // stays as it was.
            return lastTimestamp != 0L && !records.isEmpty();
        }
    }

    /**
     * Writes the resume timestamp before inserting and returns the database's insert count, or 0
     * when the timestamp is not positive or the set is empty.
     */
    private int saveRecords(RecordBatch batch) {
        Logger.debugAssert("EmAppExit", "get merged record count=" + batch.records.size());
        if (batch.lastTimestamp > 0L) {
            Context context = AthenaContext.peekInstance().getContext();

            SharedPrefsHelper.setSpLong(context, "app_exit_last_record_time", batch.lastTimestamp);

            if (!batch.records.isEmpty()) {
                ExitRecordDb exitRecordDb = ExitRecordDb.getInstance();
                return exitRecordDb.insertRecords(batch.records);
            }
        }
        return 0;
    }

    private void stopTracker() {
        AthenaServiceProxy.unregisterAthenaExitInfoCallback();
    }

    /**
     * Runs the retention check with the current saveMaxHours on a new thread named check_his_rec.
     */
    private void checkHistoryAsync() {
        new Thread(() -> checkHistory(), "check_his_rec").start();
    }

    // type bits: 4 = every process, 1 = main app process, 2 = configured process list
    private boolean isCollectable(ExitInfoRecord record) {
        // Bit 4 accepts even records without package or process names; the other bits need both.
        // Example with type 3: package a.b with process a.b passes through bit 1, while process
        // a.b:remote passes only if it is in collectProcesses.
        if (collectProcessType == 0) {
            return false;
        }
        if ((collectProcessType & 4) > 0) {
            return true;
        }
        if (record.packageName == null || record.processName == null) {
            return false;
        }
        if ((collectProcessType & 1) > 0) {
            if (record.packageName.equals(record.processName)) {
                return true;
            }
        }
        if ((collectProcessType & 2) > 0) {
            synchronized (collectProcesses) {
                return collectProcesses.contains(record.processName);
            }
        }
        return false;
    }

    /**
     * Turns service exit entries into a batch, skipping everything up to and including the entry
     * whose timestamp equals the saved resume point. With stored time T and entry timestamps [T0,
     * T, T2], the scan stops at index 1 and building starts at index 2; if T is the final entry,
     * null is returned, and if T is absent, building starts at index 0. With needMerge, repeats
     * collapse into one record; without it, every kept record is added.
     */
    private RecordBatch buildRecord(List<ApplicationExitInfo> infos, boolean needMerge) {
        if (infos == null || infos.isEmpty()) {
            return null;
        }

        ExitInfoRecord record;
        ApplicationExitInfo info;
        long timeStamp = 0L;
        long startTime = 0L;
        boolean found = false;

        Context context = AthenaContext.peekInstance().getContext();
        startTime = SharedPrefsHelper.getSpLong(context, "app_exit_last_record_time", 0L);

        int i = 0;
        for (; i < infos.size(); i++) {
            info = infos.get(i);
            if (info != null) {
                timeStamp = info.getTimestamp();
                // find last time
                if (info.getTimestamp() == startTime) {
                    // Step past the matched entry, since it belonged to an earlier saved batch.
                    i++;
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            if (i >= infos.size()) {
                Logger.debugAssert("EmAppExit",
                        "no new record, last time: " + startTime + ", new begin time: " + timeStamp);
                return null;
            }
        } else {
            // The resume point is not in the list, so every entry is treated as new.
            i = 0;
        }

        Logger.debugAssert("EmAppExit", "found startIndex [" + i + "] "  + infos.get(i));

        RecordBatch batch = new RecordBatch();

        SparseArray<ExitInfoRecord> tmpMap = new SparseArray<>();

        for (; i < infos.size(); i++) {
            info = infos.get(i);
            if (info == null) {
                continue;
            }
            // Set before the filters below, so skipped entries still advance the resume point when
            // the batch is saved.
            batch.lastTimestamp = info.getTimestamp();

            if (info.getPackageName() == null || info.getProcessName() == null) {
                continue;
            }
            if ("isolated not needed".equals(info.getDescription())) {
                continue;
            }

            record = ExitInfoRecord.fromExitInfo(info);
            // Entries that share a record hash collapse into a single record. That record takes
            // the latest timestamp, pid and pss, keeps the highest importance, and logs each
            // repeat as an item.
            if (needMerge) {
                // The SparseArray is keyed by hashCode, so only entries with an equal hashCode
                // share a slot.
                int code = record.hashCode();
                ExitInfoRecord tmpRecord = tmpMap.get(code);
                if (tmpRecord == null) {
                    tmpMap.put(code, record);
                } else {
                    // merge records
                    ExitRecordItem item = new ExitRecordItem(record);

                    tmpRecord.timestamp = record.timestamp;
                    tmpRecord.pid = record.pid;
                    tmpRecord.pss = record.pss;
                    if (tmpRecord.importance < record.importance) {
                        tmpRecord.importance = record.importance;
                    }
                    tmpRecord.repeatSet.add(item);
                }
            } else {
                batch.records.add(record); // add all records
            }
        }

        if (needMerge) {
            // Each group contributes one record, which carries its repeats in repeatSet.
            for (i = 0; i < tmpMap.size(); i++) {
                record = tmpMap.valueAt(i);
                batch.records.add(record);
            }
        }

        return batch;
    }

    /**
     * Returns how many records the database inserted, or 0 when nothing new was found.
     */
    private int processExitInfos(List<ApplicationExitInfo> infos) {
        RecordBatch batch = buildRecord(infos, true);

        if (batch == null || !batch.hasRecords()) {
            return 0;
        }

        return saveRecords(batch);
    }


    /**
     * When the client switch is on, updateConfig may already have started the monitor; the second
     * startMonitor then reuses the thread and handler and only reschedules the poll.
     */
    private void initMonitor() {
        updateConfig();
        Logger.info("EmAppExit", "init monitor on=" + clientFeatureOn);
        if (clientFeatureOn) {
            startMonitor("request start");
        }
    }

    /**
     * Called from the check_his_rec thread started by checkHistoryAsync, not from the handler
     * thread.
     */
    private void checkHistory() {
        ExitRecordDb exitRecordDb = ExitRecordDb.getInstance();
        exitRecordDb.checkHistoryRecords(saveMaxHours);
    }

    /**
     * Static variant used by forceCheckHistory, so an hour count given on the command line
     * replaces saveMaxHours.
     */
    private static void checkHistoryWithHours(int hours) {
        ExitRecordDb exitRecordDb = ExitRecordDb.getInstance();
        exitRecordDb.checkHistoryRecords(hours);
    }
    private void storeRecord(RecordBatch batch) {
        saveRecords(batch);
    }

    /**
     * Feeds each stored record into mergeRecord; a null map or an empty list leaves the map
     * unchanged. mergeSet does the same for the service batch.
     */
    private void mergeList(SparseArray<ExitInfoRecord> tmpList,
                           List<ExitInfoRecord> newList, List<String> filterPkgList,
                           boolean needSummary) {
        if (CollectionUtils.isEmpty(newList) || tmpList == null) {
            return;
        }
        for (ExitInfoRecord record : newList) {
            mergeRecord(tmpList, record, filterPkgList, needSummary);
        }
    }

    private void mergeSet(SparseArray<ExitInfoRecord> tmpList,
                          Set<ExitInfoRecord> newSet, List<String> filterPkgList,
                          boolean needSummary) {
        if (CollectionUtils.isEmpty(newSet) || tmpList == null) {
            return;
        }
        for (ExitInfoRecord record : newSet) {
            mergeRecord(tmpList, record, filterPkgList, needSummary);
        }
    }

    /**
     * Records without a package, or whose package is missing from a non-empty filter, are skipped.
     * On a key match, the existing record takes the newer timestamp and pss, keeps the higher
     * importance and absorbs the incoming repeat items; its pid is left unchanged.
     */
    private void mergeRecord(SparseArray<ExitInfoRecord> tmpList, ExitInfoRecord record,
                             List<String> filterPkgList, boolean needSummary) {
        if (record.packageName == null) {
            return;
        }
        if (!CollectionUtils.isEmpty(filterPkgList)
                && !filterPkgList.contains(record.packageName)) {
            return;
        }
        int code;
        if (needSummary) {
            // merge by summary
            code = record.summaryHashCode();
        } else {
            code = record.hashCode();
        }

        ExitInfoRecord tmp = tmpList.get(code);
        if (tmp == null) {
            tmpList.put(code, record);
        } else {
            tmp.timestamp = record.timestamp;
            tmp.pss = record.pss;
            if (tmp.importance < record.importance) {
                tmp.importance = record.importance;
            }
            tmp.repeatSet.addAll(record.repeatSet);
        }
    }

    /**
     * Always returns true, whether or not the loaded config left the monitor running.
     */
    public boolean start2() {
        Logger.info("EmAppExit", "start app exit info monitor");
        initMonitor();
        return true;
    }

    /**
     * Prints stored records from the last N hours, then service entries that are not yet saved.
     * Each h=N argument from index onward sets N, so the last one that parses wins; values that do
     * not parse are ignored, and an N of 0 or less becomes 24. The id counter runs on across both
     * sections.
     */
    public void dump(FileDescriptor unused, PrintWriter pw, String prefix, String[] args, int index) {
        pw.println("### " + prefix + " ###");
        try {
            long count = 0L;
            while (index < args.length) {
                String alg = args[index++];
                if (alg != null) {
                    try {
                        if (alg.startsWith("h=")) {
                            alg = alg.split("=")[1];
                            count = Integer.parseInt(alg);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            if (count <= 0) {
                count = TimeUnit.DAYS.toHours(1);
            }

            pw.println(" ->> dump " + count + " hours exit info");

            long startTime = 0L;
            if (count > 0) {
                startTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(count);
            }
            List<ExitInfoRecord> listDb = ExitRecordDb.getInstance().queryRecords(startTime, null);
            int id = 0;
            if (CollectionUtils.isEmpty(listDb)) {
                pw.println("get none exit info from database!");
            } else {
                pw.println("total exit info in database: " + listDb.size());
                List<ExitInfoRecord> finalList = new ArrayList<>();
                for (ExitInfoRecord record : listDb) {
                    if (record.repeatSet.size() <= 1) {
                        finalList.add(record);
                    } else {
                        for (ExitRecordItem item : record.repeatSet) {
                            // A stored record with several repeats is printed as one row per
                            // repeat item, each built from the record and that item.
                            ExitInfoRecord r = ExitInfoRecord.copyWithSnapshot(record, item);
                            Logger.debugAssert("EmAppExit", "finalList add TWO: " + r);
                            finalList.add(r);
                        }
                    }
                }
                Collections.sort(finalList, new ExitInfoRecord.TimestampComparator());
                for (ExitInfoRecord record : finalList) {
                    id++;
                    pw.println("[" + id + "] in_db=true " + record);
                }
            }

            List<ApplicationExitInfo> listInfo = AthenaServiceProxy.getHistoryAppExitInfoList();
            // needMerge false lists each unsaved entry separately. The batch is only printed, so
            // the resume point does not move.
            RecordBatch batch = buildRecord(listInfo, false);
            if (batch == null || !batch.hasRecords()) {
                pw.println("get none exit info from server!");
            } else {
                pw.println("total new exit info from server: " + batch.records.size());
                List<ExitInfoRecord> finalList = new ArrayList<>(batch.records);
                Collections.sort(finalList, new ExitInfoRecord.TimestampComparator());
                for (ExitInfoRecord record : finalList) {
                    id++;
                    pw.println("[" + id + "] in_db=false " + record);
                }
            }
        } catch (Exception e) {
            pw.println(prefix + " get error : " + Log.getStackTraceString(e));
        }
        pw.println("### " + prefix + " ###");
    }

    /**
     * Prints every entry of the service's history list, with no filtering and no skipping up to
     * the resume point.
     */
    public void dumpServerExitInfo(FileDescriptor unused, PrintWriter printWriter, String prefix,
                                   String[] args, int index) {
        printWriter.println("### dumpServerExitInfo ###");
        List<ApplicationExitInfo> list = AthenaServiceProxy.getHistoryAppExitInfoList();
        for (ApplicationExitInfo info : list) {
            printWriter.println(info);
        }
        printWriter.println("### dumpServerExitInfo ###");
    }

    /**
     * Parses h=N the same way dump does but defaults to 120 hours. The check runs on a new thread,
     * so the closing line can be printed before it finishes.
     */
    public void forceCheckHistory(FileDescriptor unused, PrintWriter pw, String prefix, String[] args, int index) {
        pw.println("### force check history record ###");
        int count = 24 * 5;
        while (index < args.length) {
            String alg = args[index++];
            if (alg != null) {
                try {
                    if (alg.startsWith("h=")) {
                        alg = alg.split("=")[1];
                        count = Integer.parseInt(alg);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        pw.println("max hours: " + count);
        // Copied into an effectively final local so the lambda can capture it.
        int _count = count;
        new Thread(() -> checkHistoryWithHours(_count),
                "check_his_rec").start();
        pw.println("### force check history record ###");
    }

    /**
     * Saves unsaved service entries on the calling thread, the same way a poll does, and prints
     * the insert count.
     */
    public void forceStoreExitData(FileDescriptor unused, PrintWriter pw, String prefix, String[] args, int index) {
        pw.println("### forceStoreExitDataInToDB ###");
        List<ApplicationExitInfo> list = AthenaServiceProxy.getHistoryAppExitInfoList();
        pw.println("get history size = " + (list != null ? list.size() : 0));
        pw.println("save new data size = " + processExitInfos(list));
        pw.println("### forceStoreExitDataInToDB ###");
    }

    /**
     * Combines stored records from the last lastDays days with unsaved server entries, keyed per
     * package. Several summaries for one package are joined with "&&". A lastDays of 0 or less
     * queries from time 0. The new batch is saved before it is merged, and the result waits for
     * that save.
     */
    public Map<String, StringBuilder> getProcessExitInfo(int lastDays, boolean needSummary,
                                                         List<String> filterPkgList) {
        long startTime = 0L;
        if (lastDays > 0) {
            startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(lastDays);
        }
        // key: record hash or summary hash
        SparseArray<ExitInfoRecord> tmpMap = new SparseArray<>();

        // The query already filters by package; mergeRecord filters again so the service batch
        // gets the same filter.
        List<ExitInfoRecord> list = ExitRecordDb.getInstance().queryRecords(startTime, filterPkgList);
        mergeList(tmpMap, list, filterPkgList, needSummary);

        Logger.debugAssert("EmAppExit", "get db records count: " + (list != null ? list.size() : 0));

        List<ApplicationExitInfo> listInfo = AthenaServiceProxy.getHistoryAppExitInfoList();
        RecordBatch batch = buildRecord(listInfo, true);
        if (batch != null && batch.hasRecords()) {
            Logger.debugAssert("EmAppExit", "get server records count: " + batch.records.size());
            // Saving here also advances the resume point, so the next call reads these entries
            // from the database rather than the service. The whole batch is saved; filterPkgList
            // only limits what is returned.
            storeRecord(batch);
            mergeSet(tmpMap, batch.records, filterPkgList, needSummary);
        }

        Map<String, StringBuilder> outList = new HashMap<>();
        if (tmpMap.size() > 0) {
            ExitInfoRecord record;
            for (int i = 0; i < tmpMap.size(); i++) {
                record = tmpMap.valueAt(i);
                // Only collectable records with a non-empty summary are reported. Example: package
                // p with two such records under different keys, with summaries s1 and s2, maps to
                // s1&&s2 in SparseArray key order.
                if (isCollectable(record)) {
                    String summary = record.buildSummary();
                    if (TextUtils.isEmpty(summary)) {
                        continue;
                    }
                    StringBuilder w = outList.get(record.packageName);
                    if (w != null) {
                        w.append("&&");
                        w.append(summary);
                    } else {
                        w = new StringBuilder();
                        w.append(summary);
                    }
                    outList.put(record.packageName, w);
                }
            }
        }
        return outList;
    }

    /**
     * Returns a copy made under the set's lock rather than the set itself.
     */
    public List<String> getCollectProcessList() {
        synchronized (collectProcesses) {
            return new ArrayList<>(collectProcesses);
        }
    }

    /**
     * Queues a retention check on the monitor thread at most once per hour of uptime and ignores
     * calls while monitoring is stopped. Since lastCheckTime starts at 0, a call in the first hour
     * after boot is refused too: at 40 minutes the interval is 2,400,000 ms, below 3,600,000.
     */
    public void checkExitDb() {
        if (handler == null) {
            return;
        }
        long curTime = SystemClock.uptimeMillis();
        long interval = curTime - lastCheckTime;
        if (interval < 60L * 60L * 1000L) {
            Logger.info("EmAppExit", "too short check time of exit-db, since checked "
                    + interval/1000L + "s ago");
            return;
        }
        // Recorded before sending, so a second call within the hour is refused even if the check
        // has not run yet.
        lastCheckTime = curTime;
        // check it asynchronous
        Message msg = new Message();
        msg.what = MSG_CHECK_EXIT_DB;
        handler.sendMessage(msg);
    }

    /**
     * Reloads every setting from ConfigParserRegistry and applies it: a changed poll period
     * reschedules the pending poll, and the collect list is replaced. With the server switch off
     * the monitor is stopped; with it on, the client switch starts or stops the monitor only when
     * that changes StatusTracker's state. The server switch and buffer length are sent to the
     * service on every call.
     */
    public void updateConfig() {
        long period = ConfigParserRegistry.getInstance()
                .getLong("app_exit_poll_check_period", 30L * 60L * 1000L);
        if (pollPeriod != period) {
            pollPeriod = period;
            if (handler != null) {
                handler.removeMessages(MSG_POLL_PROC_EXIT_INFO);
                handler.sendEmptyMessageDelayed(MSG_POLL_PROC_EXIT_INFO, period);
            }
        }
        collectProcessType = ConfigParserRegistry.getInstance()
                .getInt("app_exit_collect_process_type", 3);

        saveMaxHours = ConfigParserRegistry.getInstance()
                .getInt("app_exit_save_max_hours", 24*5);

        ConfigParserRegistry.getInstance()
                .getInt("app_exit_save_max_records", 10000);

        List<String> collectServiceList = ConfigParserRegistry.getInstance()
                .getStringList("app_exit_collect_process_list", new ArrayList<>());

        if (!CollectionUtils.isEmpty(collectServiceList)) {
            collectProcesses.clear();
            collectProcesses.addAll(collectServiceList);
        } else {
            collectProcesses.clear();
        }

        boolean serverFeatureOn = ConfigParserRegistry.getInstance()
                .getSwitch("app_exit_server_feature_on", true);
        clientFeatureOn = ConfigParserRegistry.getInstance()
                .getSwitch("app_exit_client_feature_on", true);

        if (serverFeatureOn) {
            if (clientFeatureOn && !statusTracker.isRunning()) {
                startMonitor("config updated start");
            } else if ((!clientFeatureOn && statusTracker.isRunning())) {
                stopMonitor("config updated stop");
            }
        } else {
            // stopMonitor checks each reference for null, so this still runs when monitoring is
            // already stopped; only the tracker reason changes.
            stopMonitor("server feature off");
        }

        int trackerBufLen = ConfigParserRegistry.getInstance()
                .getInt("app_exit_server_tracker_bufflen", 200);

        Bundle bundle = new Bundle();
        bundle.putBoolean("tracker_on", serverFeatureOn);
        bundle.putInt("buffer_length", trackerBufLen);
        AthenaServiceProxy.updateAppExitTrackerParams(bundle);
    }
}
