/*
 * Describes one running process (ids, adj value, names, flags and memory figures) and carries it
 * across binder as a Parcelable. Instances come from the constructors, the Builder or a Parcel,
 * and writeToParcel and the parcel constructor share one fixed field order. Equality rests on
 * package name, process name and user id, which KeepRecord.AppKeepInfo relies on to avoid listing
 * the same process twice.
 */
package com.oplus.app.athena;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public class ProcDetailInfo implements Parcelable {
    /**
     * Default adj for instances built without one, which covers the constructors that take no adj
     * argument and a Builder whose adj was never set.
     */
    public static final int UNKNOWN_ADJ = 1001;
    public int pid = -1;
    public int uid = -1;
    public int realUid = -1;
    public int userId = -1;
    public int adj = UNKNOWN_ADJ;
    public String procName = null;
    public String pkgName = null;
    public String activityName = null;
    public boolean system = false;
    public boolean persist = false;
    public List<String> pkgList = null;
    public long rss = 0;
    public long anon = 0;
    public boolean hasActivities = false;
    public int procType = 0;

    public static final Creator<ProcDetailInfo> CREATOR = new Creator<ProcDetailInfo>() {
        @Override
        public ProcDetailInfo createFromParcel(Parcel in) {
            return new ProcDetailInfo(in);
        }

        @Override
        public ProcDetailInfo[] newArray(int size) {
            return new ProcDetailInfo[size];
        }
    };

    @Override
    public boolean equals(final Object object) {
        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }
        if (object.getClass() != getClass()) {
            return false;
        }
        ProcDetailInfo info = (ProcDetailInfo) object;
        // Two distinct instances are equal only when both names are non-null and match and the
        // user ids agree; pid, uid and adj are ignored. A null name on this side makes it unequal
        // to every other instance.
        return (pkgName != null && pkgName.equals(info.pkgName)
                && procName != null && procName.equals(info.procName)
                && userId == info.userId);
    }

    public String getUniquePackageId() {
        // Joins package and user: package pkg with user 0 gives "pkg#0", and an instance with
        // unset fields gives "null#-1".
        return pkgName + "#" + userId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pid, uid, realUid, pkgName, procName);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Fields in brackets joined by dashes; a default instance prints as
        // [-1--1--1--1-1001-null-null-false-null].
        return "[" + pid + "-" + uid + "-" + realUid + "-" + userId + "-" + adj + "-" + pkgName + "-" + procName + "-" + hasActivities + "-" + pkgList + "]";
    }

    public void writeToParcel(Parcel out, int flags) {
        // Write order is pid, uid, userId, adj, the three strings, system and persist as bytes,
        // pkgList, rss, anon, the hasActivities byte, then realUid and procType; the parcel
        // constructor reads exactly this sequence, so a field added or moved here must be changed
        // there as well.
        out.writeInt(pid);
        out.writeInt(uid);
        out.writeInt(userId);
        out.writeInt(adj);
        out.writeString16NoHelper(procName);
        out.writeString16NoHelper(pkgName);
        out.writeString16NoHelper(activityName);
        // Booleans travel as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        out.writeByte((byte) (system ? 0x01 : 0x00));
        out.writeByte((byte) (persist ? 0x01 : 0x00));
        out.writeStringList(pkgList);
        out.writeLong(rss);
        out.writeLong(anon);
        out.writeByte((byte) (hasActivities ? 0x01 : 0x00));
        out.writeInt(realUid);
        out.writeInt(procType);
    }

    public ProcDetailInfo() {}

    /**
     * Copies only ids, adj, names, flags and the package list; pkgList is the same list object,
     * and activityName, rss, anon, hasActivities and procType keep their declared defaults.
     */
    public ProcDetailInfo(ProcDetailInfo info) {
        pid = info.pid;
        uid = info.uid;
        realUid = info.realUid;
        userId = info.userId;
        adj = info.adj;
        procName = info.procName;
        pkgName = info.pkgName;
        system = info.system;
        persist = info.persist;
        pkgList = info.pkgList;
    }
    /**
     * Leaves adj at UNKNOWN_ADJ and procType at 0.
     */
    public ProcDetailInfo(int pid, int uid, int realUid, int userId, String procName, String pkgName, boolean isSystem, boolean isPersist, List<String> pkgList) {
        this.pid = pid;
        this.uid = uid;
        this.realUid = realUid;
        this.userId = userId;
        this.procName = procName;
        this.pkgName = pkgName;
        this.system = isSystem;
        this.persist = isPersist;
        this.pkgList = pkgList;
    }

    /**
     * Same as the previous constructor with an explicit adj; procType stays 0.
     */
    public ProcDetailInfo(int pid, int uid, int realUid, int userId, int adj, String procName, String pkgName, boolean isSystem, boolean isPersist, List<String> pkgList) {
        this.pid = pid;
        this.uid = uid;
        this.realUid = realUid;
        this.userId = userId;
        this.adj = adj;
        this.procName = procName;
        this.pkgName = pkgName;
        this.system = isSystem;
        this.persist = isPersist;
        this.pkgList = pkgList;
    }

    /**
     * Sets procType but leaves adj at UNKNOWN_ADJ.
     */
    public ProcDetailInfo(int pid, int uid, int realUid, int userId, String procName, String pkgName, boolean isSystem, boolean isPersist, List<String> pkgList, int procType) {
        this.pid = pid;
        this.uid = uid;
        this.realUid = realUid;
        this.userId = userId;
        this.procName = procName;
        this.pkgName = pkgName;
        this.system = isSystem;
        this.persist = isPersist;
        this.pkgList = pkgList;
        this.procType = procType;
    }
    /**
     * Builder has no setting for hasActivities or procType, so they stay false and 0.
     */
    private ProcDetailInfo(Builder builder) {
        pid = builder.pid;
        uid = builder.uid;
        realUid = builder.realUid;
        userId = builder.userId;
        adj = builder.adj;
        procName = builder.procName;
        pkgName = builder.pkgName;
        activityName = builder.activityName;
        system = builder.system;
        persist = builder.persist;
        pkgList = builder.pkgList;
        rss = builder.rss;
        anon = builder.anon;
    }

    /**
     * realUid is read after hasActivities, not next to uid, to match the write order.
     */
    protected ProcDetailInfo(Parcel in) {
        pid = in.readInt();
        uid = in.readInt();
        userId = in.readInt();
        adj = in.readInt();
        procName = in.readString16NoHelper();
        pkgName = in.readString16NoHelper();
        activityName = in.readString16NoHelper();
        system = in.readByte() != 0x00;
        persist = in.readByte() != 0x00;
        pkgList = in.createStringArrayList();
        rss = in.readLong();
        anon = in.readLong();
        hasActivities = in.readByte() != 0x00;
        realUid = in.readInt();
        procType = in.readInt();
    }

    /**
     * Starts from the same defaults as the fields, so any setter left uncalled gives the same
     * value as the no-argument constructor.
     */
    public static class Builder {
        private int pid = -1;
        private int uid = -1;
        private int realUid = -1;
        private int userId = -1;
        private int adj = UNKNOWN_ADJ;
        private String procName = null;
        private String pkgName = null;
        private String activityName = null;
        private boolean system = false;
        private boolean persist = false;
        private List<String> pkgList = null;
        private long rss = 0;
        private long anon = 0;

        public Builder() {}

        public Builder pid(int pid){
            this.pid = pid;
            return this;
        }
        public Builder uid(int uid){
            this.uid = uid;
            return this;
        }
        public Builder realUid(int realUid){
            this.realUid = realUid;
            return this;
        }
        public Builder userId(int userId){
            this.userId = userId;
            return this;
        }
        public Builder adj(int adj){
            this.adj = adj;
            return this;
        }
        public Builder procName(String procName){
            this.procName = procName;
            return this;
        }
        public Builder pkgName(String pkgName){
            this.pkgName = pkgName;
            return this;
        }
        public Builder activityName(String name){
            this.activityName = name;
            return this;
        }
        public Builder system(boolean system){
            this.system = system;
            return this;
        }
        public Builder persist(boolean persist){
            this.persist = persist;
            return this;
        }
        public Builder pkgList(List<String> list){
            this.pkgList = list;
            return this;
        }
        public Builder rss(long rss){
            this.rss = rss;
            return this;
        }
        public Builder anon(long anon){
            this.anon = anon;
            return this;
        }
        /**
         * Creates an instance from the current settings; the Builder can be changed and used
         * again, and instances share the pkgList reference given to it.
         */
        public ProcDetailInfo builder(){
            return new ProcDetailInfo(this);
        }
    }
}
