/*
 * Starts an external quality-protect service with a "reason" extra that differs per caller. The
 * public methods share one path: build the action intent, resolve it to exactly one service, make
 * it explicit, then start it. Start failures are logged and not thrown.
 */
package app.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

import app.util2.Logger;
import athena.core.AthenaContext;

public class ExternalServiceUtils {
    /**
     * Returns null unless exactly one service answers the intent. The copy gets that service's
     * component set, because startService rejects implicit intents on current Android.
     */
    private static Intent resolveServiceIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> results = pm.queryIntentServices(intent, 0);
        if (results == null || results.size() != 1) {
            return null;
        }

        ServiceInfo serviceInfo = results.get(0).serviceInfo;
        String packageName = serviceInfo.packageName;
        String className = serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(component);
        return serviceIntent;
    }

    /**
     * Sends reason "notify_clear_done". It silently does nothing when no single service resolves.
     */
    public static void notifyQualityProtect2() {
        Logger.debugAssert("ExternalUtils", "notifyQualityProtect()");
        Context context = AthenaContext.peekInstance().getContext();

        Intent intent = new Intent("com.oplus.qualityprotect.QualityProtectService");
        intent = resolveServiceIntent(context, intent);
        if (intent == null) {
            return;
        }

        try {
            intent.putExtra("reason", "notify_clear_done");
            context.startService(intent);
        } catch (Exception e) {
            Logger.error("ExternalUtils", "fail to start service: " + e);
        }
    }

    /**
     * Sends reason "screen_out" through the same resolve-then-start path.
     */
    public static void startQualityProtectTask() {
        Logger.debugAssert("ExternalUtils", "handleStartQualityProtectTask()");
        Context context = AthenaContext.peekInstance().getContext();

        Intent intent = new Intent("com.oplus.qualityprotect.QualityProtectService");
        intent = resolveServiceIntent(context, intent);
        if (intent == null) {
            return;
        }

        try {
            intent.putExtra("reason", "screen_out");
            context.startService(intent);
        } catch (Exception e) {
            Logger.error("ExternalUtils", "fail to start service: " + e);
        }
    }

    /**
     * Sends reason "oplus_morning_system" through the same resolve-then-start path.
     */
    public static void startQualityProtectOnce() {
        Logger.debugAssert("ExternalUtils", "startQualityProtectOnceTask()");
        Context context = AthenaContext.peekInstance().getContext();

        Intent intent = new Intent("com.oplus.qualityprotect.QualityProtectService");
        intent = resolveServiceIntent(context, intent);
        if (intent == null) {
            return;
        }

        try {
            intent.putExtra("reason", "oplus_morning_system");
            context.startService(intent);
        } catch (Exception e) {
            Logger.error("ExternalUtils", "fail to start service: " + e);
        }
    }
}
