/*
 * Receives system broadcasts and scene events from an event bus, and turns each one into a message
 * or call on HansAppManager, or into a background config reload through HansController. init must
 * run first: it stores the Context that registerReceivers and the config threads use, then
 * subscribes to scene types and registers the broadcast receiver. Package events forward the
 * package name and uid under the keys pkg and uid, and user events forward userId. A payload
 * without a package name or a userId is dropped without a message.
 */
package app.hans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import app.listener.ActionCallback;
import app.util.CollectionUtils;
import app.util2.Logger;
import scene.AppEventBus;

import java.util.List;

/**
 * 冻结代理模块外部事件接收与分发
 */
public class HansAppAction implements ActionCallback {
    /**
     * Set only by init and null until then, so registerReceivers and the config reload threads
     * must not run earlier.
     */
    private Context context;
    /**
     * One receiver instance serves both filters registered in registerReceivers, so it tells them
     * apart by action string.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // A missing extra is forwarded as false, so this action always sends message 11 with
            // no delay.
            if ("oplus.intent.action.BATTERY_LOW_POWER_SAVE".equals(action)) {
                boolean isBatteryLow = intent.getBooleanExtra("isBatteryLow", false);
                Bundle params = new Bundle();
                params.putBoolean("isBatteryLow", isBatteryLow);
                HansAppManager.getInstance().sendMessage(11, params, 0L);
            } else if ("oplus.intent.action.KEEP_PACKAGE_ALIVE".equals(action)) {
                Bundle extras = intent.getExtras();
                // Without extras nothing is forwarded. With extras, each missing field falls back
                // to its default (-1 uid, empty strings, false) and setKeepAlive is still called.
                if (extras != null) {
                    int callingUid = extras.getInt("callingUid", -1);
                    String packageName = extras.getString("packageName", "");
                    String configName = extras.getString("configName", "");
                    boolean keepAlive = extras.getBoolean("keepAlive", false);
                    HansAppManager.getInstance().setKeepAlive(callingUid, packageName, configName, keepAlive);
                }
            } else if ("com.oplus.backuprestore.restore_app_end".equals(action)) {
                // A finished app restore asks for a delayed recheck of 300000 rather than an
                // immediate one.
                HansAppManager.getInstance().scheduleRecheck(300_000L);
            }
        }
    };

    /**
     * Returns the single instance made by the holder class, which is initialized on the first
     * call; the JVM does this once even across threads.
     */
    public static HansAppAction getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Keeps the Context before registering, because registerReceivers dereferences it.
     */
    public void init(Context context) {
        this.context = context;
        registerScenes();
        registerReceivers();
    }

    /**
     * 注册关心的事件
     */
    public void registerScenes() {
        // Subscribes this callback to nine scene types, and onAction handles each of them; type 4
        // goes to the config update path.
        AppEventBus.getInstance().register(this, 8);
        AppEventBus.getInstance().register(this, 12);
        AppEventBus.getInstance().register(this, 9);
        AppEventBus.getInstance().register(this, 7);
        AppEventBus.getInstance().register(this, 201);
        AppEventBus.getInstance().register(this, 202);
        AppEventBus.getInstance().register(this, 203);
        AppEventBus.getInstance().register(this, 204);
        AppEventBus.getInstance().register(this, 4);
    }

    public void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("oplus.intent.action.BATTERY_LOW_POWER_SAVE");
        intentFilter.addAction("com.oplus.backuprestore.restore_app_end");
        // The low-power and restore actions are accepted from any sender.
        context.registerReceiver(receiver, intentFilter);
        intentFilter = new IntentFilter();
        intentFilter.addAction("oplus.intent.action.KEEP_PACKAGE_ALIVE");
        // The keep-alive action is registered separately so that only senders holding the given
        // permission can deliver it; with a null scheduler, onReceive runs on the main thread.
        context.registerReceiver(receiver, intentFilter, "com.oplus.permission.safe.APP_MANAGER", null);
    }

    /**
     * Routes a scene event by type. Type 7 sends message 9 delayed by 300000, 201 and 202 forward
     * userId as messages 7 and 8, and types not listed do nothing.
     */
    @Override
    public void onAction(int sceneType, Bundle bundle) {
        Logger.debugAssert("HansAppAction", "HansAppAction execute, sceneType=" + sceneType);
        if (sceneType == 4) {
            handleConfigUpdate(bundle);
            return;
        }
        // 12、8、203 发送消息5;9、204 发送消息6
        packageEvent:
        {
            // Type 12 skips this if and 8 skips the inner one, so both leave the labeled block
            // normally, and 203 leaves it by break packageEvent; all three reach the code after
            // the block. Type 9 skips the switch and 204 breaks only the switch, so both reach the
            // inner package code, which returns.
            if (sceneType != 12) {
                if (sceneType == 7) {
                    HansAppManager.getInstance().sendMessage(9, null, 300_000L);
                    return;
                }
                if (sceneType != 8) {
                    if (sceneType != 9) {
                        switch (sceneType) {
                            case 201:
                                if (bundle != null) {
                                    int userId = bundle.getInt("userId", -1);
                                    // -1 is the default for a missing key, so a bundle without
                                    // userId sends nothing.
                                    if (userId != -1) {
                                        Bundle data = new Bundle();
                                        data.putInt("userId", userId);
                                        HansAppManager.getInstance().sendMessage(7, data, 0L);
                                    }
                                }
                                return;
                            case 202:
                                if (bundle != null) {
                                    int userId = bundle.getInt("userId", -1);
                                    if (userId != -1) {
                                        Bundle data = new Bundle();
                                        data.putInt("userId", userId);
                                        HansAppManager.getInstance().sendMessage(8, data, 0L);
                                    }
                                }
                                return;
                            case 203:
                                break packageEvent;
                            case 204:
                                break;
                            default:
                                return;
                        }
                    }
                    if (bundle != null) {
                        String pkg = bundle.getString("package_name");
                        // uid may be -1 when absent; only an empty or missing package name stops
                        // the message.
                        int uid = bundle.getInt("package_uid", -1);
                        if (!TextUtils.isEmpty(pkg)) {
                            Bundle data = new Bundle();
                            data.putString("pkg", pkg);
                            data.putInt("uid", uid);
                            HansAppManager.getInstance().sendMessage(6, data, 0L);
                        }
                    }
                    return;
                }
            }
        }
        if (bundle != null) {
            String pkg = bundle.getString("package_name");
            int uid = bundle.getInt("package_uid", -1);
            if (!TextUtils.isEmpty(pkg)) {
                Bundle data = new Bundle();
                data.putString("pkg", pkg);
                data.putInt("uid", uid);
                HansAppManager.getInstance().sendMessage(5, data, 0L);
            }
        }
    }

    /**
     * 配置更新
     */
    private void handleConfigUpdate(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // The data list names the configs that changed. Each recognized name starts its own reload
        // thread so the caller is not blocked, and both reloads can run at once.
        List<String> list = bundle.getStringArrayList("data");
        if (CollectionUtils.isEmpty(list)) {
            Logger.warn("HansAppAction", "rom update config info is null");
            return;
        }
        if (list.contains("sys_elsa_config_list")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HansController.getInstance(HansAppAction.this.context).updateHansConfig(false);
                }
            }, "update_hans_config").start();
        }
        if (list.contains("sys_cpulimit_config")) {
            new Thread(new CpuLimitTask()).start();
        }
    }

    /**
     * Runs the cpu set reload on an unnamed thread started by handleConfigUpdate; it reads the
     * outer context, so init must have run.
     */
    private class CpuLimitTask implements Runnable {
        @Override
        public void run() {
            HansController.getInstance(HansAppAction.this.context).updateCpuSetConfig(false);
        }
    }

    private static class InstanceHolder {
        private static final HansAppAction INSTANCE = new HansAppAction();
    }
}
