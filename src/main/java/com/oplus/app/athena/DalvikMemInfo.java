/*
 * Holds one sample of a process's Dalvik memory, its maximum and used size, together with the
 * package, process, uid, pid and record time. The fields are filled through setters and the object
 * is passed across processes as a Parcelable.
 */
package com.oplus.app.athena;

import android.os.Parcel;
import android.os.Parcelable;

public final class DalvikMemInfo implements Parcelable {
	private long mRecordTime;
    private String mPkgName;
    private String mProcName;
    private int mUid;
    private int mPid;
    private long mDalvikMax;
    private long mDalvikUsed;

	public static final Creator<DalvikMemInfo> CREATOR = new Creator<DalvikMemInfo>() {
		@Override
		public DalvikMemInfo createFromParcel(Parcel in) {
			return new DalvikMemInfo(in);
		}

		@Override
		public DalvikMemInfo[] newArray(int size) {
			return new DalvikMemInfo[size];
		}
	};

	public DalvikMemInfo(){

	}

  /**
   * Reads the fields in the exact order writeToParcel writes them: time, package, process, uid,
   * pid, max, used.
   */
  private  DalvikMemInfo(Parcel source) {

      mRecordTime = source.readLong();
      mPkgName = source.readString();
      mProcName = source.readString();
      mUid = source.readInt();
      mPid  = source.readInt();
      mDalvikMax = source.readLong();
      mDalvikUsed = source.readLong();
  }

  public int describeContents() {
   return 0;
 }

 public void writeToParcel(Parcel dest, int flags) {

      dest.writeLong(mRecordTime);
      dest.writeString(mPkgName);
      dest.writeString(mProcName);
      dest.writeInt(mUid);
      dest.writeInt(mPid);
      dest.writeLong(mDalvikMax);
      dest.writeLong(mDalvikUsed);
  }

  /**
   * Both methods delegate to Object, so two instances are equal only when they are the same
   * object, even if every field matches.
   */
  @Override
  public boolean equals(Object obj) {

      return super.equals(obj);
  }
  @Override
  public int hashCode() {
      return super.hashCode();
  }

  public long getDalvikMax() {
      return mDalvikMax;
  }

  public long getDalvikUsed() {
      return mDalvikUsed;
  }

  public int getPid() {
      return mPid;
  }

  public String getPkgName() {
      return mPkgName;
  }

  public String getProcName() {
      return mProcName;
  }

  public long getRecordTime() {
      return mRecordTime;
  }

  public int getUid() {
      return mUid;
  }

  public void setDalvikMax(long dalvikMax) {
      mDalvikMax = dalvikMax;
  }

  public void setDalvikUsed(long dalvikUsed) {
      mDalvikUsed = dalvikUsed;
  }

  public void setPid(int pid) {
      mPid = pid;
  }

  public void setPkgName(String pkgName) {
      mPkgName = pkgName;
  }

  public void setProcName(String procName) {
      mProcName = procName;
  }

  public void setRecordTime(long recordTime) {
      mRecordTime = recordTime;
  }

  public void setUid(int uid) {
      mUid = uid;
  }

  @Override
  public String toString() {
      // Joins the fields with dashes inside brackets, for example
      // [1000-pkg-proc-10001-1234-512-256]; a null name prints as null.
      StringBuilder sb = new StringBuilder("[");
      sb.append(mRecordTime).append("-");
      sb.append(mPkgName).append("-");
      sb.append(mProcName).append("-");
      sb.append(mUid).append("-");
      sb.append(mPid).append("-");
		sb.append(mDalvikMax).append("-");
		sb.append(mDalvikUsed);
		sb.append("]");
      return sb.toString();
  }
}
