// Stand-in for the prediction SDK's PredictResult (predicted packages with their countdowns): a plain value.
package com.oplus.deepthinker.sdk.app.aidl.proton.appactionpredict;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PredictResult {
    private final long predictTime;
    private final Map<String, Long> countdowns = new HashMap<>();

    public PredictResult(long predictTime, Map<String, Long> countdowns) {
        this.predictTime = predictTime;
        if (countdowns != null) {
            this.countdowns.putAll(countdowns);
        }
    }

    public long getPredictTime() {
        return predictTime;
    }

    public Set<String> getPackages() {
        return countdowns.keySet();
    }

    public long getCountdownTimeByPackage(String pkg) {
        Long v = countdowns.get(pkg);
        return v == null ? -1 : v;
    }

    @Override
    public String toString() {
        return "PredictResult{time=" + predictTime + ", " + countdowns + "}";
    }
}
