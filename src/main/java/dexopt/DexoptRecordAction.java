/*
 * Bridges app events from the event bus to the record service. register subscribes this callback
 * to five event codes, and onAction sends each code to a handler. Each handler checks its bundle
 * and starts DexoptRecordIntentService with an action string and, where needed, a package name.
 * The handlers do no record work themselves; they only start the service. The constructor captures
 * the context from AthenaContext, so AthenaContext must already hold one when getInstance first
 * runs.
 */
package dexopt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.OplusPackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import app.helper.NativeMethodWrapper;

import app.listener.ActionCallback;

import app.util2.Logger;

import athena.core.AthenaContext;

import com.oplus.athena.client.action.dexopt.DexoptRecordIntentService;

import scene.AppEventBus;

public class DexoptRecordAction implements ActionCallback {

    @SuppressLint("StaticFieldLeak")
    private static volatile DexoptRecordAction instance;
    private final Context context;

    public DexoptRecordAction() {
        this.context = AthenaContext.peekInstance().getContext();
    }

    /**
     * Double-checked locking: the volatile field ensures other threads see a fully constructed
     * instance.
     */
    public static DexoptRecordAction getInstance() {
        if (instance == null) {
            synchronized (DexoptRecordAction.class) {
                if (instance == null) {
                    instance = new DexoptRecordAction();
                }
            }
        }
        return instance;
    }

    /**
     * App切换
     */
    private void handleAppChange(Bundle bundle) {
        // Only the first start of the incoming app is forwarded. Warm switches, a null bundle and
        // an empty package name send nothing.
        if (bundle == null) {
            return;
        }
        String topPkg = bundle.getString("next_app_pkgname", "");
        if (TextUtils.isEmpty(topPkg)) {
            return;
        }
        boolean isNextAppFirstStart = bundle.getBoolean("next_app_first_start");
        Logger.infoAssert("DexoptRecordAction", "handleAppChangeAction for " + StringMasker.mask(topPkg) + ", isColdStart="
                + isNextAppFirstStart);
        if (isNextAppFirstStart) {
            Intent intent = new Intent(context, DexoptRecordIntentService.class);
            intent.setAction("com.oplus.athena.action.dexopt.action_app_change");
            intent.putExtra("targetApp", topPkg);
            context.startService(intent);
        }
    }

    /**
     * Boot完毕
     */
    private void handleBootComplete(Bundle bundle) {
        // The OTA check runs first, and its return skips the mainline check, so at most one of the
        // two actions is sent per boot. If the update query throws, the error is logged and the
        // mainline check still runs.
        Logger.infoAssert("DexoptRecordAction", "handleBootCompleteAction");

        // 检查OTA升级情况
        OplusPackageManager oplusPackageManager = null;
        try {
            oplusPackageManager = OplusPackageManager.getOplusPackageManager(context);
            boolean isUpdateSucc = oplusPackageManager.getSystemUpdateInfo().isUpdateSucc();
            if (isUpdateSucc) {
                Intent intent = new Intent(context, DexoptRecordIntentService.class);
                intent.setAction("com.oplus.athena.action.dexopt.action_ota");
                context.startService(intent);
                return;
            }
        } catch (RemoteException | SecurityException e) {
            Logger.error("DexoptRecordAction", "" + e.getMessage());
        }

        // 检查MainLine模块更新情况
        String bcpApexChanged = NativeMethodWrapper.getSystemProperty("sys.bcp_apex_changed", "");
        // The property must be exactly "1"; the default "" sends nothing.
        if ("1".equals(bcpApexChanged)) {
            Intent intent = new Intent(context, DexoptRecordIntentService.class);
            intent.setAction("com.oplus.athena.action.dexopt.action_mainline");
            context.startService(intent);
        }
    }

    /**
     * App安装完毕
     */
    private void handlePackageAdded(Bundle bundle) {
        // The name is masked and logged before the empty check, and an empty name sends nothing.
        if (bundle == null) {
            return;
        }
        String packageName = bundle.getString("package_name", "");
        String maskPkgAdd = StringMasker.mask(packageName);
        Logger.infoAssert("DexoptRecordAction", "handlePackageAdded for " + maskPkgAdd);
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        Intent intent = new Intent(context, DexoptRecordIntentService.class);
        intent.setAction("com.oplus.athena.action.dexopt.action_install");
        intent.putExtra("packageName", packageName);
        context.startService(intent);
    }

    /**
     * App卸载完毕
     */
    private void handlePackageRemoved(Bundle bundle) {
        // Mirrors handlePackageAdded, but sends the uninstall action.
        if (bundle == null) {
            return;
        }
        String packageName = bundle.getString("package_name", "");
        String maskPkgRemove = StringMasker.mask(packageName);
        Logger.infoAssert("DexoptRecordAction", "handlePackageRemoved for " + maskPkgRemove);
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        Intent intent = new Intent(context, DexoptRecordIntentService.class);
        intent.setAction("com.oplus.athena.action.dexopt.action_uninstall");
        intent.putExtra("packageName", packageName);
        context.startService(intent);
    }

    @Override
    public void onAction(int action, Bundle bundle) {
        // Codes 8 and 12 both count as installs. Any other unlisted code is ignored.
        switch (action) {
            case 8:   /* App安装 */
            case 12:
                handlePackageAdded(bundle);
                break;
            case 3:   /* App切换 */
                handleAppChange(bundle);
                break;
            case 10:  /* Boot系统启动完毕 */
                handleBootComplete(bundle);
                break;
            case 9:
                handlePackageRemoved(bundle);
                break;
            default:
                break;
        }
    }

    /**
     * Register
     */
    public void register() {
        // The five codes registered here match the cases in onAction, so a new case there also
        // needs a register call to receive events.
        AppEventBus.getInstance().register(this, 8);
        AppEventBus.getInstance().register(this, 12);
        AppEventBus.getInstance().register(this, 9);
        AppEventBus.getInstance().register(this, 3);
        AppEventBus.getInstance().register(this, 10);
    }
}
