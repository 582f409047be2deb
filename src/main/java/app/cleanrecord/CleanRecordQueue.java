/*
 * Turns one clean pass's ClearRecord and KeepRecord into per-process kill and keep entries, stores
 * them together as a ClearResultInfo in a ring buffer, and hands buffered results to registered
 * listeners. pushRecords converts and buffers through addRecord, then notifyListeners takes and
 * clears the whole buffer and calls each listener. drainRecords is the pull path: it copies either
 * all records or only the newest, then clears the buffer. recordLock guards the buffer and
 * listenerLock guards the listener list, and neither lock is held while listeners run.
 */
package app.cleanrecord;

import android.util.Pair;
import android.util.SparseArray;

import com.android.internal.annotations.GuardedBy;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.notify.info.clean.AthenaProcKeepInfo;
import com.oplus.athena.systemservice.notify.info.clean.AthenaProcKillInfo;

import app.athena.notify.ClearResultListener;
import containers.RingBuffer;
import app.cleanresult.ClearResultInfo;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CleanRecordQueue {
    private final Object recordLock = new Object();
    private final Object listenerLock = new Object();

    @GuardedBy("mBufferLock")
    private final RingBuffer<ClearResultInfo> recordBuffer =
            new RingBuffer<>(ClearResultInfo.class, 1);

    @GuardedBy("mListenerLock")
    private final List<ClearResultListener> listeners = new ArrayList<>();

    /**
     * Every delivery uses the fixed tag "athena_clean" and passes the whole batch that one
     * notifyListeners call drained.
     */
    private static void notifyListener(List list, ClearResultListener listener) {
        listener.onClearResult("athena_clean", list);
    }

    private static AthenaProcKeepInfo createKeepInfo(long time, int reason, Pair pair,
                                                     ProcDetailInfo procDetailInfo) {
        return AthenaProcKeepInfo.create(procDetailInfo, time, reason, pair);
    }

    private static AthenaProcKillInfo createKillInfo(long time, int reason, Pair pair,
                                                     ProcDetailInfo procDetailInfo) {
        return AthenaProcKillInfo.create(procDetailInfo, time, reason, pair);
    }

    /**
     * Flattens a KeepRecord into a list. For every package, each AppKeepInfo adds one
     * AthenaProcKeepInfo per ProcDetailInfo, and all of them share that AppKeepInfo's time, mType
     * reason and care pair. A null record gives an empty list. Example: a package with two
     * AppKeepInfo entries holding 3 and 1 process details yields 4 entries.
     */
    private List<AthenaProcKeepInfo> toKeepInfos(KeepRecord keepRecord) {
        List<AthenaProcKeepInfo> keepInfoList = new ArrayList();
        if (keepRecord == null) {
            return keepInfoList;
        }
        for (Map.Entry<String, SparseArray<KeepRecord.AppKeepInfo>> entry :
                keepRecord.getKeepRecordMap().entrySet()) {
            String packageName = entry.getKey();
            SparseArray<KeepRecord.AppKeepInfo> infos = entry.getValue();
            List<AthenaProcKeepInfo> appKeepInfoList = new ArrayList<>();
            int count = infos.size();
            for (int i = 0; i < count; i++) {
                KeepRecord.AppKeepInfo appKeepInfo = infos.valueAt(i);
                long time = appKeepInfo.mAppKeepTime;
                Pair longLongPair = appKeepInfo.mAppCareRecord;
                int keepReason = appKeepInfo.mType;
                appKeepInfoList.addAll(appKeepInfo.mProcDetailInfoRecord.stream()
                        .map(procDetailInfo ->
                                createKeepInfo(time, keepReason, longLongPair, procDetailInfo))
                        .collect(Collectors.toList()));
            }
            keepInfoList.addAll(appKeepInfoList);
        }
        return keepInfoList;
    }

    /**
     * Works like toKeepInfos but for a ClearRecord, and a null record gives an empty list. Entries
     * follow the map's iteration order, and within a package they follow SparseArray valueAt
     * order, which is ascending key order. Example: an AppClearInfo with mIsForceStop true and two
     * process details yields two kill infos with reason 2.
     */
    private List<AthenaProcKillInfo> toKillInfos(ClearRecord clearRecord) {
        List<AthenaProcKillInfo> killInfoList = new ArrayList();
        if (clearRecord == null) {
            return killInfoList;
        }
        for (Map.Entry<String, SparseArray<ClearRecord.AppClearInfo>> entry :
                clearRecord.getClearRecordMap().entrySet()) {
            String packageName = entry.getKey();
            SparseArray<ClearRecord.AppClearInfo> infos = entry.getValue();
            List<AthenaProcKillInfo> appKillInfoList = new ArrayList<>();
            int count = infos.size();
            for (int i = 0; i < count; i++) {
                ClearRecord.AppClearInfo appClearedInfo = infos.valueAt(i);
                long time = appClearedInfo.mAppClearedTime;
                // 2 when the app was force-stopped, 1 when it was killed
                int clearReason = appClearedInfo.mIsForceStop ? 2 : 1;
                Pair longLongPair = appClearedInfo.mAppCareRecord;
                appKillInfoList.addAll(appClearedInfo.mProcDetailInfoRecord.stream()
                        .map(procDetailInfo ->
                                createKillInfo(time, clearReason, longLongPair, procDetailInfo))
                        .collect(Collectors.toList()));
            }
            killInfoList.addAll(appKillInfoList);
        }
        return killInfoList;
    }

    /**
     * Both conversions run before recordLock is taken, so the lock covers only building the result
     * and adding it. The ClearRecord itself is stored in the result next to the converted lists.
     */
    private void addRecord(ClearRecord clearRecord, KeepRecord keepRecord) {
        List<AthenaProcKillInfo> killInfoList = toKillInfos(clearRecord);
        List<AthenaProcKeepInfo> keepInfoList = toKeepInfos(keepRecord);
        synchronized (recordLock) {
            ClearResultInfo resultInfo =
                    new ClearResultInfo(clearRecord, killInfoList, keepInfoList);
            recordBuffer.add(resultInfo);
        }
    }

    /**
     * The buffer is drained under recordLock and the listeners are called after the lock is
     * released. This way, slow listeners do not hold up addRecord or drainRecords on other
     * threads.
     */
    private void notifyListeners() {
        List<ClearResultInfo> resultInfos = new ArrayList<>();
        synchronized (recordLock) {
            if (recordBuffer.isEmpty()) {
                return;
            }
            // toArray is followed by clear so the same records are not delivered twice.
            ClearResultInfo[] records = recordBuffer.toArray();
            recordBuffer.clear();
            if (CollectionUtils.isEmptyArray(records)) {
                return;
            }
            Collections.addAll(resultInfos, records);
        }
        if (!CollectionUtils.isEmpty(resultInfos)) {
            List<ClearResultListener> snapshot;
            synchronized (listenerLock) {
                // The list is copied under listenerLock so that addListener can run at the same
                // time without disturbing the iteration below, and so that listener callbacks run
                // outside that lock.
                snapshot = new ArrayList<>(listeners);
            }
            snapshot.forEach(listener -> notifyListener(resultInfos, listener));
        }
    }

    private void clearBuffer() {
        synchronized (recordLock) {
            recordBuffer.clear();
        }
    }

    /**
     * With all set, every buffered record is taken; otherwise only the newest record (peek). An
     * empty buffer gives an empty list.
     */
    private List<ClearResultInfo> collectRecords(boolean all) {
        List<ClearResultInfo> records = new ArrayList<>();
        if (all) {
            synchronized (recordLock) {
                ClearResultInfo[] infos = recordBuffer.toArray();
                if (!CollectionUtils.isEmptyArray(infos)) {
                    Collections.addAll(records, infos);
                } else {
                    return records;
                }
            }
        } else {
            synchronized (recordLock) {
                ClearResultInfo top = recordBuffer.peek();
                if (top != null) {
                    records.add(top);
                } else {
                    return records;
                }
            }
        }
        return records;
    }

    /**
     * A null listener is ignored. The list keeps duplicates, so a listener added twice is called
     * twice per delivery.
     */
    public void addListener(ClearResultListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listenerLock) {
            listeners.add(listener);
        }
    }

    /**
     * notifyListeners clears the buffer right after the add. A record pushed here is therefore
     * normally gone from the buffer when this returns, and drainRecords sees it only if it runs in
     * between.
     */
    public void pushRecords(ClearRecord clearRecord, KeepRecord keepRecord) {
        addRecord(clearRecord, keepRecord);
        notifyListeners();
    }

    /**
     * With poll true, every buffered record is returned; with false, only the newest. In both
     * cases the whole buffer is cleared afterwards, so with false any older records are dropped
     * without being returned.
     */
    public List<ClearResultInfo> drainRecords(boolean poll) {
        List<ClearResultInfo> records = collectRecords(poll);
        clearBuffer();
        return records;
    }
}
