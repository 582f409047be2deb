/*
 * Immutable value that pairs a package name with a uid and crosses binder as a Parcelable. Two
 * instances are equal when both fields match, so they work as map keys and set members.
 */
package com.oplus.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One package, by name and uid, that is in a system state; the state queries of athenaservice
 * answer with lists of these.
 */
public class PackageStateInfo implements Parcelable {
    private final String packageName;
    private final int uid;

    public PackageStateInfo(String packageName, int uid) {
        this.packageName = packageName;
        this.uid = uid;
    }

    /**
     * Reads the name before the uid, the order writeToParcel writes them. Changing one order
     * without the other misaligns every field.
     */
    protected PackageStateInfo(Parcel in) {
        packageName = in.readString();
        uid = in.readInt();
    }

    public static final Creator<PackageStateInfo> CREATOR = new Creator<PackageStateInfo>() {
        @Override
        public PackageStateInfo createFromParcel(Parcel in) {
            return new PackageStateInfo(in);
        }

        @Override
        public PackageStateInfo[] newArray(int size) {
            return new PackageStateInfo[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    public int getUid() {
        return uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(uid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PackageStateInfo)) {
            return false;
        }
        PackageStateInfo that = (PackageStateInfo) o;
        // Objects.equals lets a null package name match another null name instead of throwing.
        return uid == that.uid && Objects.equals(packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, uid);
    }

    @Override
    public String toString() {
        // Prints as name:uid; for example, a package p with uid 10057 gives p:10057.
        return packageName + ":" + uid;
    }
}
