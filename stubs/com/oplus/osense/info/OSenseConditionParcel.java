// Stand-in for the device's osense condition parcel (rules-engine config sent to osensemanager): a Bundle carried as a Parcelable.
package com.oplus.osense.info;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class OSenseConditionParcel implements Parcelable {
    public Bundle conditionBundle;

    public OSenseConditionParcel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(conditionBundle);
    }

    public static final Creator<OSenseConditionParcel> CREATOR = new Creator<OSenseConditionParcel>() {
        @Override
        public OSenseConditionParcel createFromParcel(Parcel in) {
            OSenseConditionParcel parcel = new OSenseConditionParcel();
            parcel.conditionBundle = in.readBundle(OSenseConditionParcel.class.getClassLoader());
            return parcel;
        }

        @Override
        public OSenseConditionParcel[] newArray(int size) {
            return new OSenseConditionParcel[size];
        }
    };

    @Override
    public String toString() {
        return "OSenseConditionParcel{" + conditionBundle + "}";
    }
}
