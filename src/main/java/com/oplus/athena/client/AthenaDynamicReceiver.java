/*
 * Turns system broadcasts, an SMS-default settings observer, app switch callbacks and
 * process-death callbacks into Messages for one MessageCodeHandler. Each callback picks a numeric
 * `what` code, copies the useful intent extras into a Bundle and posts it, so all handling runs on
 * the handler's thread, not the caller's. After construction, start() registers receivers, then
 * observers, then the config listener. When a config update (event 301) arrives, the app switch
 * observer is unregistered and registered again. State kept here is small: a shutdown flag and,
 * inside the app switch observer, the last exited app.
 */
package com.oplus.athena.client;

import android.app.ActivityManager;
import android.app.IProcessObserver;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;

import com.oplus.app.OplusAppEnterInfo;
import com.oplus.app.OplusAppExitInfo;
import com.oplus.app.OplusAppSwitchConfig;
import com.oplus.app.OplusAppSwitchManager;

import app.helper.BundleWrapper;
import app.helper.IntentExtras;

import app.listener.ActionCallback;

import app.util2.Logger;

import java.util.ArrayList;

import scene.AppEventBus;

public class AthenaDynamicReceiver implements ActionCallback {

    private final Context context;
    /**
     * Every callback in this class posts to this handler; it is also the Handler the SMS observer
     * is built with.
     */
    private final MessageCodeHandler handler;

    /**
     * Set to true the first time a shutdown broadcast arrives; nothing in this class resets it.
     */
    private boolean shuttingDown;

    /**
     * Stays null until initSmsObserver runs; it is then registered on the SMS default setting URI.
     */
    private DefaultSmsObserver smsObserver = null;

    /**
     * Registered four times with different filters; every action in those filters lands here. An
     * action with no branch below, such as ROM_APP_CHANGE or USER_FOREGROUND, is received but
     * posts no message.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                handler.sendEmptyMessage(2);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                handler.sendEmptyMessage(5);
            } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                // The shutdown message (7) is posted on every shutdown broadcast, not only the
                // first; the flag just records that one was seen.
                if (!shuttingDown) {
                    shuttingDown = true;
                }
                // obtainMessage reuses a pooled Message already targeted at this handler, so
                // sendMessage needs no target.
                Message message = handler.obtainMessage();
                message.what = 7;
                handler.sendMessage(message);
            } else if ("android.intent.action.OPLUS_GUARD_ELF_MONITOR_FORCESTOP".equals(action)) {
                // Force-stop reports forward both the type string and the package list as code
                // 101.
                String type = IntentExtras.getStringExtra(intent, "type");
                ArrayList<String> data =
                        IntentExtras.getStringArrayListExtra(intent, "data");
                Message msg = handler.obtainMessage();
                msg.what = 101;
                Bundle values = new Bundle();
                BundleWrapper.putString(values, "type", type);
                BundleWrapper.putStringArrayList(values, "data", data);
                msg.setData(values);
                handler.sendMessage(msg);
            } else if ("android.intent.action.OPLUS_GUARD_ELF_COUNT_RESTRICT_LIST"
                    .equals(action)) {
                ArrayList<String> data =
                        IntentExtras.getStringArrayListExtra(intent, "data");
                Message msg = handler.obtainMessage();
                msg.what = 102;
                Bundle values = new Bundle();
                BundleWrapper.putStringArrayList(values, "data", data);
                msg.setData(values);
                handler.sendMessage(msg);
            } else if ("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS".equals(action)) {
                ArrayList<String> data =
                        IntentExtras.getStringArrayListExtra(intent, "ROM_UPDATE_CONFIG_LIST");
                Message msg = handler.obtainMessage();
                msg.what = 103;
                Bundle values = new Bundle();
                BundleWrapper.putStringArrayList(values, "data", data);
                msg.setData(values);
                handler.sendMessage(msg);
            } else if ("android.intent.action.OPLUS_GUARD_ELF_SCREENON_WAKELOCK"
                    .equals(action)) {
                ArrayList<String> data = intent
                        .getStringArrayListExtra("data");
                // The boolean becomes 1 or 0 under the same key; a missing extra counts as false
                // and gives 0.
                int screenOn = (intent.getBooleanExtra("isScreenLocked",
                        false)) ? 1 : 0;
                Message msg = handler.obtainMessage();
                msg.what = 104;
                Bundle values = new Bundle();
                BundleWrapper.putStringArrayList(values, "data", data);
                values.putInt("isScreenLocked", screenOn);
                msg.setData(values);
                handler.sendMessage(msg);
            } else if ("com.oplus.action.RECONFIRM_PLAYER".equals(action)) {
                String mStrPkgName = intent.getStringExtra("PkgName");
                // With no PkgName extra nothing is posted, so the handler never sees code 105
                // without a package.
                if (null != mStrPkgName) {
                    Bundle values = new Bundle();
                    BundleWrapper.putString(values, "PkgName", mStrPkgName);
                    Message msg = handler.obtainMessage();
                    msg.what = 105;
                    msg.setData(values);
                    handler.sendMessage(msg);
                }
            } else if ("android.intent.action.OPLUS_GUARDELF_AUDIO_STATE_DETECTED"
                    .equals(action)) {
                Message msg = handler.obtainMessage();
                msg.what = 106;
                handler.sendMessage(msg);
            } else if ("android.telecom.action.DEFAULT_DIALER_CHANGED".equals(action)) {
                // Code 108 is also posted by DefaultSmsObserver, so dialer and SMS default changes
                // share one handler path.
                handler.sendEmptyMessage(108);
            } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                handler.sendEmptyMessage(107);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                handler.sendEmptyMessage(109);
            } else if (Intent.ACTION_USER_UNLOCKED.equals(action)) {
                handler.sendEmptyMessage(110);
            }

        }
    };

    /**
     * Registered for all users; gets install, uninstall and multi-app install events that carry a
     * package: data URI.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.debugAssert("AthenaDynamicReceiver",
                    "mPackageChangeReceiver: onReceiver  action=" + action);

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // The package name lives only in the data URI; for "package:com.example.app" the
                // scheme-specific part is "com.example.app".
                if (intent.getData() == null) {
                    return;
                }
                String packageName = intent.getData().getSchemeSpecificPart();
                int uid = IntentExtras.getIntExtra(intent, Intent.EXTRA_UID, -1);

                // An app update sends REMOVED and then ADDED, both with EXTRA_REPLACING set. Only
                // the ADDED one posts code 8, so an update is never treated as an uninstall
                // followed by an install.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        Message message = handler.obtainMessage();
                        message.what = 8;
                        Bundle bundle = new Bundle();
                        BundleWrapper.putString(bundle, "package_name", packageName);
                        BundleWrapper.putInt(bundle, "package_uid", uid);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                    return;
                }
                // An empty package name posts nothing; otherwise ADDED gives code 3 and REMOVED
                // gives code 4.
                if (!TextUtils.isEmpty(packageName)) {
                    Message message = handler.obtainMessage();
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        message.what = 3;
                    } else {
                        message.what = 4;
                    }
                    Bundle bundle = new Bundle();
                    BundleWrapper.putString(bundle, "package_name", packageName);
                    BundleWrapper.putInt(bundle, "package_uid", uid);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            } else if ("oplus.intent.action.MULTI_APP_PACKAGE_ADDED".equals(action)
                    || "oplus.intent.action.MULTI_APP_PACKAGE_REMOVED".equals(action)) {
                if (intent.getData() != null) {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    // A missing EXTRA_UID gives -1 before the offset below is added.
                    int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                    if (!TextUtils.isEmpty(packageName)) {
                        Message message = handler.obtainMessage();
                        if ("oplus.intent.action.MULTI_APP_PACKAGE_ADDED".equals(action)) {
                            message.what = 203;
                        } else {
                            message.what = 204;
                        }
                        Bundle bundle = new Bundle();
                        BundleWrapper.putString(bundle, "package_name", packageName);
                        // The uid is shifted by 99900000 before posting: uid 10123 becomes
                        // 99910123, and a missing uid (-1) becomes 99899999.
                        BundleWrapper.putInt(bundle, "package_uid",
                                uid + 99900000);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                }
            }
        }
    };

    /**
     * Registered for all users; a missing EXTRA_USER_HANDLE is posted as userId -1.
     */
    private final BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Logger.debugAssert("AthenaDynamicReceiver",
                    "mUserChangeReceiver: onReceiver  action=" + action);

            if (Intent.ACTION_USER_STARTED.equals(action)) {
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
                Message message = handler.obtainMessage();
                message.what = 201;
                Bundle bundle = new Bundle();
                BundleWrapper.putInt(bundle, "userId", userId);
                message.setData(bundle);
                handler.sendMessage(message);
            } else if (Intent.ACTION_USER_STOPPED.equals(action)) {
                int userId = IntentExtras.getIntExtra(intent, Intent.EXTRA_USER_HANDLE,
                        -1);
                Message message = handler.obtainMessage();
                message.what = 202;
                Bundle bundle = new Bundle();
                BundleWrapper.putInt(bundle, "userId", userId);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Kept in a field so onConfigUpdated can unregister and re-register the same instance.
     */
    private final OplusAppSwitchManager.OnAppSwitchObserver appSwitchObserver =
            new OplusAppSwitchManager.OnAppSwitchObserver() {
                // Only onAppExit sets this, so onAppEnter reports the app that last left the
                // foreground; it is null before the first exit.
                private String previousApp;

                @Override
                public void onActivityEnter(OplusAppEnterInfo enterInfo) {
                }

                @Override
                public void onActivityExit(OplusAppExitInfo exitInfo) {
                }

                @Override
                public void onAppEnter(OplusAppEnterInfo enterInfo) {
                    Bundle data = new Bundle();
                    BundleWrapper.putString(data, "pre_app_pkgname", previousApp);
                    BundleWrapper.putString(data, "next_app_pkgname", enterInfo.targetName);
                    BundleWrapper.putBoolean(data, "next_app_first_start", enterInfo.firstStart);

                    // uid and pid come from the enter info's extension bundle; either one is -1
                    // when missing.
                    int uid = BundleWrapper.getInt(enterInfo.extension, "uid", -1);
                    int pid = BundleWrapper.getInt(enterInfo.extension, "pid", -1);
                    BundleWrapper.putInt(data, "next_app_uid", uid);
                    BundleWrapper.putInt(data, "next_app_pid", pid);

                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.setData(data);
                    handler.sendMessage(message);

                    Logger.info("AthenaDynamicReceiver", "pre_app:" + previousApp
                            + ", next_app:" + enterInfo.targetName
                            + '(' + uid + '|' + pid + ')');
                }

                @Override
                public void onAppExit(OplusAppExitInfo exitInfo) {
                    // Updated before the bundle is built, so code 9 carries the app that just
                    // exited and the next onAppEnter reuses it.
                    previousApp = exitInfo.targetName;

                    Bundle data = new Bundle();
                    BundleWrapper.putString(data, "pre_app_pkgname", previousApp);

                    Message message = handler.obtainMessage();
                    message.what = 9;
                    message.setData(data);
                    handler.sendMessage(message);

                    Logger.info("AthenaDynamicReceiver",
                            "app exit, pre_app: " + previousApp);
                }
            };

    /**
     * Only the camerastate action is acted on; a null intent is ignored before the action is read.
     */
    private final BroadcastReceiver cameraStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Logger.debugAssert("AthenaDynamicReceiver",
                    "cameraStateReceiver: onReceiver  action=" + action);
            if ("oplus.intent.action.camerastate".equals(action)) {
                handleCameraState(intent);
            }
        }
    };

    /**
     * Of the process callbacks, only onProcessDied posts anything. These arrive on a binder
     * thread, and the Message moves the work onto the handler's thread.
     */
    private IProcessObserver processObserver = new IProcessObserver.Stub() {

        @Override
        public void onForegroundActivitiesChanged(int pid, int uid,
                boolean foregroundActivities) {
        }

        @Override
        public void onProcessDied(int pid, int uid) {
            Message msg = handler.obtainMessage();
            msg.what = 12;
            Bundle values = new Bundle();
            values.putInt("pid", pid);
            values.putInt("uid", uid);
            msg.setData(values);
            handler.sendMessage(msg);
        }

        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
        }

        @Override
        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName,
                String processName) {
        }
    };

    /**
     * Registers nothing itself; start() must be called before any event reaches the handler.
     */
    public AthenaDynamicReceiver(Context context, MessageCodeHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * State 0 (open) posts code 10 and state 3 (close) posts code 11; states 1, 2, a missing extra
     * (-1) or any other value post nothing but are still logged.
     */
    private void handleCameraState(Intent intent) {
        String pkgName = intent.getStringExtra("packageName");
        int cameraState = intent.getIntExtra("cameraState", -1);
        if (cameraState == 0) {
            Bundle data = new Bundle();
            data.putString("pkg", pkgName);
            Message message = handler.obtainMessage();
            message.what = 10;
            message.setData(data);
            handler.sendMessage(message);
        } else if (cameraState == 3) {
            Bundle data = new Bundle();
            data.putString("pkg", pkgName);
            Message message = handler.obtainMessage();
            message.what = 11;
            message.setData(data);
            handler.sendMessage(message);
        }
        Logger.debugAssert("AthenaDynamicReceiver",
                "handleCameraState pkg=" + pkgName + ", state=" + cameraStateName(cameraState));
    }

    /**
     * Only config-update events (301) are acted on; any other action id is ignored.
     */
    @Override
    public void onAction(int actionId, Bundle params) {
        if (actionId == 301) {
            onConfigUpdated();
        }
    }

    /**
     * Receivers go first, then the SMS and app switch observers, and last the listener whose
     * updates re-register the app switch observer.
     */
    public void start() {
        registerReceivers();
        registerObservers();
        registerConfigListener();
    }

    /**
     * Every receiver requires the sender to hold the OPLUS_COMPONENT_SAFE permission, so
     * broadcasts from apps without it are not delivered.
     */
    public void registerReceivers() {
        // Package added / removed
        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageIntentFilter.addAction("oplus.intent.action.MULTI_APP_PACKAGE_ADDED");
        packageIntentFilter.addAction("oplus.intent.action.MULTI_APP_PACKAGE_REMOVED");
        // Package broadcasts carry a package: URI, and a filter without this scheme would not
        // match them. A filter with a data scheme also drops these actions when they are sent
        // without data.
        packageIntentFilter.addDataScheme("package");
        // Registered for UserHandle.ALL so installs and removals in other users are seen, not only
        // in the user this runs as.
        context.registerReceiverAsUser(packageReceiver, UserHandle.ALL,
                packageIntentFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", null);

        //user start, user stop
        IntentFilter userIntentFilter = new IntentFilter();
        userIntentFilter.addAction(Intent.ACTION_USER_STARTED);
        userIntentFilter.addAction(Intent.ACTION_USER_STOPPED);
        context.registerReceiverAsUser(userReceiver, UserHandle.ALL,
                userIntentFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", null);

        IntentFilter eventIntentFilter = new IntentFilter();
        eventIntentFilter.addAction("oplus.intent.action.ROM_APP_CHANGE");
        eventIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        eventIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        eventIntentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        eventIntentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
        context.registerReceiver(eventReceiver,
                eventIntentFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", null, 2);

        // Despite its name this filter carries several unrelated actions; all of them go to
        // eventReceiver like the other event filters.
        IntentFilter actionShutDownFilter = new IntentFilter();
        actionShutDownFilter.addAction(Intent.ACTION_SHUTDOWN);
        actionShutDownFilter.addAction("android.intent.action.OPLUS_GUARD_ELF_MONITOR_FORCESTOP");
        actionShutDownFilter.addAction("android.intent.action.OPLUS_GUARD_ELF_SCREENON_WAKELOCK");
        actionShutDownFilter.addAction("android.intent.action.OPLUS_GUARDELF_AUDIO_STATE_DETECTED");
        actionShutDownFilter.addAction("android.telecom.action.DEFAULT_DIALER_CHANGED");
        actionShutDownFilter.addAction("android.intent.action.OPLUS_GUARD_ELF_COUNT_RESTRICT_LIST");
        actionShutDownFilter.addAction("com.oplus.action.RECONFIRM_PLAYER");
        actionShutDownFilter.addAction(Intent.ACTION_DATE_CHANGED);
        context.registerReceiver(eventReceiver, actionShutDownFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE", null, 2);


        IntentFilter actionRomUpdateConfigFilter = new IntentFilter();
        actionRomUpdateConfigFilter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        context.registerReceiver(eventReceiver, actionRomUpdateConfigFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE", null, 2);

        IntentFilter bootCompleteFilter = new IntentFilter();
        bootCompleteFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        bootCompleteFilter.addAction(Intent.ACTION_USER_UNLOCKED);
        context.registerReceiver(eventReceiver, bootCompleteFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE", null, 2);

        // camera state: open, close
        IntentFilter cameraStateFilter = new IntentFilter();
        cameraStateFilter.addAction("oplus.intent.action.camerastate");
        // Registered without the flags argument the other eventReceiver registrations pass.
        context.registerReceiver(cameraStateReceiver, cameraStateFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE", null);
        // process died
        try {
            // If this remote call fails, the trace is printed and the receivers above stay
            // registered; only process-death messages (12) are lost.
            ActivityManager.getService().registerProcessObserver(processObserver);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Register observers.
     */
    public void registerObservers() {
        initSmsObserver();
        registerAppSwitchObserver2();
    }

    /**
     * Any failure while building or registering the observer is logged and swallowed, so start()
     * goes on to register the app switch observer.
     */
    private void initSmsObserver() {
        try {
            // Built with the handler, so onChange runs on the handler's thread.
            smsObserver = new DefaultSmsObserver(handler);
            registerSmsDefaultObserver();
        } catch (Exception e) {
            Logger.debugAssert("AthenaDynamicReceiver", "init pip callback error :" + e);
        }
    }

    public void registerConfigListener() {
        // Subscribes to event 301; AppEventBus calls back through onAction.
        AppEventBus.getInstance().register(this, 301);
    }

    private void onConfigUpdated() {
        Logger.debugAssert("AthenaDynamicReceiver", "on config updated");
        // Unregistering first keeps the same observer from being registered twice when a config
        // update arrives.
        unregisterAppSwitchObserver2();
        registerAppSwitchObserver2();
    }

    private void registerSmsDefaultObserver() {
        ContentResolver resolver = context.getContentResolver();
        // notifyForDescendants is false, so only changes to this exact settings URI trigger
        // onChange.
        resolver.registerContentObserver(Settings.Secure.getUriFor("sms_default_application"),
                false, smsObserver);
    }

    private void registerAppSwitchObserver2() {
        OplusAppSwitchConfig appSwitchConfig = new OplusAppSwitchConfig();
        appSwitchConfig.addAppConfig(2, null);
        OplusAppSwitchManager.getInstance().registerAppSwitchObserver(context,
                appSwitchObserver, appSwitchConfig);
    }

    private void unregisterAppSwitchObserver2() {
        OplusAppSwitchManager.getInstance().unregisterAppSwitchObserver(context, appSwitchObserver);
    }

    /**
     * Used only to make the camera state log line readable; unknown values print STATE_UNKNOWN.
     */
    private String cameraStateName(int state) {
        switch (state) {
            case 1:
                return "CAMERA_STATE_ACTIVE";
            case 3:
                return "CAMERA_STATE_CLOSE";
            case 2:
                return "CAMERA_STATE_IDLE";
            case 0:
                return "CAMERA_STATE_OPEN";
            default:
                return "STATE_UNKNOWN";
        }
    }

    /**
     * Inner class, so `handler` in onChange is the outer field, the same object passed to the
     * constructor.
     */
    private class DefaultSmsObserver extends ContentObserver {

        DefaultSmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Removing a pending 108 first collapses a burst of settings changes into one queued
            // message from this path.
            handler.removeMessages(108);
            handler.sendEmptyMessage(108);
        }
    }
}
