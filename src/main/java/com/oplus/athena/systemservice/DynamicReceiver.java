/*
 * Turns system signals into numbered messages on an injected Handler. Broadcast receivers, a
 * user-switch observer, an app and activity switch observer and public callbacks for screen, date,
 * package, uid and process events each post a code, most with details in a Bundle. One group of
 * broadcast actions bypasses the Handler and calls clear, memory and reboot actions directly.
 * register() sets up receivers, then observers, then the config listener; when the event bus later
 * delivers event 114, the app switch observer is unregistered and registered again with a freshly
 * built package list. The two observers keep previous-app, previous-activity and last-user state
 * between callbacks.
 */
package com.oplus.athena.systemservice;

import android.app.ActivityManager;
import android.app.UserSwitchObserver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IRemoteCallback;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.ArraySet;

import com.oplus.app.OplusAppEnterInfo;
import com.oplus.app.OplusAppExitInfo;
import com.oplus.app.OplusAppSwitchManager;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;
import com.oplus.athena.systemservice.utils.LiveWallpaperManager;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.config.parser.ConfigLoader;

import app.helper.NativeMethodWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.jalsator.JalsaTorManager2;

import app.listener.ActionCallback;

import app.athena.action.AbnormalMemoryAction;
import app.athena.action.BootMemOptimizer;
import app.athena.action.DeepClearAction;
import app.athena.action.ScreenOffClearAction;
import app.athena.action.SilenceRebootAction;
import app.athena.action.SuperSavingScreenOffClearAction;

import app.util.CollectionUtils;
import app.util2.Logger;
import scene.AppEventBus;
import com.android.internal.os.BackgroundThread;

public class DynamicReceiver implements ActionCallback {
    private final Context mContext;
    /**
     * Target of every message this class posts; the codes sent here are the keys a handler such as
     * DynamicMessageHandler maps to scenes.
     */
    private final Handler mHandler;

    /**
     * Handles the permission-protected actions directly on the receiver's thread rather than
     * posting them to mHandler.
     */
    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.error("DynamicReceiver", "action:" + action);

            // An intent without extras still yields a non-null Bundle, so putString below cannot
            // fail and every action handler gets data.
            Bundle data = intent.getExtras();
            if (data == null) {
                data = new Bundle();
            }

            // The action name travels inside the Bundle so a handler serving more than one action,
            // such as DeepClearAction for DELAYSTART and MSSTART, can tell them apart.
            data.putString("action", action);

            if ("oplus.intent.action.SCROFF_CLEAR".equals(action)) {
                ScreenOffClearAction.getInstance().handleRequest(data);
            } else if ("oplus.intent.action.ABNORMAL_MEMORY".equals(action)) {
                AbnormalMemoryAction.getInstance().handleAbnormalMemory(data);
            } else if ("com.oplus.android.service.DELAYSTART".equals(action)
                    || "com.oplus.android.service.MSSTART".equals(action)) {
                DeepClearAction.getInstance().handleRequest(data);
            } else if ("oplus.intent.action.BOOT_MEM_OPTIMIZE".equals(action)) {
                BootMemOptimizer.getInstance().handleBootOptimize(data);
            } else if ("oplus.intent.action.SUPER_POWER_SAVING_SCROFF_CLEAR".equals(action)) {
                SuperSavingScreenOffClearAction.getInstance().handleRequest(data);
            } else if ("oplus.intent.action.REQUEST_SILENCE_REBOOT".equals(action)) {
                // Unlike the other actions, this one uses a new instance for each request.
                new SilenceRebootAction().requestReboot(data);
            } else if ("oplus.intent.action.REQUEST_MEMORY_COMPRESS".equals(action)) {
                JalsaTorManager2.getInstance().handleCompressRequest(data);
            } else if ("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS".equals(action)) {
                // A config broadcast without the key list is ignored; with one, only the listed
                // keys are passed to reload.
                ArrayList<String> keys = data.getStringArrayList("ROM_UPDATE_CONFIG_LIST");
                if (keys != null) {
                    ConfigLoader.getInstance().reload(keys);
                }
            } else {
                Logger.warn("DynamicReceiver", "unknown action " + action);
            }
        }
    };

    /**
     * Posts 1017 for a started user and 1018 for a stopped one, with the user id under "userId";
     * the id is -1 when the intent lacks the user handle extra.
     */
    private final BroadcastReceiver mUserChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debugAssert("DynamicReceiver", "mUserChangeReceiver: onReceiver  action=" + action);
            if ("android.intent.action.USER_STARTED".equals(action)) {
                int userId = intent.getIntExtra("android.intent.extra.user_handle", -1);
                Message msg = mHandler.obtainMessage();
                msg.what = 1017;
                Bundle data = new Bundle();
                data.putInt("userId", userId);
                msg.setData(data);
                mHandler.sendMessage(msg);
            } else if ("android.intent.action.USER_STOPPED".equals(action)) {
                int userId = intent.getIntExtra("android.intent.extra.user_handle", -1);
                Message msg = mHandler.obtainMessage();
                msg.what = 1018;
                Bundle data = new Bundle();
                data.putInt("userId", userId);
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Pairs each enter event with the state left by earlier callbacks: previousApp and
     * previousActivity are set on exit, previousUid on enter.
     */
    private final OplusAppSwitchManager.OnAppSwitchObserver mAppSwitchObserver = new OplusAppSwitchManager.OnAppSwitchObserver() {
        private String previousApp;
        private int previousUid = -1;
        private String previousActivity;

        public void onAppEnter(OplusAppEnterInfo enterInfo) {
            Bundle data = new Bundle();
            // pre_app_pkgname is the app that last reported an exit, so it is null until the first
            // onAppExit.
            data.putString("pre_app_pkgname", this.previousApp);
            data.putString("next_app_pkgname", enterInfo.targetName);
            data.putBoolean("next_app_first_start", enterInfo.firstStart);

            // Missing uid or pid in the extension Bundle become -1, and that -1 is then stored as
            // previousUid for the next enter.
            int uid = enterInfo.extension.getInt("uid", -1);
            int pid = enterInfo.extension.getInt("pid", -1);

            data.putInt("pre_app_uid", this.previousUid);
            data.putInt("next_app_uid", uid);
            data.putInt("next_app_pid", pid);
            // Updating previousUid here, after it was copied into data, makes the next enter
            // report this app's uid as pre_app_uid.
            this.previousUid = uid;

            Message msg = DynamicReceiver.this.mHandler.obtainMessage();
            msg.what = 1001;
            msg.setData(data);
            DynamicReceiver.this.mHandler.sendMessage(msg);
            Logger.infoAssert("DynamicReceiver", "pre_app:" + this.previousApp + ", next_app:" + enterInfo.targetName + "(" + uid + ")");
        }

        public void onAppExit(OplusAppExitInfo exitInfo) {
            this.previousApp = exitInfo.targetName;
        }

        // Posts 1006 with the activity that last reported an exit as pre_activity, null until the
        // first onActivityExit.
        public void onActivityEnter(OplusAppEnterInfo enterInfo) {
            Bundle data = new Bundle();
            data.putString("pre_activity", this.previousActivity);
            data.putString("next_activity", enterInfo.targetName);
            Message msg = DynamicReceiver.this.mHandler.obtainMessage();
            msg.what = 1006;
            msg.setData(data);
            DynamicReceiver.this.mHandler.sendMessage(msg);
            Logger.infoAssert("DynamicReceiver", "pre_act:" + this.previousActivity + ", next_act:" + enterInfo.targetName);
        }

        public void onActivityExit(OplusAppExitInfo exitInfo) {
            this.previousActivity = exitInfo.targetName;
        }
    };

    /**
     * Both ids start at the current user when this object is created, so a first switch from user
     * 0 to 10 reports last_userid 0.
     */
    private final UserSwitchObserver mUserSwitchObserver = new UserSwitchObserver() {
        private int mLastUserId = NativeMethodWrapper.getCurrentUser();
        private int mCurUserId = NativeMethodWrapper.getCurrentUser();

        // Does not move the ids; it reports the last_userid stored by the preceding
        // onUserSwitching, then registers and refreshes live wallpaper data for the new user.
        @Override
        public void onUserSwitchComplete(int userId) {
            Logger.debugAssert("DynamicReceiver", "onUserSwitchComplete current=" + mCurUserId
                        + ", last=" + mLastUserId + ", my=" + NativeMethodWrapper.getMyUserId());
            Bundle data = new Bundle();
            data.putInt("next_userid", userId);
            data.putInt("last_userid", mLastUserId);
            Message msg = DynamicReceiver.this.mHandler.obtainMessage();
            msg.what = 1010;
            msg.setData(data);
            DynamicReceiver.this.mHandler.sendMessage(msg);
            LiveWallpaperManager.getInstance().addWallpaperRegister(userId);
            LiveWallpaperManager.getInstance().updateLiveWallpaperInfo(mContext);
        }

        @Override
        public void onUserSwitching(int userId, IRemoteCallback reply) throws RemoteException {
            // Acknowledges the switch callback immediately and leaves the work to the posted
            // message; a null reply is simply skipped.
            if (reply != null) {
                reply.sendResult(null);
            }

            // Shifts the ids so the previous current user becomes the last one, e.g. current 0
            // then switch to 10 gives last 0 and current 10, then 1009 is posted.
            mLastUserId = mCurUserId;
            mCurUserId = userId;
            Logger.info("DynamicReceiver", "user switching current=" + mCurUserId
                    + ", last=" + mLastUserId + ", my=" + NativeMethodWrapper.getMyUserId());
            Bundle data = new Bundle();
            data.putInt("next_userid", userId);
            data.putInt("last_userid", mLastUserId);

            Message msg = DynamicReceiver.this.mHandler.obtainMessage();
            msg.what = 1009;
            msg.setData(data);
            DynamicReceiver.this.mHandler.sendMessage(msg);
        }
    };

    public DynamicReceiver(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;

        // Called only for its effect of creating the shared background thread if it does not exist
        // yet; the returned thread is not kept.
        BackgroundThread.get();
    }

    /**
     * Merges the suffixed mini-program names with the action-clear config names into a set, so
     * duplicates appear once and the resulting list order is not kept.
     */
    private List<String> collectPackageNames() {
        Set<String> nameSet = new ArraySet();

        List<String> names = buildNameListWithSuffixes();
        if (!CollectionUtils.isEmpty(names)) {
            nameSet.addAll(names);
        }

        List<String> optionList = ClearConfigHelper.getInstance().getActClearConfigNames();
        nameSet.addAll(optionList);
        return new ArrayList(nameSet);
    }

    /**
     * For each mini-program class name, adds the bare name and one entry per numeric suffix in the
     * configured range, default 1:9. Example: names Foo and Bar with range 1:2 give Foo, Foo1,
     * Foo2, Bar, Bar1, Bar2. A reversed range or a null source list gives an empty list.
     */
    public static List<String> buildNameListWithSuffixes() {
        List<String> allPackages = new ArrayList();

        int[] suffixes = parseRange(ClearConfigHelper.getInstance().getCompressRatio(), "1:9");
        if (suffixes.length != 2) {
            Logger.error("OplusClearSystemService ", "The length of suffixes is not 2");
            return allPackages;
        }

        int minSuffix = suffixes[0];
        int maxSuffix = suffixes[1];
        // This also catches the 0..-1 result parseRange returns when neither string parses, so
        // that case logs and yields no names.
        if (minSuffix > maxSuffix) {
            Logger.error("OplusClearSystemService ", "minSuffix " + minSuffix + " more than maxSuffix " + maxSuffix);
            return allPackages;
        }

        List<String> sortedList = StartupFilterManager.getInstance().getMiniProgramClassList();
        if (sortedList == null) {
            return allPackages;
        }

        for (String packageName : sortedList) {
            allPackages.add(packageName);

            for (int i = minSuffix; i <= maxSuffix; ++i) {
                allPackages.add(packageName + i);
            }
        }

        return allPackages;
    }

    // Parses "min:max"; falls back to defaultString, then to the empty range 0..-1.
    private static int[] parseRange(String input, String defaultString) {
        int[] result = new int[2];
        // Extra fields are ignored, so "2:5:7" yields 2..5, while a string without a colon throws
        // on split[1] and falls to the default.
        String[] split = input.split(":");

        try {
            result[0] = Integer.parseInt(split[0]);
            result[1] = Integer.parseInt(split[1]);
        } catch (Exception e) {
            Logger.errorThrowable("OplusClearSystemService ", "range:" + input + " split error", e);

            // The first attempt may have set result[0] before failing on result[1], so the
            // fallback rewrites both slots, or resets both to 0..-1 if the default also fails.
            try {
                split = defaultString.split(":");
                result[0] = Integer.parseInt(split[0]);
                result[1] = Integer.parseInt(split[1]);
            } catch (Exception e2) {
                Logger.errorThrowable("OplusClearSystemService ", "defaultRange:" + defaultString + " split error", e2);
                result[0] = 0;
                result[1] = -1;
            }
        }

        return result;
    }

    /**
     * Maps package events to codes: a reinstall add posts 1007 and a reinstall remove posts
     * nothing; a plain add posts 1003 and remove 1004; multi-app add posts 1011 and remove 1012.
     * Plain and multi-app events are skipped when the package name is empty, but the reinstall add
     * is not.
     */
    private void handlePackageEvent(String packageName, int uid, String action, boolean isReInstall) {
        if ("android.intent.action.PACKAGE_ADDED".equals(action) || "android.intent.action.PACKAGE_REMOVED".equals(action)) {
            if (isReInstall) {
                if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
                    Message message = this.mHandler.obtainMessage();
                    message.what = 1007;
                    Bundle data = new Bundle();
                    data.putString("package_name", packageName);
                    data.putInt("package_uid", uid);
                    message.setData(data);
                    this.mHandler.sendMessage(message);
                }
            } else if (!TextUtils.isEmpty(packageName)) {
                Message msg = this.mHandler.obtainMessage();
                if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
                    msg.what = 1003;
                } else {
                    msg.what = 1004;
                }
                Bundle data = new Bundle();
                data.putString("package_name", packageName);
                data.putInt("package_uid", uid);
                msg.setData(data);
                this.mHandler.sendMessage(msg);
            }
        } else if (("oplus.intent.action.MULTI_APP_PACKAGE_ADDED".equals(action) || "oplus.intent.action.MULTI_APP_PACKAGE_REMOVED".equals(action)) && !TextUtils.isEmpty(packageName)) {
            Message msg = this.mHandler.obtainMessage();
            if ("oplus.intent.action.MULTI_APP_PACKAGE_ADDED".equals(action)) {
                msg.what = 1011;
            } else {
                msg.what = 1012;
            }
            Bundle data = new Bundle();
            data.putString("package_name", packageName);
            // The multi-app uid is offset before posting, e.g. uid 10123 is sent as 99910123.
            data.putInt("package_uid", uid + 99900000);
            msg.setData(data);
            this.mHandler.sendMessage(msg);
        }
    }

    private void registerUserSwitchObserver2() {
        Logger.info("DynamicReceiver", "initUserSwitchObserver()");

        try {
            // The observer is registered under this package name joined to the caller's user id;
            // any failure is only logged, so register() carries on with the remaining setup.
            ActivityManager.getService().registerUserSwitchObserver(this.mUserSwitchObserver, this.mContext.getPackageName() + "_" + NativeMethodWrapper.getMyUserId());
        } catch (Exception e) {
            Logger.info("DynamicReceiver", "register user switch observer get error: " + e);
        }

    }

    private void onConfigUpdated() {
        Logger.debugAssert("DynamicReceiver", "on config updated");
        // Drops the registration made with the old package list before refreshClearRules registers
        // the same observer with the new one.
        this.unregisterAppSwitchObserver();
        this.refreshClearRules();
    }

    private void refreshClearRules() {
        List<String> packageNames = this.collectPackageNames();
        // The app switch observer is registered for the names from collectPackageNames, so its
        // callbacks are limited to the configured clear and mini-program packages.
        AthenaAmManagerProxy.getInstance().registerAppSwitchObserver(null, packageNames, this.mAppSwitchObserver);
    }

    private void unregisterAppSwitchObserver() {
        AthenaAmManagerProxy.getInstance().unregisterAppSwitchObserver(this.mAppSwitchObserver);
    }

    @Override
    public void onAction(int what, Bundle args) {
        if (what == 114) {
            this.onConfigUpdated();
        }

    }

    /**
     * Order matters: the config listener comes last, so a config update cannot unregister the app
     * switch observer before setupObservers has registered it.
     */
    public void register() {
        this.registerActionReceivers();
        this.setupObservers();
        this.registerConfigListener();
    }

    public void registerActionReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("oplus.intent.action.SCROFF_CLEAR");
        filter.addAction("oplus.intent.action.ABNORMAL_MEMORY");
        filter.addAction("com.oplus.android.service.DELAYSTART");
        filter.addAction("com.oplus.android.service.MSSTART");
        filter.addAction("oplus.intent.action.BOOT_MEM_OPTIMIZE");
        filter.addAction("oplus.intent.action.SUPER_POWER_SAVING_SCROFF_CLEAR");
        filter.addAction("oplus.intent.action.REQUEST_SILENCE_REBOOT");
        filter.addAction("oplus.intent.action.REQUEST_MEMORY_COMPRESS");
        filter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        // Broadcasts reach mActionReceiver only from senders holding the given permission; the
        // null scheduler runs onReceive on the main thread.
        this.mContext.registerReceiver(this.mActionReceiver, filter, "oplus.permission.OPLUS_COMPONENT_SAFE", null);
        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction("android.intent.action.USER_STARTED");
        userFilter.addAction("android.intent.action.USER_STOPPED");
        // Registered for all users so start and stop broadcasts arrive for every user, not only
        // the one this process runs as.
        this.mContext.registerReceiverForAllUsers(this.mUserChangeReceiver, userFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", null);
    }

    public void setupObservers() {
        this.registerUserSwitchObserver2();
        this.refreshClearRules();
    }

    public void onDateChanged() {
        Logger.debugAssert("DynamicReceiver", "date changed");
        // Posts 1008 without data.
        this.mHandler.sendEmptyMessage(1008);
    }

    /**
     * A null event is ignored; missing keys give a null name or action, uid 0 and isReInstall
     * false, and a null action matches no branch, so nothing is posted.
     */
    public void onPackageChanged(Bundle event) {
        if (event == null) {
            return;
        }

        String packageName = event.getString("pkgName");
        int uid = event.getInt("uid");
        String action = event.getString("action");
        boolean isReInstall = event.getBoolean("isReInstall");
        this.handlePackageEvent(packageName, uid, action, isReInstall);
    }

    /**
     * Posts 1016 with the killed process's uid and pid under k_uid and k_pid.
     */
    public void onProcessKilled(int pid, int uid) {
        Message msg = this.mHandler.obtainMessage();
        msg.what = 1016;
        Bundle data = new Bundle();
        data.putInt("k_uid", uid);
        data.putInt("k_pid", pid);
        msg.setData(data);
        this.mHandler.sendMessage(msg);
    }

    /**
     * Posts 1005 when the screen turns on and 1002 when it turns off, both without data.
     */
    public void onScreenStateChanged(boolean isOn) {
        if (isOn) {
            Logger.debugAssert("DynamicReceiver", "screenOn");
            this.mHandler.sendEmptyMessage(1005);
        } else {
            Logger.debugAssert("DynamicReceiver", "screenOff");
            this.mHandler.sendEmptyMessage(1002);
        }

    }

    /**
     * Posts 1013 with the stopped uid under k_uid.
     */
    public void onUidStopped(int uid) {
        Message msg = this.mHandler.obtainMessage();
        msg.what = 1013;
        Bundle data = new Bundle();
        data.putInt("k_uid", uid);
        msg.setData(data);
        this.mHandler.sendMessage(msg);
    }

    /**
     * Posts 1015 with the frozen uid under k_uid; isSticky is not sent with the message.
     */
    public void onUidFrozen(int uid, boolean isSticky) {
        Message msg = this.mHandler.obtainMessage();
        msg.what = 1015;
        Bundle data = new Bundle();
        data.putInt("k_uid", uid);
        msg.setData(data);
        this.mHandler.sendMessage(msg);
    }

    /**
     * Posts 1014 with the unfrozen uid under k_uid; isSticky is not sent with the message.
     */
    public void onUidUnfrozen(int uid, boolean isSticky) {
        Message msg = this.mHandler.obtainMessage();
        msg.what = 1014;
        Bundle data = new Bundle();
        data.putInt("k_uid", uid);
        msg.setData(data);
        this.mHandler.sendMessage(msg);
    }

    public void registerConfigListener() {
        AppEventBus.getInstance().register(this, 114);
    }
}
