/*
 * Answers, for a numeric state id, the list of AppCareInfo entries for apps in that state. The
 * constructor fills a SparseArray that maps each id to a method reference, and getStates and
 * getStatesByIds look the id up and call that supplier. The provider stores no results, so each
 * request calls the supplier again. Most suppliers hand straight off to one query in
 * SystemResState or another helper. A few read thresholds from ClearConfigHelper preferences,
 * filter the list or remove duplicates first.
 */
package com.oplus.athena.systemservice.state;

import android.content.Context;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.oplus.app.OplusAppInfo;

import app.helper.DependUtils;

import app.cleaner.SystemResState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import widget.WidgetUtils;


import process.info.AppCareInfo;

import traffic.monitor.TrafficMonitor;

import app.clear.ClearConfigHelper;

import app.helper.NativeMethodWrapper;

import recent.task.MiniProgramRecentTaskProvider;

import app.cleaner.AppDependHelper;

import app.util.CollectionUtils;

public class SystemStateProvider {
    private Context context;
    /**
     * Filled once by registerSuppliers from the constructor; ids without an entry, such as 4, have
     * no supplier.
     */
    private SparseArray<StateSupplier> stateSuppliers;

    public SystemStateProvider(Context context) {
        this.context = context;
        registerSuppliers();
    }

    private List<AppCareInfo> getForegroundStates() {
        return TrafficMonitor.getInstance().getDownloadingTrafficList();
    }

    private List<AppCareInfo> getBackgroundStates() {
        return SystemResState.getNonWhitelistedDepends();
    }

    private List<AppCareInfo> getHomeStates() {
        return DependUtils.getAllPackageUsers();
    }

    private List<AppCareInfo> getServiceStates() {
        return SystemResState.getSystemDepends();
    }

    private List<AppCareInfo> getInstalledStates() {
        return WidgetUtils.getWidgetDepends(context);
    }

    private List<AppCareInfo> getAudioStates() {
        return SystemResState.getBluetoothDepends();
    }

    private List<AppCareInfo> getNetworkStates() {
        // Picture-in-picture has no query on the host; StateManager keeps it from the events.
        return new ArrayList<>();
    }

    private List<AppCareInfo> getActiveStates() {
        return SystemResState.getAudioAppDepends(context);
    }

    private List<AppCareInfo> getRecentStates() {
        return SystemStateManager.getInstance().getLruApps();
    }

    private List<AppCareInfo> getRecentlyUsedStates() {
        // Number of recent apps to fetch, read from the preference
        // state_recent_used_app_count_threshold with 3 passed as the default, then handed to
        // getRecentAppInfos.
        int previousIndex = ClearConfigHelper.getInstance().getPrefInt("state_recent_used_app_count_threshold", 3);
        // A new provider is built on every call, bound to the user that NativeMethodWrapper
        // reports as current.
        MiniProgramRecentTaskProvider recentTaskProvider = new MiniProgramRecentTaskProvider(NativeMethodWrapper.getCurrentUser());
        return recentTaskProvider.getRecentAppInfos(previousIndex);
    }

    private List<AppCareInfo> getCachedStates() {
        return SystemResState.getNotificationDepends();
    }

    private List<AppCareInfo> getPreviousStates() {
        return SystemResState.getForegroundDepends(context);
    }

    private List<AppCareInfo> getTaskStates() {
        List<OplusAppInfo> appList = DependUtils.getTopAppInfos(context);
        Stream<OplusAppInfo> stream = appList.stream();
        // Keeps only entries whose taskId is positive, drops duplicates by equals, then asks
        // AppDependHelper for the depends of what remains.
        List<OplusAppInfo> taskList = stream.filter(
                appInfo -> hasTask(appInfo)
        ).distinct().collect(Collectors.toList());
        return AppDependHelper.getAppDepends(taskList);
    }

    private List<AppCareInfo> getDependentTaskStates() {
        // Time window for recently killed apps, read from the preference
        // state_unit_task_depends_mills_threshold; the default 2 * 3600 * 1_000L is 7,200,000 ms,
        // which is two hours.
        long expirationMillis = ClearConfigHelper.getInstance().getPrefLong("state_unit_task_depends_mills_threshold", 2 * 3600 * 1_000L);
        List<AppCareInfo> relaunchAppList = AppDependHelper.getRecentKillDepends(context, expirationMillis);
        // Duplicates are removed by equals, and the first occurrences keep their original order.
        return relaunchAppList.stream().distinct().collect(Collectors.toList());
    }

    private List<AppCareInfo> getLaunchStates() {
        return SystemResState.getGpsDepends();
    }

    private List<AppCareInfo> getActiveDependStates() {
        return SystemResState.getVpnDepends();
    }

    private List<AppCareInfo> getMediaStates() {
        return SystemResState.getPerceptibleDepends();
    }

    // Maps each state id to the supplier of its app list: 1 top apps, 2 foreground services,
    // 3 downloading, 5 input method, 6 launcher, 7 audio, 8 top tasks, 9 widgets, 10 default sms,
    // 11 default dialer, 12 wallpaper, 13 picture-in-picture, 14 bluetooth, 15 vpn, 16 navigation,
    // 17 screen recording, 18 recently used, 19 recent (lru), 20 common, 21 task depends,
    // 22 visible (floating) windows.
    private void registerSuppliers() {
        // Each put binds an id to a method reference on this instance, so a supplier reads this
        // object's context at the moment it is invoked.
        stateSuppliers = new SparseArray<>();
        stateSuppliers.put(1, this::getPreviousStates);
        stateSuppliers.put(2, this::getBackgroundStates);
        stateSuppliers.put(3, this::getForegroundStates);
        stateSuppliers.put(5, this::getHomeStates);
        stateSuppliers.put(6, this::getServiceStates);
        stateSuppliers.put(7, this::getActiveStates);
        stateSuppliers.put(8, this::getTaskStates);
        stateSuppliers.put(9, this::getInstalledStates);
        stateSuppliers.put(10, this::getCachedStates);
        stateSuppliers.put(11, this::getSleepStates);
        stateSuppliers.put(12, this::getWakeStates);
        stateSuppliers.put(13, this::getNetworkStates);
        stateSuppliers.put(14, this::getAudioStates);
        stateSuppliers.put(15, this::getActiveDependStates);
        stateSuppliers.put(16, this::getLaunchStates);
        stateSuppliers.put(17, this::getPlaybackStates);
        stateSuppliers.put(18, this::getRecentlyUsedStates);
        stateSuppliers.put(19, this::getRecentStates);
        stateSuppliers.put(20, this::getEmptyStates);
        stateSuppliers.put(21, this::getDependentTaskStates);
        stateSuppliers.put(22, this::getMediaStates);
    }

    private static boolean hasTask(OplusAppInfo oplusAppInfo) {
        // A taskId of 0 or below counts as having no task, so such entries are left out of
        // getTaskStates.
        return oplusAppInfo.taskId > 0;
    }

    private List<AppCareInfo> getEmptyStates() {
        return new ArrayList<>();
    }

    private List<AppCareInfo> getPlaybackStates() {
        return SystemResState.getAudioDepends();
    }

    private List<AppCareInfo> getSleepStates() {
        return SystemResState.getPinnedDepends();
    }

    private List<AppCareInfo> getWakeStates() {
        return SystemResState.getRunningUsersWallpaperDepends(context);
    }

    /**
     * Returns null, not an empty list, for an id with no supplier; for example getStates(4) is
     * null, while getStates(20) is an empty list.
     */
    public List<AppCareInfo> getStates(int type) {
        StateSupplier stateSupplier = stateSuppliers.get(type);
        if (stateSupplier != null) {
            return stateSupplier.get();
        }
        return null;
    }

    public Map<Integer, List<AppCareInfo>> getStatesByIds(List<Integer> stateIds) {
        // A map is returned even for a null or empty id list, so callers never get null from this
        // method.
        Map<Integer, List<AppCareInfo>> statesByIds = new ArrayMap<>();
        if (CollectionUtils.isEmpty(stateIds)) {
            return statesByIds;
        }
        for (Integer id : stateIds) {
            // Unknown ids are skipped, so the map can hold fewer entries than the list; a repeated
            // id calls its supplier again and overwrites the earlier value.
            StateSupplier stateSupplier = stateSuppliers.get(id);
            if (stateSupplier != null) {
                statesByIds.put(id, stateSupplier.get());
            }
        }
        return statesByIds;
    }

    /**
     * Shape of the method references stored in stateSuppliers: get takes no argument and returns
     * the app list for one state.
     */
    @FunctionalInterface
    public interface StateSupplier {
        List<AppCareInfo> get();
    }
}
