package com.oplus.athena.client.action.em.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.oplus.athena.client.info.em.memory.AppMemBean;

import app.memory.HmwmUpdateScheduler;
import app.memory2.MemEntry;
import app.memory3.MemoryUploader;
import app.util.CommonUtils;
import app.util2.Logger;

import web.HttpResult;
import web.WebClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks the watermark server (<hmwm_server_url>/mem/appMemQuantile) for the memory quantile of each
 * app in a request list. The request names the apps with their versions; the answer gives one
 * "mem" value (MB) per app the server knows. Each query is reported as a hmwm_web_req_info event.
 */
public class MemWebUtils {
    private static final String TAG = "EmWeb";

    /**
     * Request body: the data type asked for, the device and the apps.
     */
    static class AppMemRequest {
        @SerializedName("type")
        int type;
        @SerializedName("model")
        String model;
        @SerializedName("os_version")
        String osVersion;
        @SerializedName("android_version")
        String androidVersion;
        @SerializedName("apps")
        List<AppMemBean> apps = new ArrayList<>();
    }

    /**
     * Response body: code 0 means the data list is valid.
     */
    static class AppMemResponse {
        @SerializedName("code")
        int code = -1;
        @SerializedName("msg")
        String msg;
        @SerializedName("data")
        List<AppMemBean> data;
    }

    /**
     * Returns the answered apps keyed by package name, or null when there is no server address,
     * no network, or no valid answer.
     */
    public static Map<String, AppMemBean> queryAppMemory(Context context, int type, List<MemEntry> entries) {
        // A null or empty request list also gives null, before any network use.
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        String url = HmwmUpdateScheduler.getServerUrl();
        if (url == null) {
            Logger.debugAssert(TAG, "no valid hmwm server url");
            return null;
        }
        // No event is reported for a missing url or an offline device. Only attempted posts are
        // reported.
        if (!CommonUtils.isNetworkConnected(context)) {
            return null;
        }

        AppMemRequest request = new AppMemRequest();
        request.type = type;
        request.model = WebClient.getDeviceModel();
        request.osVersion = WebClient.getOsVersion();
        request.androidVersion = WebClient.getAndroidVersion();
        for (MemEntry entry : entries) {
            request.apps.add(new AppMemBean(entry));
        }

        Map<String, String> headers = new ArrayMap<>();
        headers.put("model", request.model);
        headers.put("osVersion", request.osVersion);
        headers.put("androidVersion", request.androidVersion);
        String guid = WebClient.getGuid(context);
        // The guid header is left out when the guid is empty.
        if (!TextUtils.isEmpty(guid)) {
            headers.put("guid", guid);
        }

        HttpResult result = WebClient.postJson(url, headers, WebClient.toJson2(request));
        Logger.debugAssert(TAG, "query app memory result: " + result);
        // A failed post reports its HTTP code, or -1 when there is no result, with "-1" as the
        // server code.
        if (result == null || result.code != 200 || result.body == null) {
            MemoryUploader.getInstance().uploadHmwmWebEvent(String.valueOf(result != null ? result.code : -1), "-1");
            return null;
        }

        AppMemResponse response;
        try {
            // Gson returns null for an empty body. The check below then reports server code -1.
            response = new Gson().fromJson(result.body, AppMemResponse.class);
        } catch (Exception e) {
            Logger.error(TAG, "parse response error: " + e);
            MemoryUploader.getInstance().uploadHmwmWebEvent(String.valueOf(result.code), "-1");
            return null;
        }
        int serverCode = response != null ? response.code : -1;
        MemoryUploader.getInstance().uploadHmwmWebEvent(String.valueOf(result.code), String.valueOf(serverCode));
        // When response is null, serverCode is already -1, so response.data is never read from
        // null.
        if (serverCode != 0 || response.data == null) {
            return null;
        }

        Map<String, AppMemBean> map = new ArrayMap<>();
        // Entries without a package name or a mem value are dropped. A repeated package keeps its
        // last entry.
        for (AppMemBean bean : response.data) {
            if (bean != null && !TextUtils.isEmpty(bean.pkg) && bean.mem != null) {
                map.put(bean.pkg, bean);
            }
        }
        return map;
    }
}
