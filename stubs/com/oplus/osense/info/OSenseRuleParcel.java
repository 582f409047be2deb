// Stand-in for the device's osense rule parcel (rules-engine config sent to osensemanager): a Bundle carried as a Parcelable.
package com.oplus.osense.info;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class OSenseRuleParcel implements Parcelable {
    public Bundle ruleBundle;

    public OSenseRuleParcel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(ruleBundle);
    }

    public static final Creator<OSenseRuleParcel> CREATOR = new Creator<OSenseRuleParcel>() {
        @Override
        public OSenseRuleParcel createFromParcel(Parcel in) {
            OSenseRuleParcel parcel = new OSenseRuleParcel();
            parcel.ruleBundle = in.readBundle(OSenseRuleParcel.class.getClassLoader());
            return parcel;
        }

        @Override
        public OSenseRuleParcel[] newArray(int size) {
            return new OSenseRuleParcel[size];
        }
    };

    @Override
    public String toString() {
        return "OSenseRuleParcel{" + ruleBundle + "}";
    }
}
