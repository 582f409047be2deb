/*
 * Lists running services through ActivityManager, either all of them, only foreground ones, or
 * foreground ones whose package is outside the startup filter's global black list, and checks
 * whether a package runs a service for a given user. The three list queries share
 * queryRunningServices, which builds a new list each call.
 */
package app.cleaner;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;

import app.clear.StartupFilterManager;

import java.util.ArrayList;
import java.util.List;

public class RunningServiceHelper {

    /**
     * A match needs both the service's package name and the user id taken from its uid: package P
     * under uid 1010123 matches userId 10 only.
     */
    public static boolean hasRunningService(List<ActivityManager.RunningServiceInfo> list, String name, int userId) {
        if (list == null || name == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo information : list) {
            if (name.equals(information.service.getPackageName())) {
                if (userId == UserHandle.getUserId(information.uid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<ActivityManager.RunningServiceInfo> getRunningServices(Context context) {
        return queryRunningServices(context, false);
    }

    public static List<ActivityManager.RunningServiceInfo> getForegroundServices(Context context) {
        return queryRunningServices(context, true);
    }

    public static List<ActivityManager.RunningServiceInfo> getNonExcludedServices(Context context) {
        List<ActivityManager.RunningServiceInfo> allServices = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> validServices = getForegroundServices(context);
        StartupFilterManager filter = StartupFilterManager.getInstance();
        List<String> excludedPkgs = filter.getGlobalBlackList();
        // With an empty black list the foreground list is returned as is, including entries with a
        // null component, which the filtering loop below would drop.
        if (excludedPkgs.isEmpty()) {
            return validServices;
        }
        for (ActivityManager.RunningServiceInfo servicesInfo : validServices) {
            ComponentName componentName = servicesInfo.service;
            if (componentName == null) {
                continue;
            }
            if (!excludedPkgs.contains(componentName.getPackageName())) {
                allServices.add(servicesInfo);
            }
        }
        return allServices;
    }

    private static List<ActivityManager.RunningServiceInfo> queryRunningServices(Context context, boolean checkForeground) {
        List<ActivityManager.RunningServiceInfo> result = new ArrayList<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Integer.MAX_VALUE asks for every running service; a missing ActivityManager or a
            // null list both give an empty result.
            List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
            if (runningServices == null) {
                return result;
            }
            for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                if (!checkForeground) {
                    result.add(serviceInfo);
                } else if (serviceInfo.foreground) {
                    result.add(serviceInfo);
                }
            }
        }
        return result;
    }
}
