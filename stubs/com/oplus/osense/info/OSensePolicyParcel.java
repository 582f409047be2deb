// Stand-in for the device's osense policy parcel (rules-engine config sent to osensemanager): a Bundle carried as a Parcelable.
package com.oplus.osense.info;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class OSensePolicyParcel implements Parcelable {
    public Bundle policyBundle;

    public OSensePolicyParcel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(policyBundle);
    }

    public static final Creator<OSensePolicyParcel> CREATOR = new Creator<OSensePolicyParcel>() {
        @Override
        public OSensePolicyParcel createFromParcel(Parcel in) {
            OSensePolicyParcel parcel = new OSensePolicyParcel();
            parcel.policyBundle = in.readBundle(OSensePolicyParcel.class.getClassLoader());
            return parcel;
        }

        @Override
        public OSensePolicyParcel[] newArray(int size) {
            return new OSensePolicyParcel[size];
        }
    };

    @Override
    public String toString() {
        return "OSensePolicyParcel{" + policyBundle + "}";
    }
}
