// Stand-in for the device's OplusAppInfo (a top app as the vendor task manager reports it): a plain value.
package com.oplus.app;

import android.content.pm.ApplicationInfo;

public class OplusAppInfo {
    public ApplicationInfo appInfo;
    public int taskId;

    @Override
    public String toString() {
        return "OplusAppInfo{" + (appInfo == null ? null : appInfo.packageName) + ", taskId=" + taskId + "}";
    }
}
