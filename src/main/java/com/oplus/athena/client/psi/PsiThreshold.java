/*
 * Holds one pressure threshold: a stall type, a time in ms and the pressure level it maps to, with
 * value equality and a Bundle round trip. LowMemDetector passes these to native code and matches
 * reported levels against mPressureLevel.
 */
package com.oplus.athena.client.psi;

import android.os.Bundle;

import java.util.Objects;

public class PsiThreshold {
    int mStallType;
    int mThresholdMs;
    int mPressureLevel;

    public PsiThreshold(int stallType, int thresholdMs, int pressureLevel) {
        mStallType = stallType;
        mThresholdMs = thresholdMs;
        mPressureLevel = pressureLevel;
    }

    public static PsiThreshold create(int stallType, int thresholdMs, int pressureLevel) {
        return new PsiThreshold(stallType, thresholdMs, pressureLevel);
    }

    /**
     * A null bundle gives null rather than a threshold.
     */
    public static PsiThreshold fromBundle(Bundle bundle) {
        if (bundle != null) {
            return new PsiThreshold(bundle);
        }
        return null;
    }

    /**
     * Equal only when the classes match and all three fields are equal, which hashCode mirrors.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj.getClass() != this.getClass()) {
            return false;
        }
        PsiThreshold thresObj = (PsiThreshold) obj;
        return (this.mStallType == thresObj.mStallType)
                && (this.mThresholdMs == thresObj.mThresholdMs)
                && (this.mPressureLevel == thresObj.mPressureLevel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mStallType, mThresholdMs, mPressureLevel);
    }

    /**
     * The keys are the field names and must match the ones read by the Bundle constructor.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("mStallType", mStallType);
        bundle.putInt("mThresholdMs", mThresholdMs);
        bundle.putInt("mPressureLevel", mPressureLevel);

        return bundle;
    }

    @Override
    public String toString() {
        return "stallType:" + mStallType + ", thresholdMs:" + mThresholdMs + ", pressureLevel:"
                + mPressureLevel;
    }

    /**
     * A missing key reads as 0, the default of Bundle.getInt.
     */
    public PsiThreshold(Bundle in) {
        mStallType = in.getInt("mStallType");
        mThresholdMs = in.getInt("mThresholdMs");
        mPressureLevel = in.getInt("mPressureLevel");
    }
    ;
}
