/*
 * Static helpers that forward each query to the manager returned by
 * DeepThinkerClient.getInstance(context).getDeepThinkerManager() and return its result unchanged.
 * Each call looks the client up again, so nothing is held in this class between calls.
 */
package app.care;

import android.content.Context;

import app.helper.DeepThinkerClient;

import java.util.List;
import java.util.Map;

public class AppCareQuery {
    public static Map<String, Map<Double, Double>> getAppActivePeriod(Context context) {
        // Passes a fixed 0 to getAllAppActivePeriod, so callers cannot choose another argument.
        return DeepThinkerClient.getInstance(context).getDeepThinkerManager().getAllAppActivePeriod(0);
    }

    public static Map<String, Integer> getAppImportance(Context context, Map<String, Integer> map) {
        // The caller's map is passed straight through to the manager.
        return DeepThinkerClient.getInstance(context).getDeepThinkerManager().getAllAppImportance(map);
    }

    public static List<String> getAppQueueSorted(Context context) {
        return DeepThinkerClient.getInstance(context).getDeepThinkerManager().getAppQueueSortedByCount();
    }

    public static Integer getAppType(Context context, String str) {
        return DeepThinkerClient.getInstance(context).getDeepThinkerManager().getAppType(str);
    }

    public static Map<String, Integer> getAppTypeMap(Context context, List<String> list) {
        return DeepThinkerClient.getInstance(context).getDeepThinkerManager().getAppTypeMap(list);
    }
}
