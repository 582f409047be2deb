/*
 * Posts a light clean-up request to OnekeyClearEntry when handleEvent is called. It skips the
 * request if clearing is not allowed, super power save mode is on, a call is active or the screen
 * is on. onAction is empty, so handleEvent is the only entry.
 */
package app.athena.action;

import android.os.Bundle;
import android.os.PowerManager;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.helper.DependUtils;
import app.util2.Logger;

public class SmartLightClearAction extends BaseProcessKiller {

    public SmartLightClearAction() {
        super("SmartLightClearAction");
    }

    private void runLightClear() {
        // The 7000 ms timeout ends the wake lock, including after the early returns below.
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "athena:smartlightclear_wakelock_tag");
        wl.acquire(7000L);

        if (DependUtils.isTelecomRunning(context)) {
            Logger.warn("SmartLightClearAction", "in phone call, give up");
            return;
        }
        if (DependUtils.isScreenInteractive(context)) {
            Logger.warn("SmartLightClearAction", "screen on, give up");
            return;
        }

        Logger.info("SmartLightClearAction", "start screen off clear.");
        Bundle request = new Bundle();
        request.putString("action", "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
        request.putString("caller_package", "com.oplus.athena.lightclear");
        request.putBoolean("superAppShouldBeKill", ClearConfigHelper.getInstance().shouldSappClear(context));
        request.putBoolean("need_wake_up", true);
        OnekeyClearEntry.getInstance().postIntent(request);
    }

    @Override
    public void onAction(int action, Bundle info) {
        // no action
    }

    /**
     * info is not read.
     */
    public void handleEvent(Bundle info) {
        if (!isClearAllowed()) {
            // 不支持后台清理 直接退出检查
            return;
        }
        if (!StartupFilterManager.getInstance().isSuperPowerSaveMode()) {
            runLightClear();
        }
    }
}
