// Stand-in for the device's AbnormalMemoryInfo (framework parcelable for an abnormal-memory event): a plain value.
package com.oplus.app.athena;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AbnormalMemoryInfo implements Parcelable {
    public long mAbId;
    /** 0 package, 1 process, 2 kernel. */
    public int mClassType;
    public int mAbnormalFlag;
    public int mProcType;
    public String mLabel;
    public List<Integer> mPidList = new ArrayList<>();
    public int mUid;
    public int mUserId;
    public boolean mWaitRestore;
    public int mAbStatus;

    public AbnormalMemoryInfo(long abId, int classType, int abnormalFlag, int procType, String label,
                              List<Integer> pidList, int uid, boolean waitRestore, int abStatus) {
        mAbId = abId;
        mClassType = classType;
        mAbnormalFlag = abnormalFlag;
        mProcType = procType;
        mLabel = label;
        if (pidList != null) {
            mPidList = new ArrayList<>(pidList);
        }
        mUid = uid;
        mUserId = uid < 0 ? -1 : uid / 100000;
        mWaitRestore = waitRestore;
        mAbStatus = abStatus;
    }

    protected AbnormalMemoryInfo(Parcel in) {
        mAbId = in.readLong();
        mClassType = in.readInt();
        mAbnormalFlag = in.readInt();
        mProcType = in.readInt();
        mLabel = in.readString();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            mPidList.add(in.readInt());
        }
        mUid = in.readInt();
        mUserId = in.readInt();
        mWaitRestore = in.readInt() != 0;
        mAbStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mAbId);
        dest.writeInt(mClassType);
        dest.writeInt(mAbnormalFlag);
        dest.writeInt(mProcType);
        dest.writeString(mLabel);
        dest.writeInt(mPidList.size());
        for (Integer pid : mPidList) {
            dest.writeInt(pid);
        }
        dest.writeInt(mUid);
        dest.writeInt(mUserId);
        dest.writeInt(mWaitRestore ? 1 : 0);
        dest.writeInt(mAbStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AbnormalMemoryInfo> CREATOR = new Creator<AbnormalMemoryInfo>() {
        @Override
        public AbnormalMemoryInfo createFromParcel(Parcel in) {
            return new AbnormalMemoryInfo(in);
        }

        @Override
        public AbnormalMemoryInfo[] newArray(int size) {
            return new AbnormalMemoryInfo[size];
        }
    };

    @Override
    public String toString() {
        return "AbnormalMemoryInfo{abId=" + mAbId + ", class=" + mClassType + ", flag=" + mAbnormalFlag
                + ", label=" + mLabel + ", pids=" + mPidList + ", uid=" + mUid + ", waitRestore=" + mWaitRestore
                + ", status=" + mAbStatus + "}";
    }
}
