// Stand-in for the device's statistics SDK (OplusTrack): keeps each upload in a list.
package com.oplus.statistics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every upload is kept as one map: the event's own keys plus "appId", "eventId" and, when given,
 * "logTag". Nothing leaves the host.
 */
public class OplusTrack {
    private static final List<Map<String, String>> UPLOADS = new ArrayList<>();

    public static void init(Context context) {
    }

    private static boolean keep(String appId, String logTag, String eventId, Map<String, String> data) {
        Map<String, String> record = new HashMap<>();
        if (data != null) {
            record.putAll(data);
        }
        record.put("appId", appId);
        record.put("eventId", eventId);
        if (logTag != null) {
            record.put("logTag", logTag);
        }
        synchronized (UPLOADS) {
            UPLOADS.add(record);
        }
        return true;
    }

    public static boolean onCommon(Context context, String appId, String eventId, Map<String, String> data) {
        return keep(appId, null, eventId, data);
    }

    public static boolean onCommon(Context context, String appId, String logTag, String eventId, Map<String, String> data) {
        return keep(appId, logTag, eventId, data);
    }

    public static boolean onCommonBatch(Context context, String appId, String eventId, List<Map<String, String>> list, int flag) {
        if (list != null) {
            for (Map<String, String> data : list) {
                keep(appId, null, eventId, data);
            }
        }
        return true;
    }

    /** The uploads kept so far, oldest first. */
    public static List<Map<String, String>> getUploads() {
        synchronized (UPLOADS) {
            return Collections.unmodifiableList(new ArrayList<>(UPLOADS));
        }
    }
}
