/*
 * Collects, per package and user, which processes were kept during a cleanup pass, and carries
 * that record across binder. The recordKeepInfo overloads find or create an AppKeepInfo keyed by
 * package name and user id, add process entries without duplicates and store it back.
 * updateAppCare later fills in the care pair only where none was recorded. The map, with the clear
 * type and tag, is flattened into a Parcel in the same order the parcel constructor reads it back.
 */
package com.oplus.app.athena;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import containers.Emptyable;

public class KeepRecord implements Parcelable
{
    public static class AppKeepInfo implements Parcelable
    {
        public Pair<Integer, Integer> mAppCareRecord;
        /**
         * Wall-clock milliseconds at creation; the parcel constructor replaces it with the
         * sender's value.
         */
        public long mAppKeepTime = 0;
        public int mType; 
        public List<ProcDetailInfo> mProcDetailInfoRecord;

        public AppKeepInfo(int type, Pair<Integer, Integer> keepAdjCareRecord) {
            mAppKeepTime = System.currentTimeMillis();
            mType = type;
            mAppCareRecord = keepAdjCareRecord;
            mProcDetailInfoRecord = new ArrayList<>();
        }

        public int describeContents() {
            return 0;
        }

        public void updateKeepInfo(ProcDetailInfo procInfo) {
            if (procInfo == null) {
                return;
            }

            // Duplicates are judged by ProcDetailInfo.equals, so a later entry with the same
            // package, process name and user is dropped even if its pid differs, and the first one
            // stays; an entry with a null package or process name is added unless that same object
            // is already listed.
            if (!mProcDetailInfoRecord.contains(procInfo)) {
                mProcDetailInfoRecord.add(procInfo);
            }
        }

        public static final Creator<AppKeepInfo> CREATOR = new Creator<AppKeepInfo>() {
            @Override
            public AppKeepInfo createFromParcel(Parcel in) {
                return new AppKeepInfo(in);
            }

            @Override
            public AppKeepInfo[] newArray(int size) {
                return new AppKeepInfo[size];
            }
        };

        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(mAppKeepTime);
            parcel.writeInt(mType);
            // Presence marker, then both ints: a pair (5, 7) is written as 1, 5, 7 and a null pair
            // as a single 0, and the parcel constructor reads the same sequence.
            if (mAppCareRecord != null) {
                parcel.writeInt(1);
                parcel.writeInt(mAppCareRecord.first);
                parcel.writeInt(mAppCareRecord.second);
            } else {
                parcel.writeInt(0);
            }
            parcel.writeTypedList(mProcDetailInfoRecord);
        }

        protected AppKeepInfo(Parcel in) {
            mAppKeepTime = in.readLong();
            mType = in.readInt();
            if (in.readInt() != 0) {
                mAppCareRecord = Pair.create(in.readInt(), in.readInt());
            } else {
                mAppCareRecord = null;
            }
            mProcDetailInfoRecord = in.createTypedArrayList(ProcDetailInfo.CREATOR);
        }
    }

    public static final Parcelable.Creator<KeepRecord> CREATOR
    = new Parcelable.Creator<KeepRecord>() {
        public KeepRecord createFromParcel(Parcel in) {
            return new KeepRecord(in);
        }

        public KeepRecord[] newArray(int size) {
            return new KeepRecord[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    private final Emptyable<AppKeepInfo> mKeepRecordMap = new Emptyable<>();
    public int mClearType;
    private String mTag;

    public KeepRecord(String tag, int clearType) {
        mTag = tag;
        mClearType = clearType;
    }

    public AppKeepInfo getAppKeepInfo(String pkgName,int userId) {
        return mKeepRecordMap.get(pkgName,userId);
    }
    public Map<String, SparseArray<AppKeepInfo>> getKeepRecordMap() {
        return mKeepRecordMap.getMap();
    }

    public int getKeepType(String pkgName, int userId) {
        AppKeepInfo keepInfo = mKeepRecordMap.get(pkgName, userId);
        // -1 means no entry exists for that package and user.
        return keepInfo != null ? keepInfo.mType : -1;
    }
    public void recordKeepInfo(ProcDetailInfo info, int keepType, Pair<Integer, Integer> adjCare) {
        if (info == null) {
            return;
        }
        AppKeepInfo appKeepInfo = mKeepRecordMap.get(info.pkgName, info.userId);
        // An existing entry keeps the type and care pair it was created with; keepType and adjCare
        // take effect only when the first process of that package and user is recorded.
        if (appKeepInfo == null) {
            appKeepInfo = new AppKeepInfo(keepType, adjCare);
        }
        appKeepInfo.updateKeepInfo(info);
        mKeepRecordMap.put(info.pkgName, info.userId, appKeepInfo);
    }
    public void updateAppCare(int userId, String pkgName, Pair<Integer, Integer> appCare) {
        if (TextUtils.isEmpty(pkgName) || appCare == null) {
            return;
        }

        AppKeepInfo appKeepInfo = mKeepRecordMap.get(pkgName, userId);
        // Only fills an empty care slot; an entry created with a pair, or a package not yet
        // recorded, is left unchanged.
        if (appKeepInfo != null && appKeepInfo.mAppCareRecord == null) {
            appKeepInfo.mAppCareRecord = appCare;
            mKeepRecordMap.put(pkgName, userId, appKeepInfo);
        }
    }
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the parcel constructor: clear type, tag, then the map.
        dest.writeInt(this.mClearType);
        dest.writeString16NoHelper(this.mTag);
        dest.writeMap(this.mKeepRecordMap.getMap());
    }

    protected KeepRecord(Parcel in) {
        this.mClearType = in.readInt();
        this.mTag = in.readString16NoHelper();
        // The map is filled in place, with this class's loader used to resolve the parcelable
        // values.
        in.readMap(this.mKeepRecordMap.getMap(), getClass().getClassLoader());
    }

    public void recordKeepInfo(List<ProcDetailInfo> procInfos, int uid, String pkgName, int keepType) {
        if (TextUtils.isEmpty(pkgName) || procInfos == null || procInfos.isEmpty()) {
            return;
        }
        // UserHandle.getUserId divides the uid by the per-user range, so uid 1010123 maps to user
        // 10.
        int userId = UserHandle.getUserId(uid);
        AppKeepInfo appKeepInfo = mKeepRecordMap.get(pkgName, userId);
        if (appKeepInfo == null) {
            // Unlike the other overloads, a new entry here starts without a care pair;
            // updateAppCare can supply one later.
            appKeepInfo = new AppKeepInfo(keepType, null);
        }
        for (ProcDetailInfo procInfo : procInfos) {
            appKeepInfo.updateKeepInfo(procInfo);
        }
        mKeepRecordMap.put(pkgName, userId, appKeepInfo);
    }

    public void recordKeepInfo(int uid, String pkgName, List<ProcDetailInfo> procInfos, Pair<Integer, Integer> keepAdjCareRecord, int keepType) {
        if (TextUtils.isEmpty(pkgName) || procInfos == null || procInfos.isEmpty()) {
            return;
        }
        int userId = UserHandle.getUserId(uid);
        AppKeepInfo appKeepInfo = mKeepRecordMap.get(pkgName, userId);
        if (appKeepInfo == null) {
            appKeepInfo = new AppKeepInfo(keepType, keepAdjCareRecord);
        }
        for (ProcDetailInfo procInfo : procInfos) {
            appKeepInfo.updateKeepInfo(procInfo);
        }
        mKeepRecordMap.put(pkgName, userId, appKeepInfo);
    }

}
