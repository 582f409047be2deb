// Stand-in for the prediction SDK's manager interface (com.oplus.deepthinker.sdk.app.IOplusDeepThinkerManager).
package com.oplus.deepthinker.sdk.app;

import com.oplus.deepthinker.sdk.app.aidl.proton.appactionpredict.PredictResult;

import java.util.List;
import java.util.Map;

public interface IOplusDeepThinkerManager {
    Map<String, Map<Double, Double>> getAllAppActivePeriod(int type);

    Map<String, Integer> getAllAppImportance(Map<String, Integer> query);

    List<String> getAppQueueSortedByCount();

    Integer getAppType(String packageName);

    Map<String, Integer> getAppTypeMap(List<String> packageNames);

    PredictResult getAppPredictResult(String caller);

    String getAlgorithmPlatformVersion();
}
