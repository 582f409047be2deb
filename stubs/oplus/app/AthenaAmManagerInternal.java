// Stand-in for the device's oplus.app.AthenaAmManagerInternal (the activity manager's local service for athena): keeps what it is told (app-switch observers, policy reports, app lists, force-stops, transact requests such as terminate-observer syncs and trims) and answers its queries from the lists it holds, which start empty.
package oplus.app;

import android.app.ActivityManager;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.oplus.app.OplusAppSwitchManager;
import com.oplus.util.OplusPackageFreezeData;

import java.util.ArrayList;
import java.util.List;

public class AthenaAmManagerInternal {
    public final SparseArray<ArrayList<String>> vpnConnections = new SparseArray<>();
    public final SparseArray<ArrayList<String>> widgets = new SparseArray<>();
    public final SparseArray<ArrayList<String>> defaultDialers = new SparseArray<>();
    public final SparseArray<ArrayList<String>> defaultLaunchers = new SparseArray<>();
    public final SparseArray<ArrayList<String>> defaultSmsApps = new SparseArray<>();
    public final SparseArray<ArrayList<String>> foregroundServices = new SparseArray<>();
    public final SparseArray<ArrayList<String>> screenRecords = new SparseArray<>();
    public final SparseArray<ArrayList<String>> inputMethods = new SparseArray<>();
    public final SparseArray<String> audioFocus = new SparseArray<>();
    public final SparseArray<String> audioRecords = new SparseArray<>();
    public final ArrayList<Integer> bluetoothUids = new ArrayList<>();
    public final ArrayList<Integer> visibleWindowUids = new ArrayList<>();
    public final ArrayList<String> navigationPackages = new ArrayList<>();
    public final ArrayMap<Integer, ArrayList<String>> topApps = new ArrayMap<>();
    public final ArrayMap<String, SparseArray<Integer>> pss = new ArrayMap<>();
    public final List<ActivityManager.RunningAppProcessInfo> runningProcesses = new ArrayList<>();
    public final List<OplusPackageFreezeData> customRunningProcesses = new ArrayList<>();
    public boolean procStatsEnabled;
    /** "pkg|uid" entries, as the activity manager lists them. */
    public final List<String> preloadApps = new ArrayList<>();
    public final List<String> preloadGameApps = new ArrayList<>();
    public final List<String> skipList = new ArrayList<>();

    /** Observers with the package and period lists they were registered for. */
    public final List<OplusAppSwitchManager.OnAppSwitchObserver> appSwitchObservers = new ArrayList<>();
    public final List<List<String>> appSwitchPackages = new ArrayList<>();
    public final List<Bundle> policyReports = new ArrayList<>();
    public final List<String> appList = new ArrayList<>();
    /** "pid:resourceType:action" of each compaction asked for. */
    public final List<String> compactions = new ArrayList<>();
    /** Packages force-stopped, through forceStopPackages or transact code 5 ("pkg|userId"). */
    public final List<String> stoppedPackages = new ArrayList<>();
    /** Every transact request, by code; codes 8 and 9 are the terminate-observer sync and the trim. */
    public final SparseArray<List<Bundle>> requests = new SparseArray<>();

    public SparseArray<ArrayList<String>> getVpnConnectionList() {
        return vpnConnections;
    }

    public SparseArray<ArrayList<String>> getWidgetsList() {
        return widgets;
    }

    public SparseArray<ArrayList<String>> getDefaultDialerList() {
        return defaultDialers;
    }

    public SparseArray<ArrayList<String>> getDefaultLauncherList() {
        return defaultLaunchers;
    }

    public SparseArray<ArrayList<String>> getDefaultSmsList() {
        return defaultSmsApps;
    }

    public SparseArray<ArrayList<String>> getForegroundServiceList() {
        return foregroundServices;
    }

    public SparseArray<ArrayList<String>> getScreenRecordList() {
        return screenRecords;
    }

    public SparseArray<ArrayList<String>> getCurrentInputMethod() {
        return inputMethods;
    }

    public SparseArray<String> getAudioFocusList() {
        return audioFocus;
    }

    public SparseArray<String> getAudioRecordList() {
        return audioRecords;
    }

    public ArrayList<Integer> getBluetoothList() {
        return bluetoothUids;
    }

    public ArrayList<Integer> getVisibleWindowList() {
        return visibleWindowUids;
    }

    public ArrayList<String> getNavigationList() {
        return navigationPackages;
    }

    public ArrayMap<Integer, ArrayList<String>> getTopApps() {
        return topApps;
    }

    public ArrayMap<String, SparseArray<Integer>> getPssData(ArrayList<String> packages) {
        ArrayMap<String, SparseArray<Integer>> result = new ArrayMap<>();
        for (String pkg : packages) {
            if (pss.containsKey(pkg)) {
                result.put(pkg, pss.get(pkg));
            }
        }
        return result;
    }

    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        return runningProcesses;
    }

    public List<OplusPackageFreezeData> getCustomRunningProcesses() {
        return customRunningProcesses;
    }

    public boolean isProcStatsFeatureEnable() {
        return procStatsEnabled;
    }

    /**
     * Keeps every request under its code. Code 5 (force stop with reason) also records the stopped
     * package; codes 6, 7 and 11 answer with the preload, preload-game and skip lists it holds.
     */
    public synchronized boolean transact(int code, Bundle params, Bundle result, int flags) {
        List<Bundle> list = requests.get(code);
        if (list == null) {
            list = new ArrayList<>();
            requests.put(code, list);
        }
        list.add(new Bundle(params));
        if (code == 5) {
            stoppedPackages.add(params.getString("packageName") + "|" + params.getInt("userId"));
        } else if (code == 6) {
            result.putStringArrayList("actPreloadApps", new ArrayList<>(preloadApps));
        } else if (code == 7) {
            result.putStringArrayList("actPreloadGameApps", new ArrayList<>(preloadGameApps));
        } else if (code == 11) {
            result.putStringArrayList("skipList", new ArrayList<>(skipList));
        }
        return true;
    }

    public synchronized void registerAppSwitch(List<String> packages, List<String> periods,
            OplusAppSwitchManager.OnAppSwitchObserver observer) {
        appSwitchObservers.add(observer);
        appSwitchPackages.add(periods);
    }

    public synchronized void unRegisterAppSwitch(OplusAppSwitchManager.OnAppSwitchObserver observer) {
        int index = appSwitchObservers.indexOf(observer);
        if (index >= 0) {
            appSwitchObservers.remove(index);
            appSwitchPackages.remove(index);
        }
    }

    public synchronized void addQuariLorPolicyInfo(Bundle info) {
        policyReports.add(info);
    }

    public synchronized void updateAppList(ArrayList<String> apps) {
        appList.clear();
        appList.addAll(apps);
    }

    public synchronized void compactProcess(int pid, int resourceType, int action) {
        compactions.add(pid + ":" + resourceType + ":" + action);
    }

    public synchronized void forceStopPackages(List<String> packages, List<Integer> reasons) {
        for (String pkg : packages) {
            stoppedPackages.add(pkg);
        }
    }
}
