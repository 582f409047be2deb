/*
 * Gives callers in this process a wrapper around the AthenaAmManagerInternal service obtained from
 * LocalServices, shared as one lazily created singleton. Every public call except parsePkgUidList
 * first runs ensureConnected and returns null, false, an empty list or nothing when no service is
 * found. Calls are either direct typed methods on amInternal or a numbered transact with request
 * and reply Bundles that carry INTERFACE_TOKEN and are cleared in finally. Exceptions from the
 * service are logged and swallowed. For clear reporting, reportClearRecord flattens ClearRecord
 * and KeepRecord into uid sets, reportKillDetail renders them as one text line, and sendPolicyInfo
 * hands that line to addQuariLorPolicyInfo.
 */
package com.oplus.athena.systemservice.transact;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Pair;
import android.util.SparseArray;

import com.android.server.LocalServices;
import com.oplus.app.OplusAppSwitchManager.OnAppSwitchObserver;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.ClearRecord.AppClearInfo;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.KeepRecord.AppKeepInfo;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.util.OplusPackageFreezeData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oplus.app.AthenaAmManagerInternal;

import app.athena.action.BaseProcessKiller;
import app.athena.clear.AthenaClearCodes;
import app.util.CollectionUtils;
import app.util2.Logger;
import athena.core.AthenaContext;

/**
 * Only one instance exists, built through SingletonHolder, and the private constructor makes the
 * first connection attempt.
 */
public class AthenaAmManagerProxy {

    /**
     * Put under the "InterfaceToken" key of every transact request Bundle in this class, before
     * any other request field.
     */
    private final static String INTERFACE_TOKEN = "com.android.server.am.OplusAthenaAmManager";
    private final static String TAG = "OplusAthenaAmManagerProxy";

    /**
     * Null until a lookup succeeds; once set it is never reset, so later calls skip the
     * LocalServices lookup entirely.
     */
    private AthenaAmManagerInternal amInternal;

    /**
     * Static count of lookups made, including the one that succeeds; it is checked before it is
     * incremented.
     */
    private static int connectAttempts = 0;

    /**
     * The check uses "> 1000" before the increment, so lookups run while the count is 0 through
     * 1000. That gives 1001 tries in all, and from the next call on it returns false at once
     * without a lookup. Each failed try logs its running count.
     */
    private boolean ensureConnected() {
        if (amInternal != null) return true;
        if (connectAttempts > 1000) {
            Logger.debugAssert(TAG, "AthenaAmManager internal not found, max try times");
            return false;
        }

        connectAttempts += 1;

        amInternal = LocalServices.getService(AthenaAmManagerInternal.class);
        if (amInternal == null) {
            Logger.debugAssert(TAG, "AthenaAmManager internal not found, try " + connectAttempts + " times");
            return false;
        }
        return true;
    }

    /**
     * Class initialization of SingletonHolder happens on the first call, so the constructor and
     * its connection attempt run then and not at class load of this proxy.
     */
    public static AthenaAmManagerProxy getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns null both when not connected and when the service call throws, so callers cannot
     * tell the two apart. Otherwise it returns the service's object unchanged. The other
     * SparseArray and list getters below follow the same pattern.
     */
    public SparseArray<ArrayList<String>> getVpnConnections() {
        if (!ensureConnected()) return null;
        SparseArray<ArrayList<String>> vpnInfos = null;
        try {
            vpnInfos = amInternal.getVpnConnectionList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return vpnInfos;
    }


    public SparseArray<ArrayList<String>> getWidgets() {
        if (!ensureConnected()) return null;
        SparseArray<ArrayList<String>> widgets = null;
        try {
            widgets = amInternal.getWidgetsList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return widgets;
    }

    /**
     * Both failure paths give false, which reads the same as the feature being off.
     */
    public boolean isProcStatsEnabled() {
        if (!ensureConnected()) return false;
        try {
            return amInternal.isProcStatsFeatureEnable();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return false;
    }

    /**
     * Uses transact code 10 with the pids and reason under the keys "pids" and "reason". The
     * boolean result of transact and the reply Bundle are both ignored here.
     */
    public void sendPidsWithReason(int[] pids, String reason) {
        if (!ensureConnected()) return;
        Bundle request = new Bundle();
        Bundle reply = new Bundle();
        try {
            request.putString("InterfaceToken", INTERFACE_TOKEN);
            request.putIntArray("pids", pids);
            request.putString("reason", reason);

            amInternal.transact(10, request, reply, 0);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        } finally {
            // Runs whether transact succeeded or threw, so neither Bundle keeps the caller's data
            // after return.
            request.clear();
            reply.clear();
        }
    }

    /**
     * Passes both lists and the observer to the service as given, with no copy or null check in
     * this method.
     */
    public void registerAppSwitchObserver(List<String> pkgList, List<String> periodList,
                                          OnAppSwitchObserver observer) {
        if (!ensureConnected()) return;
        try {
            amInternal.registerAppSwitch(pkgList, periodList, observer);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
    }

    /**
     * Transact code 8 carries only the interface token and ignores the reply and the result.
     */
    public void requestStateSync() {
        if (!ensureConnected()) return;
        Bundle request = new Bundle();
        Bundle reply = new Bundle();
        try {
            request.putString("InterfaceToken", INTERFACE_TOKEN);
            amInternal.transact(8, request, reply, 0);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        } finally {
            request.clear();
            reply.clear();
        }
    }

    // Formats as header:{a,b,...}; pairs are written as first:second.
    private <T> String formatCollection(String header, Collection<T> collection) {
        // An empty collection is handled before the builder is made, giving "header:{}" so that
        // header text is never dropped.
        Iterator<T> it = collection.iterator();
        if (!it.hasNext()) {
            return header + ":{}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(header);
        sb.append(":{");
        // The comma goes in only after hasNext confirms another element, so there is no trailing
        // comma. For example, KILL with [1001, 1002] yields "KILL:{1001,1002}", and a Pair("a", 3)
        // renders as "a:3".
        while (true) {
            final T e = it.next();
            if (e instanceof Pair) {
                final Pair<?, ?> pair = (Pair<?, ?>) e;
                sb.append(pair.first);
                sb.append(':');
                sb.append(pair.second);
            } else {
                sb.append(e);
            }
            if (!it.hasNext()) {
                return sb.append('}').toString();
            }
            sb.append(',');
        }
    }

    /**
     * Every report uses the addQuariLorPolicyInfo bundle shape.
     */
    private void sendPolicyInfo(int requestId, int policyType, String policyAction, String policyInfo,
                                ArrayList<String> killPkgList) {
        // Nothing is sent and nothing is logged when there is no connection.
        if (!ensureConnected()) return;
        try {
            Bundle policyReportInfo = new Bundle();
            policyReportInfo.putInt("requestId", requestId);
            // Both callers in this class pass 1 as the type.
            policyReportInfo.putInt("type", policyType);
            policyReportInfo.putString("policyAction", policyAction);
            policyReportInfo.putString("policyInfo", policyInfo);
            // Reports from reportPolicy pass null here, so their Bundle has no "cleanInfo" key at
            // all rather than an empty list.
            if (killPkgList != null) {
                policyReportInfo.putStringArrayList("cleanInfo", killPkgList);
            }
            amInternal.addQuariLorPolicyInfo(policyReportInfo);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
    }

    /**
     * Same as reportKillDetail with no KILL_EXTRA or KEEP_EXTRA sections.
     */
    public void reportKill(int requestId, String reason, Collection<Integer> stopList,
                           Collection<Integer> killList, Map<Integer, Set<Integer>> protectedList,
                           Collection<Long> stageTime, long reclaimedAnon, long reclaimedRss,
                           long killedCnt, ArrayList<String> killPkgList) {
        reportKillDetail(requestId, reason, stopList, killList, protectedList, stageTime,
                reclaimedAnon, reclaimedRss, killedCnt, null, null, killPkgList);
    }

    public void reportKillDetail(int requestId, String reason, Collection<Integer> stopList,
                                 Collection<Integer> killList, Map<Integer, Set<Integer>> protectedList,
                                 Collection<Long> stageTime, long reclaimedAnon, long reclaimedRss,
                                 long killedCnt, Map<Integer, String> killList2,
                                 Map<Integer, String> protectedList2,
                                 ArrayList<String> killPkgList) {
        // When stop, kill and protected are all null or empty, nothing is sent, even if extras,
        // stage times or RES counters are present.
        if ((stopList == null || stopList.isEmpty()) && (killList == null || killList.isEmpty())
                && (protectedList == null || protectedList.isEmpty())) {
            return;
        }
        // Sections come in a fixed order, REASON, STOP, KILL, PROTECT, KILL_EXTRA, KEEP_EXTRA,
        // TIME, RES, and each optional one is skipped when null or empty. For example, reason "r",
        // stop [5] and kill [7] give "REASON:r STOP:{5} KILL:{7}".
        StringBuilder result = new StringBuilder();
        result.append("REASON:");
        result.append(reason);
        if (stopList != null && !stopList.isEmpty()) {
            result.append(' ');
            result.append(formatCollection("STOP", stopList));
        }
        if (killList != null && !killList.isEmpty()) {
            result.append(' ');
            result.append(formatCollection("KILL", killList));
        }
        if (protectedList != null && !protectedList.isEmpty()) {
            // The protected map and both extra maps are rendered with their own toString, not with
            // formatCollection.
            result.append(" PROTECT:");
            result.append(protectedList.toString());
        }
        if (killList2 != null && !killList2.isEmpty()) {
            result.append(" KILL_EXTRA:");
            result.append(killList2.toString());
        }
        if (protectedList2 != null && !protectedList2.isEmpty()) {
            result.append(" KEEP_EXTRA:");
            result.append(protectedList2.toString());
        }
        if (stageTime != null && !stageTime.isEmpty()) {
            result.append(' ');
            result.append(formatCollection("TIME", stageTime));
        }
        // RES is left out only when all three counters are zero; for instance anon 100, rss 0,
        // count 2 gives " RES:[100,0,2]".
        if (reclaimedAnon != 0 || reclaimedRss != 0 || killedCnt != 0) {
            result.append(" RES:[");
            result.append(reclaimedAnon);
            result.append(',');
            result.append(reclaimedRss);
            result.append(',');
            result.append(killedCnt);
            result.append(']');
        }
        // The action string for all clear and kill reports is "kill".
        sendPolicyInfo(requestId, 1, "kill", result.toString(), killPkgList);
    }

    /**
     * A null clearRecord sends nothing. A null keepRecord is allowed and only drops the protected
     * section. processKiller is called for every process found, so it must be non-null whenever
     * either record holds any.
     */
    public void reportClearRecord(int requestId, BaseProcessKiller processKiller,
                                  ClearRecord clearRecord, KeepRecord keepRecord) {
        if (clearRecord == null) return;
        // The ArraySets keep each uid once. killPkgList is a plain list, so the same "pkg|uid"
        // entry repeats once per matching process.
        ArraySet<Integer> stopList = new ArraySet<>();
        ArraySet<Integer> killList = new ArraySet<>();
        ArrayList<String> killPkgList = new ArrayList<>();
        Map<Integer, String> killList2 = new ArrayMap<>();

        Map<String, SparseArray<AppClearInfo>> clearRecords = clearRecord.getClearRecordMap();
        for (Map.Entry<String, SparseArray<AppClearInfo>> record : clearRecords.entrySet()) {
            SparseArray<AppClearInfo> appClearInfos = record.getValue();
            for (int i = 0, count = appClearInfos.size(); i < count; ++i) {
                AppClearInfo appClearInfo = appClearInfos.valueAt(i);
                for (ProcDetailInfo proc : appClearInfo.mProcDetailInfoRecord) {
                    // The app's mIsForceStop flag decides which set all of its processes' uids go
                    // into. Both branches add the same entry to killPkgList.
                    if (appClearInfo.mIsForceStop) {
                        stopList.add(proc.uid);
                        // Entries use the "pkg|uid" form that parsePkgUidList splits on, for
                        // example "com.a|10050".
                        killPkgList.add(proc.pkgName + "|" + proc.uid);
                    } else {
                        killList.add(proc.uid);
                        killPkgList.add(proc.pkgName + "|" + proc.uid);
                    }
                    final String reason = processKiller.getProcessTag(proc.pkgName, proc.userId, false);
                    // The first non-null tag seen for a uid is kept, and later processes with the
                    // same uid do not overwrite it.
                    if (reason != null && killList2.get(proc.uid) == null) {
                        killList2.put(proc.uid, reason);
                    }
                }
            }
        }

        Map<Integer, String> protectedList2 = new ArrayMap<>();
        // Stays null without a keepRecord; reportKillDetail then treats the protected part as
        // empty.
        Map<Integer, Set<Integer>> protectedList = null;
        if (keepRecord != null) {
            protectedList = new ArrayMap<>();
            Map<String, SparseArray<AppKeepInfo>> keepRecordMap = keepRecord.getKeepRecordMap();
            for (Map.Entry<String, SparseArray<AppKeepInfo>> record : keepRecordMap.entrySet()) {
                SparseArray<AppKeepInfo> appKeepInfos = record.getValue();
                for (int i = 0, count = appKeepInfos.size(); i < count; ++i) {
                    AppKeepInfo appKeepInfo = appKeepInfos.valueAt(i);
                    int louncherType = appKeepInfo.mType;
                    for (ProcDetailInfo procDetailInfo : appKeepInfo.mProcDetailInfoRecord) {
                        // Uids are grouped by the app's mType, and the set for a type is created
                        // the first time that type appears.
                        Set<Integer> vkeepList = protectedList.get(louncherType);
                        if (vkeepList == null) {
                            vkeepList = new ArraySet<Integer>();
                            protectedList.put(louncherType, vkeepList);
                        }
                        vkeepList.add(procDetailInfo.uid);
                        final String reason = processKiller.getProcessTag(procDetailInfo.pkgName, procDetailInfo.userId, false);
                        // Same rule as for killList2: the first non-null tag per uid wins.
                        if (reason != null && protectedList2.get(procDetailInfo.uid) == null) {
                            protectedList2.put(procDetailInfo.uid, reason);
                        }
                    }
                }
            }
        }

        // The reason is "<mClearType>#<clear tag>", and the stage times, reclaimed sizes and kill
        // count come straight from the ClearRecord.
        reportKillDetail(requestId, clearRecord.mClearType + "#" + AthenaClearCodes.getClearTag(clearRecord.mClearType),
                stopList, killList, protectedList, clearRecord.getAllStageTime(),
                clearRecord.mReclaimedAnon, clearRecord.mReclaimedRss, clearRecord.mKilledCnt,
                killList2, protectedList2, killPkgList);
    }

    /**
     * Sends a free-form action and text as type 1, without the kill formatting and without
     * cleanInfo.
     */
    public void reportPolicy(int requestId, String action, String reason) {
        sendPolicyInfo(requestId, 1, action, reason, null);
    }

    public void unregisterAppSwitchObserver(OnAppSwitchObserver observer) {
        if (!ensureConnected()) return;
        try {
            amInternal.unRegisterAppSwitch(observer);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
    }

    /**
     * Transact code 9 carries only the token, and its result and reply are ignored.
     */
    public void requestMemoryTrim() {
        if (!ensureConnected()) return;
        Bundle request = new Bundle();
        Bundle reply = new Bundle();
        try {
            request.putString("InterfaceToken", INTERFACE_TOKEN);
            amInternal.transact(9, request, reply, 0);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        } finally {
            request.clear();
            reply.clear();
        }
    }

    /**
     * Forwards the list unchanged, with no null or empty check here.
     */
    public void updateAppList(ArrayList<String> apps) {
        if (!ensureConnected()) return;
        try {
            amInternal.updateAppList(apps);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
    }

    /**
     * Transact code 4. A false return is only logged at info level, and the caller gets no signal
     * either way.
     */
    public void addSystemStatus(String module, String sysStatus) {
        if (!ensureConnected()) return;
        Bundle request = new Bundle();
        Bundle reply = new Bundle();
        try {
            request.putString("InterfaceToken", INTERFACE_TOKEN);
            request.putString("module", module);
            request.putString("sysStatus", sysStatus);
            if (!amInternal.transact(4, request, reply, 0)) {
                Logger.info(TAG, "do not support TRANSACTION_addQuarilorSystemStatus");
            }
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        } finally {
            request.clear();
            reply.clear();
        }
    }

    /**
     * Passes pid, resourceType and action through unchecked. Its error log names compactProcess,
     * unlike the shared message used elsewhere.
     */
    public void compactProcess(int pid, int resourceType, int action) {
        if (!ensureConnected()) return;
        try {
            amInternal.compactProcess(pid, resourceType, action);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager(compactProcess) error", e);
        }

    }

    /**
     * The result is never null, and an input that CollectionUtils.isEmpty reports as empty gives a
     * new empty list. Lines that do not split into exactly two parts on '|' are skipped, so
     * "a|b|c" and "a|" are both dropped. A non-numeric second part makes Integer.parseInt throw
     * NumberFormatException, which this method does not catch. For example, "com.a|10050" becomes
     * ("com.a", 10050).
     */
    public List<Pair<String, Integer>> parsePkgUidList(ArrayList<String> srcList) {
        List<Pair<String, Integer>> resultList = new ArrayList<>();
        if (CollectionUtils.isEmpty(srcList)) return resultList;
        for (int i = 0; i < srcList.size(); i++) {
            String line = srcList.get(i);
            String[] keySections = line.split("\\|");
            if (keySections == null || keySections.length != 2) continue;
            resultList.add(Pair.create(keySections[0], Integer.parseInt(keySections[1])));
        }
        return resultList;
    }

    public void forceStopWithReason(String pkg, int userId, int reasonMain, int subReason,
                                    String reason, String extraInfo) {
        if (!ensureConnected()) return;
        Bundle request = new Bundle();
        Bundle reply = new Bundle();
        try {
            request.putString("InterfaceToken", INTERFACE_TOKEN);
            request.putString("packageName", pkg);
            request.putInt("userId", userId);
            request.putInt("reasonCode", reasonMain);
            request.putInt("subReason", subReason);
            request.putString("reason", reason);
            request.putString("extraInfo", extraInfo);
            // When transaction 5 is not handled, the code falls back to ActivityManager with the
            // same package and user. The reason codes are not passed on in that case.
            if (!amInternal.transact(5, request, reply, 0)) {
                Logger.info(TAG, "do not support TRANSACTION_forceStopWithReason");
                // The fallback needs AthenaContext.peekInstance() to be available; an exception
                // from it is caught and logged like a service error.
                ActivityManager am = (ActivityManager) AthenaContext.peekInstance()
                        .getContext().getSystemService(Context.ACTIVITY_SERVICE);
                am.forceStopPackageAsUser(pkg, userId);
            }
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        } finally {
            request.clear();
            reply.clear();
        }
    }

    /**
     * The package and reason lists are handed over as-is, so the service sees them in the order
     * given.
     */
    public void forceStopPackages(List<String> forceStopList, List<Integer> forceStopReason) {
        if (!ensureConnected()) return;
        try {
            amInternal.forceStopPackages(forceStopList, forceStopReason);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
    }

    /**
     * Returns null only when not connected. Otherwise a missing "actPreloadApps" key or an
     * exception gives an empty list, since resultList starts empty, and the transact result is not
     * checked.
     */
    public List<Pair<String, Integer>> getPreloadApps() {
        if (!ensureConnected()) return null;
        Bundle request = new Bundle();
        Bundle reply = new Bundle();
        List<Pair<String, Integer>> resultList = new ArrayList<>();
        ArrayList<String> actPreloadApps = new ArrayList<>();
        try {
            request.putString("InterfaceToken", INTERFACE_TOKEN);
            amInternal.transact(6, request, reply, 0);
            actPreloadApps = reply.getStringArrayList("actPreloadApps");
            resultList = parsePkgUidList(actPreloadApps);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        } finally {
            request.clear();
            reply.clear();
        }
        return resultList;
    }

    /**
     * Same flow as getPreloadApps, with transact code 7 and the "actPreloadGameApps" reply key.
     */
    public List<Pair<String, Integer>> getPreloadGameApps() {
        if (!ensureConnected()) return null;
        Bundle request = new Bundle();
        Bundle reply = new Bundle();
        List<Pair<String, Integer>> resultList = new ArrayList<>();
        ArrayList<String> actPreloadGameApps = new ArrayList<>();
        try {
            request.putString("InterfaceToken", INTERFACE_TOKEN);
            amInternal.transact(7, request, reply, 0);
            actPreloadGameApps = reply.getStringArrayList("actPreloadGameApps");
            resultList = parsePkgUidList(actPreloadGameApps);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        } finally {
            request.clear();
            reply.clear();
        }
        return resultList;
    }

    public SparseArray<String> getAudioFocusList() {
        if (!ensureConnected()) return null;
        SparseArray<String> result = null;
        try {
            result = amInternal.getAudioFocusList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    public SparseArray<String> getAudioRecordList() {
        if (!ensureConnected()) return null;
        SparseArray<String> result = null;
        try {
            result = amInternal.getAudioRecordList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }


    public ArrayList<Integer> getBluetoothList() {
        if (!ensureConnected()) return null;
        ArrayList<Integer> result = null;
        try {
            result = amInternal.getBluetoothList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    public SparseArray<ArrayList<String>> getCurrentInputMethod() {
        if (!ensureConnected()) return null;
        SparseArray<ArrayList<String>> result = null;
        try {
            result = amInternal.getCurrentInputMethod();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    /**
     * Never returns null. The service result is copied into a fresh list, so callers can change it
     * without touching the service's list.
     */
    public List<OplusPackageFreezeData> getCustomRunningProcesses() {
        List<OplusPackageFreezeData> custom = new ArrayList<OplusPackageFreezeData>();
        if (!ensureConnected()) return custom;
        try {
            List<OplusPackageFreezeData> result = amInternal.getCustomRunningProcesses();
            if (!CollectionUtils.isEmpty(result)) custom.addAll(result);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return custom;
    }

    public SparseArray<ArrayList<String>> getDefaultDialers() {
        if (!ensureConnected()) return null;
        SparseArray<ArrayList<String>> result = null;
        try {
            result = amInternal.getDefaultDialerList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }


    public SparseArray<ArrayList<String>> getDefaultLaunchers() {
        if (!ensureConnected()) return null;
        SparseArray<ArrayList<String>> result = null;
        try {
            result = amInternal.getDefaultLauncherList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    public SparseArray<ArrayList<String>> getDefaultSmsApps() {
        if (!ensureConnected()) return null;
        SparseArray<ArrayList<String>> result = null;
        try {
            result = amInternal.getDefaultSmsList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    public SparseArray<ArrayList<String>> getForegroundServices() {
        if (!ensureConnected()) return null;
        SparseArray<ArrayList<String>> result = null;
        try {
            result = amInternal.getForegroundServiceList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    public ArrayList<String> getNavigationList() {
        if (!ensureConnected()) return null;
        ArrayList<String> result = null;
        try {
            result = amInternal.getNavigationList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    /**
     * Never returns null: not connected, an exception or a missing "skipList" key all give a new
     * empty list.
     */
    public ArrayList<String> getSkipList() {
        if (!ensureConnected()) return new ArrayList<>();
        Bundle request = new Bundle();
        Bundle reply = new Bundle();
        ArrayList<String> skipList = null;
        try {
            request.putString("InterfaceToken", INTERFACE_TOKEN);
            amInternal.transact(11, request, reply, 0);
            skipList = reply.getStringArrayList("skipList");
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        } finally {
            request.clear();
            reply.clear();
        }
        return skipList == null ? new ArrayList<>() : skipList;
    }

    /**
     * Returns null when not connected or when the service call throws. pkgList is cast to a raw
     * ArrayList, so any other List type throws ClassCastException, which is caught, giving null.
     */
    public Map<String, Map<Integer, Integer>> getPssData(List<String> pkgList) {
        if (!ensureConnected()) return null;
        ArrayMap<String, SparseArray<Integer>> pssData = null;
        Map<String, Map<Integer, Integer>> results = new HashMap<>();
        try {
            pssData = amInternal.getPssData((ArrayList) pkgList);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
            return null;
        }
        // Each package's SparseArray becomes a HashMap with the same int keys. For example,
        // {"com.a": {0: 5120}} is copied as a nested HashMap holding the same values.
        for (Map.Entry<String, SparseArray<Integer>> ele : pssData.entrySet()) {
            String pkgName = ele.getKey();
            Map<Integer, Integer> userPssMap = new HashMap<>();
            SparseArray<Integer> uidPssMap = ele.getValue();
            for (int i = 0; i < uidPssMap.size(); i++) {
                int userId = uidPssMap.keyAt(i);
                // The boxed value is unboxed to int here before it is stored.
                int pss = uidPssMap.valueAt(i);
                userPssMap.put(userId, pss);
            }
            results.put(pkgName, userPssMap);
        }
        return results;
    }

    /**
     * If the call throws, the initial empty list is returned. If it succeeds, the service's list
     * replaces it, even when that list is null.
     */
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        if (!ensureConnected()) return null;
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>();
        try {
            procs = amInternal.getRunningAppProcesses();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return procs;
    }

    public SparseArray<ArrayList<String>> getScreenRecordList() {
        if (!ensureConnected()) return null;
        SparseArray<ArrayList<String>> result = null;
        try {
            result = amInternal.getScreenRecordList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    public ArrayMap<Integer, ArrayList<String>> getTopApps() {
        if (!ensureConnected()) return null;
        ArrayMap<Integer, ArrayList<String>> result = null;
        try {
            result = amInternal.getTopApps();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    public ArrayList<Integer> getVisibleWindowList() {
        if (!ensureConnected()) return null;
        ArrayList<Integer> result = null;
        try {
            result = amInternal.getVisibleWindowList();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "com.android.server.am.OplusAthenaAmManager error", e);
        }
        return result;
    }

    /**
     * A failed lookup here counts toward connectAttempts just like later ones.
     */
    private AthenaAmManagerProxy() {
        ensureConnected();
    }

    /**
     * Holder class: the JVM initializes it lazily and only once, which gives the singleton its
     * one-time construction.
     */
    private static class SingletonHolder {
        private static final AthenaAmManagerProxy instance = new AthenaAmManagerProxy();
    }
}
