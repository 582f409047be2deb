/*
 * Gathers auto-freeze figures and sends them as tracking events from a background thread. After a
 * short delay it reads the frozen package list, tallies the open and close suggestion lists built
 * from last-used times, and builds one summary map. For each frozen package idle past the freeze
 * threshold it also sends a per-package event and adds the excess to a total, and it counts
 * packages that have a predicted freeze-time preference. The summary event is sent once per run
 * unless the auto-freeze period is 60 or less.
 */
package app.frozen.stats;

import android.content.Context;
import android.content.pm.OplusPackageManager;
import android.os.RemoteException;

import com.oplus.statistics.OplusTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.syvefen.FreezeManager;
import app.freeze.DaldeLiaSettings;
import app.frozen.PackageNameUtils;
import app.frozen.PackageStatsUtils;
import model.FreezeAppInfo;
import app.util2.Logger;

public class FrozenAppReporter {

    public static void uploadFrozenDetails(final Context context) {
        // Created on the calling thread; the worker thread uses it to fetch the frozen list.
        final OplusPackageManager oplusPackageManager = new OplusPackageManager(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long frozenPeriod = FreezeManager.getInstance().getAutoFrozenPeriod(context);
                long frozenTime = FreezeManager.getInstance().getAutoFrozenTime(context);
                // A period of 60 or less ends the run with nothing sent.
                if (frozenPeriod <= 60) {
                    return;
                }
                try {
                    // An interrupt is only logged and the upload carries on.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Logger.infoAssert("SyveFen.Settings", e.toString());
                }
                List<String> pkgListFrozenApp = new ArrayList<>();
                // If the remote call fails the list stays empty, so the count below is 0 and the
                // per-package section is skipped.
                try {
                    pkgListFrozenApp = oplusPackageManager.getOplusFreezedPackageList(0);
                } catch (RemoteException e) {
                    Logger.infoAssert("SyveFen.Settings", e.toString());
                }
                // A null result is also counted as zero.
                int freezeCount = pkgListFrozenApp != null ? pkgListFrozenApp.size() : 0;
                ConcurrentHashMap<String, Long> allPkgInfos = DaldeLiaSettings.getLastUsedTimes(context);
                int normalCount;

                // Both suggestion lists come from the same last-used map. Each list is tallied for
                // its size, its suggested entries and its frozen entries, and one entry can count
                // as both suggested and frozen.
                List<FreezeAppInfo> suggestOpenList = DaldeLiaSettings.getInstance(context).getSuggestOpenList(allPkgInfos);
                List<FreezeAppInfo> suggestCloseList = DaldeLiaSettings.getInstance(context).getSuggestCloseList(allPkgInfos);
                int openTotal = 0;
                int openSuggest = 0;
                int openFronzen = 0;
                if (suggestOpenList != null) {
                    openTotal = suggestOpenList.size();
                    for (FreezeAppInfo info : suggestOpenList) {
                        if (info.isSuggested()) {
                            openSuggest++;
                        }
                        if (info.isFrozen()) {
                            openFronzen++;
                        }
                    }
                }
                int closeTotal = 0;
                int closeSuggest = 0;
                int closeFronzen = 0;
                if (suggestCloseList != null) {
                    closeTotal = suggestCloseList.size();
                    for (FreezeAppInfo info : suggestCloseList) {
                        if (info.isSuggested()) {
                            closeSuggest++;
                        }
                        if (info.isFrozen()) {
                            closeFronzen++;
                        }
                    }
                }
                // The normal count adds the two list sizes, so an app present in both lists counts
                // twice.
                normalCount = openTotal + closeTotal;

                Map<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("AF_frozen_app_period", String.valueOf(frozenPeriod));
                eventMap.put("AF_frozen_app_time_limit", String.valueOf(frozenTime));
                eventMap.put("AF_frozen_app_count", String.valueOf(freezeCount));
                eventMap.put("AF_normal_app_count", String.valueOf(normalCount));
                eventMap.put("AF_open_total", String.valueOf(openTotal));
                eventMap.put("AF_open_suggest", String.valueOf(openSuggest));
                eventMap.put("AF_open_frozen", String.valueOf(openFronzen));
                eventMap.put("AF_close_total", String.valueOf(closeTotal));
                eventMap.put("AF_close_suggest", String.valueOf(closeSuggest));
                eventMap.put("AF_close_frozen", String.valueOf(closeFronzen));

                if (null != pkgListFrozenApp && freezeCount > 0) {
                    long temp;
                    long totalTime = 0, aiAppCount = 0;
                    for (String pkgName : pkgListFrozenApp) {
                        // Excess idle time is the idle minutes minus the freeze threshold. Only
                        // positive excess is reported, both as an extra summary key named by the
                        // package and as its own event, and added to the total.
                        temp = PackageStatsUtils.getIdleMinutes(context, allPkgInfos, pkgName);
                        temp = (temp - frozenTime);
                        if (temp > 0) {
                            eventMap.put(pkgName, String.valueOf(temp));

                            Map<String, String> eventSingle = new HashMap<String, String>();
                            eventSingle.put("frozen_pkg", pkgName);
                            eventSingle.put("frozen_time", String.valueOf(temp));
                            eventSingle.put("AF_ai_version", "1");
                            OplusTrack.onCommon(context.getApplicationContext(),
                                    String.valueOf(20092), "AF_syvefen_time",
                                    eventSingle);

                            totalTime += temp;
                        }

                        // This check runs for every frozen package, whatever its excess; a stored
                        // value of -1 is not counted.
                        temp = PackageNameUtils.getPredictFrozenTimePreference(context, pkgName);
                        if (-1 != temp) {
                            aiAppCount++;
                        }
                    }
                    eventMap.put("AF_frozen_app_ai_count", String.valueOf(aiAppCount));
                    // The percent is rounded: 3 of 8 packages gives 300 / 8.0 = 37.5, which rounds
                    // to 38.
                    eventMap.put("AF_frozen_app_ai_percent", String.valueOf(
                            Math.round(aiAppCount * 100 / (freezeCount * 1.0f))));
                    // The divisor is every frozen package, including those with no positive
                    // excess: a total of 90 over 4 packages gives 22.5, which rounds to 23.
                    eventMap.put("AF_average_time", String.valueOf(
                            Math.round(totalTime / (freezeCount * 1.0f))));
                    eventMap.put("AF_ai_version", "1");
                }
                // Sent even when no package is frozen, in which case only the fixed count fields
                // are present.
                OplusTrack.onCommon(context.getApplicationContext(),
                        String.valueOf(20092), "AF_syvefen_details",
                        eventMap);
                Logger.debugAssert("SyveFen.Settings", "uploadStatics frozenDetails eventMap:" + eventMap);
            }
        }, "upload_frozen_details").start();
    }
}
