/*
 * Collects the statistics of one memory clear action and carries them across processes as a
 * Parcelable. Callers build it with a tag and type, mark TimingEvent timestamps as the action
 * advances, and add reclaimed page counts. Each cleared process goes into a map of AppClearInfo
 * keyed by package and user, and the eight-argument constructor also attaches a MemGuardParam.
 * recordAliveThirdPartyPackage fills the alive set that recordAppClearInfo later shrinks, so it
 * has to run first. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.oplus.app.athena;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.Logger;

import containers.Emptyable;

import app.process.ProcessInfoTracker;

public class ClearRecord implements Parcelable {

    /**
     * Close App action strategy
     */
    public static final int KILL_STRATEGY = 1;
    /**
     * Only FORCE_STOP_STRATEGY is tested: AppClearInfo treats a strategy equal to 2 as a force
     * stop and treats 1 or any other value as not a force stop.
     */
    public static final int FORCE_STOP_STRATEGY = 2;

    /**
     * clear action timing event
     */
    public enum TimingEvent {
        CLEAR_ACTION_START(0),
        EXECUTE_KILL_START(1),
        CLOSE_OUT_WORK_START(2),
        CLEAR_ACTION_COMPLETE(3);

        /**
         * Index into mTimeInfo; the values run 0 to 3 in declaration order and the array is sized
         * by values().length, so each index must stay below that length.
         */
        private int mIndex;

        TimingEvent(int index) {
            mIndex = index;
        }
    }

    /**
     * Memory guard thresholds attached to a clear; only the eight-argument ClearRecord constructor
     * creates one, so the field stays null otherwise.
     */
    public static class MemGuardParam implements Parcelable {
        public long mTriggerMemory;
        public long mPurposeMemory;
        public int mMaxReleaseCount;
        public int mAdjThreshold;
        public int mAppcareThreshold;

        public MemGuardParam(long trigger, long purpose, int maxReleaseCount, int adjThreshold, int appcareThreshold) {
            mTriggerMemory = trigger;
            mPurposeMemory = purpose;
            mMaxReleaseCount = maxReleaseCount;
            mAdjThreshold = adjThreshold;
            mAppcareThreshold = appcareThreshold;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Two longs then three ints; the Parcel constructor reads them back in this same
            // order.
            dest.writeLong(mTriggerMemory);
            dest.writeLong(mPurposeMemory);
            dest.writeInt(mMaxReleaseCount);
            dest.writeInt(mAdjThreshold);
            dest.writeInt(mAppcareThreshold);
        }

        public static final Creator<MemGuardParam> CREATOR = new Creator<MemGuardParam>() {
            @Override
            public MemGuardParam createFromParcel(Parcel in) {
                return new MemGuardParam(in);
            }

            @Override
            public MemGuardParam[] newArray(int size) {
                return new MemGuardParam[size];
            }
        };

        protected MemGuardParam(Parcel in) {
            mTriggerMemory = in.readLong();
            mPurposeMemory = in.readLong();
            mMaxReleaseCount = in.readInt();
            mAdjThreshold = in.readInt();
            mAppcareThreshold = in.readInt();
        }

        @Override
        public String toString() {
            return "triggerMem: "
                    + mTriggerMemory
                    + "\tpurposeMem: "
                    + mPurposeMemory
                    + "\tmaxReleaseCount: "
                    + mMaxReleaseCount
                    + "\tadjThreshold："
                    + mAdjThreshold
                    + "\tappcareThreshlod: "
                    + mAppcareThreshold;
        }
    }

    /**
     * Summary of one clear for a package and user: the time of the first record, the strategy, an
     * optional pair of limits and the processes cleared under that key.
     */
    public static class AppClearInfo implements Parcelable {
        public long mAppClearedTime = 0;
        public boolean mIsForceStop = false;
        public Pair<Integer, Integer> mAppCareRecord;
        public List<ProcDetailInfo> mProcDetailInfoRecord;

        public AppClearInfo(int strategy, Pair<Integer, Integer> pairLimit) {
            // Wall-clock time, unlike the uptime stamps in mTimeInfo, so the two cannot be
            // subtracted from each other.
            mAppClearedTime = System.currentTimeMillis();
            mIsForceStop = (strategy == FORCE_STOP_STRATEGY);
            mAppCareRecord = pairLimit;
            mProcDetailInfoRecord = new ArrayList<>();
        }

        public void updateProcDetailInfo(ProcDetailInfo procDetailInfo) {
            if (procDetailInfo == null) {
                return;
            }
            // Skips a process already in the list, as judged by ProcDetailInfo.equals, so
            // recording the same process twice keeps one entry.
            if (!mProcDetailInfoRecord.contains(procDetailInfo)) {
                mProcDetailInfoRecord.add(procDetailInfo);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mAppClearedTime);
            dest.writeByte((byte) (mIsForceStop ? 1 : 0));
            // A 1 or 0 marker tells the reader whether the pair follows, which lets a null pair
            // survive the round trip.
            if (mAppCareRecord != null) {
                dest.writeInt(1);
                dest.writeInt(mAppCareRecord.first);
                dest.writeInt(mAppCareRecord.second);
            } else {
                dest.writeInt(0);
            }
            dest.writeTypedList(mProcDetailInfoRecord);
        }

        public static final Creator<AppClearInfo> CREATOR = new Creator<AppClearInfo>() {
            @Override
            public AppClearInfo createFromParcel(Parcel in) {
                return new AppClearInfo(in);
            }

            @Override
            public AppClearInfo[] newArray(int size) {
                return new AppClearInfo[size];
            }
        };

        protected AppClearInfo(Parcel in) {
            mAppClearedTime = in.readLong();
            mIsForceStop = in.readByte() != 0;
            if (in.readInt() != 0) {
                mAppCareRecord = Pair.create(in.readInt(), in.readInt());
            } else {
                mAppCareRecord = null;
            }
            // Uses ProcDetailInfo.CREATOR to match writeTypedList on the write side.
            mProcDetailInfoRecord = in.createTypedArrayList(ProcDetailInfo.CREATOR);
        }
    }

    public int mClearType;
    public long mPreMemSizeMB = 0;
    public long mReclaimMemSizeMB = 0;

    // Recode memory release detail
    public long mReclaimedAnon;
    /**
     * mReclaimedAnon, mReclaimedRss and mKilledCnt are not parcelled, so they read back as 0 after
     * a round trip.
     */
    public long mReclaimedRss;

    // Record clear cnt
    public int mKilledCnt;

    // Tags
    private String mTag;

    public MemGuardParam mMemGuardParam = null;

    /**
     * Key: reclaimed page type
     * Value: accumulated number of reclaimed pages
     */
    private Map<String, Long> mMemReclaimDetail =
            new ArrayMap<String, Long>();

    /**
     * Record the ClearAction's timestamps, indexed by TimingEvent. Stage durations are obtained by subtracting
     * one timestamp from another
     */
    private long[] mTimeInfo;

    /**
     * Record process info
     */
    private Emptyable<AppClearInfo> mClearRecordMap =
            new Emptyable<>();

    /**
     * Record the number of third-party alive key processes
     */
    public int mMaxAliveNum;
    /**
     * mMaxAliveNum counts the distinct prioritized package and user pairs seen alive. mMinAliveNum
     * starts equal to it and drops by one the first time each of those pairs is cleared.
     */
    public int mMinAliveNum;

    /**
     * Set of prioritized package and user pairs still counted as alive. It is also the lock that
     * guards itself and both alive counters.
     */
    private Emptyable<Boolean> mAliveThirdPartyMap =
            new Emptyable<>();

    public ClearRecord(String tag, int type) {
        // One slot per TimingEvent. A slot that is never marked stays 0, so any duration measured
        // to or from it is just the other timestamp, positive or negative.
        mTimeInfo = new long[TimingEvent.values().length];
        mMaxAliveNum = 0;
        mMinAliveNum = 0;
        mTag = tag;
        mClearType = type;
    }

    public ClearRecord(String tag, int type, long sizeMB) {
        this(tag, type);
        mPreMemSizeMB = sizeMB;
    }

    public ClearRecord(String tag, int type, long sizeMB, long triggerMem, long purposeMem,
                       int maxCount, int adjThreshold, int appcareThreshold) {
        this(tag, type, sizeMB);
        mMemGuardParam = new MemGuardParam(triggerMem, purposeMem, maxCount, adjThreshold, appcareThreshold);
    }

    public void markTime(TimingEvent event) {
        // Uses uptimeMillis, so wall-clock changes do not shift the stamps; marking the same event
        // twice keeps the later stamp.
        mTimeInfo[event.mIndex] = SystemClock.uptimeMillis();
    }

    public long getTime(TimingEvent event) {
        return mTimeInfo[event.mIndex];
    }

    public long getStageTime(TimingEvent start, TimingEvent end) {
        // End minus start: START at 100 and COMPLETE at 200 give 100, and swapping the arguments
        // gives -100.
        return mTimeInfo[end.mIndex] - mTimeInfo[start.mIndex];
    }

    public List<Long> getAllStageTime() {
        List<Long> list = new ArrayList<>();
        TimingEvent[] events = TimingEvent.values();
        // Adjacent pairs give the three stage durations, and the last entry is the whole span;
        // marks at 100, 130, 180 and 200 yield [30, 50, 20, 100].
        for (int i = 1; i < events.length; i++) {
            list.add(getStageTime(events[i - 1], events[i]));
        }
        list.add(getStageTime(events[0], events[events.length - 1]));
        return list;
    }

    public long getTotalTime() {
        return getStageTime(TimingEvent.CLEAR_ACTION_START, TimingEvent.CLEAR_ACTION_COMPLETE);
    }

    public void recordMemReclaimData(String pageType, long pageNum) {
        // Null or empty page types are ignored.
        if (TextUtils.isEmpty(pageType)) {
            return;
        }
        Long nums = mMemReclaimDetail.get(pageType);
        // A type not yet seen starts at 0 and counts accumulate; recording 10 and then 5 pages for
        // one type stores 15.
        if (nums == null) nums = (long) 0;
        mMemReclaimDetail.put(pageType, nums + pageNum);
    }

    public void recordAliveThirdPartyPackage(List<ProcDetailInfo> aliveProcList) {
        synchronized (mAliveThirdPartyMap) {
            // The counters restart from zero but the map is kept, so a pair already present from
            // an earlier call is not counted again.
            mMaxAliveNum = 0;
            mMinAliveNum = 0;
            aliveProcList.forEach(detailInfo -> {
                // Only processes whose procType ProcessInfoTracker.isPrioritized accepts are
                // tracked.
                if (!ProcessInfoTracker.isPrioritized(detailInfo.procType)) {
                    return;
                }
                // Counts once per package and user: two processes of app A and one of app B, all
                // for user 0, give 2.
                if (!mAliveThirdPartyMap.contains(detailInfo.pkgName, detailInfo.userId)) {
                    mAliveThirdPartyMap.put(detailInfo.pkgName, detailInfo.userId, true);
                    mMaxAliveNum++;
                }
            });
            mMinAliveNum = mMaxAliveNum;
        }
    }

    public void recordAppClearInfo(ProcDetailInfo procDetailInfo, int closedStrategy, Pair<Integer, Integer> pairLimit) {
        if (procDetailInfo == null) {
            Logger.warn(mTag, "process data info is null");
            return;
        }
        // Reuses the existing entry for this package and user, so the strategy and limit pair from
        // the first call are kept and later ones are ignored.
        AppClearInfo appClearInfo = mClearRecordMap.get(procDetailInfo.pkgName, procDetailInfo.userId);
        if (appClearInfo == null) {
            appClearInfo = new AppClearInfo(closedStrategy, pairLimit);
        }
        appClearInfo.updateProcDetailInfo(procDetailInfo);
        mClearRecordMap.put(procDetailInfo.pkgName, procDetailInfo.userId, appClearInfo);
        // Lowers mMinAliveNum only the first time a tracked pair is cleared. Clearing one process
        // of A drops it from 2 to 1; a second process of A finds no entry and leaves it at 1.
        if (ProcessInfoTracker.isPrioritized(procDetailInfo.procType)) {
            synchronized (mAliveThirdPartyMap) {
                if (mAliveThirdPartyMap.contains(procDetailInfo.pkgName, procDetailInfo.userId)) {
                    mAliveThirdPartyMap.remove(procDetailInfo.pkgName, procDetailInfo.userId);
                    mMinAliveNum--;
                }
            }
        }
    }

    /**
     * Looks up by the process's package and user, not by the process itself, and returns null if
     * nothing was recorded for that pair.
     */
    public AppClearInfo getAppClearInfo(ProcDetailInfo procDetDetailInfo) {
        if (procDetDetailInfo == null) {
            Logger.warn(mTag, "process data info is null");
            return null;
        }
        return mClearRecordMap.get(procDetDetailInfo.pkgName, procDetDetailInfo.userId);
    }

    /**
     * Adds a process to an AppClearInfo obtained elsewhere and stores that same object under this
     * process's package and user, so two keys can share one entry, its strategy and its time.
     * Unlike recordAppClearInfo, it leaves the alive counters alone.
     */
    public void recordOtherForcestopInfo(AppClearInfo appClearInfo, ProcDetailInfo procDetDetailInfo) {
        if (appClearInfo == null) {
            Logger.warn(mTag, "appClearInfo info is null");
            return;
        }
        if (procDetDetailInfo == null) {
            Logger.warn(mTag, "process info is null");
            return;
        }
        appClearInfo.updateProcDetailInfo(procDetDetailInfo);
        mClearRecordMap.put(procDetDetailInfo.pkgName, procDetDetailInfo.userId, appClearInfo);
    }

    public Map<String, SparseArray<AppClearInfo>> getClearRecordMap() {
        return mClearRecordMap.getMap();
    }

    /**
     * Returns the internal map itself, so any change the caller makes alters this record.
     */
    public Map<String, Long> getMemReclaimDetailMap() {
        return mMemReclaimDetail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field by field; mAliveThirdPartyMap is
        // not written.
        dest.writeInt(mClearType);
        dest.writeLong(mPreMemSizeMB);
        dest.writeLong(mReclaimMemSizeMB);
        // A null MemGuardParam is written as a null marker and reads back as null.
        dest.writeParcelable(mMemGuardParam, flags);
        dest.writeString16NoHelper(mTag);
        dest.writeMap(mMemReclaimDetail);
        // The values are SparseArrays of AppClearInfo, which readMap rebuilds using this class's
        // loader.
        dest.writeMap(mClearRecordMap.getMap());
        dest.writeLongArray(mTimeInfo);
        dest.writeInt(mMaxAliveNum);
        dest.writeInt(mMinAliveNum);
    }

    public static final Creator<ClearRecord> CREATOR = new Creator<ClearRecord>() {
        @Override
        public ClearRecord createFromParcel(Parcel in) {
            return new ClearRecord(in);
        }

        @Override
        public ClearRecord[] newArray(int size) {
            return new ClearRecord[size];
        }
    };

    protected ClearRecord(Parcel in) {
        mClearType = in.readInt();
        mPreMemSizeMB = in.readLong();
        mReclaimMemSizeMB = in.readLong();
        mMemGuardParam = (MemGuardParam) in.readParcelable(MemGuardParam.class.getClassLoader());
        mTag = in.readString16NoHelper();
        in.readMap(mMemReclaimDetail, getClass().getClassLoader());
        in.readMap(mClearRecordMap.getMap(), getClass().getClassLoader());
        // The array length comes from the sender, not from the number of TimingEvent values.
        mTimeInfo = in.createLongArray();
        mMaxAliveNum = in.readInt();
        mMinAliveNum = in.readInt();
    }
}
