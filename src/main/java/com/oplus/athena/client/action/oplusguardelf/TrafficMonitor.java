/*
 * Finds apps that moved a lot of Wi-Fi traffic between two moments and keeps that list in an XML
 * settings store. updateWifiState records whether Wi-Fi is up and saves a snapshot of each app
 * uid's cumulative Wi-Fi kilobytes since the 1st of the month. getHighTrafficApps later loads the
 * saved snapshot, takes a fresh one, divides each uid's kilobyte growth by the elapsed time, and
 * keeps package names above speedThreshold. The stored network-status flag, the saved snapshot
 * file and the saved app list are the shared state between calls, and clearAppList resets all
 * three whenever the data cannot be trusted.
 */
package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkInfo;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.net.TrafficStats;
import android.os.RemoteException;
import android.util.Xml;

import com.oplus.settings.OplusSettings;

import app.helper.NativeMethodWrapper;
import app.util2.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TrafficMonitor {
    /**
     * Lazily created by getInstance; the store field is static too but is only assigned when that
     * first instance is built.
     */
    private static TrafficMonitor instance = null;
    private static OplusSettingsXmlStore store = null;
    /**
     * Holds the snapshot most recently collected in this process; the comparison baseline itself
     * is always reloaded from the stored file.
     */
    private TrafficSnapshot lastSnapshot = null; //内存缓存
    private int speedThreshold = 10; // kb/s

    private TrafficMonitor(Context context) {
        store = OplusSettingsXmlStore.getInstance();
        // Replaces the default of 10 with the configured threshold, in the same KB/s unit that
        // findHighTrafficApps compares against.
        speedThreshold = ClearConfig.getInstance(context).getSpeedThreshold();
    }
    /**
     * Synchronized so that concurrent first calls build a single instance; the Context passed on
     * later calls is ignored.
     */
    public static synchronized TrafficMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new TrafficMonitor(context);
        }
        return instance;
    }
    /**
     * 清除旧状态记录和流量列表
     */
    public void clearAppList(Context context) {
        // Empties all three persisted pieces of state: the saved app list, the snapshot file
        // (written with clear=true, so only the empty root element) and the network-status flag.
        store.writeStringListFile(BATTERY_PATH, NETWORK_APPLIST, new ArrayList<>());
        saveSnapshot(context, new TrafficSnapshot(), true);
        store.saveNetworkStatus(false);
    }
    public void reset(Context context) {
        clearAppList(context);
    }

    /**
     * 刷新wifi状态值并记录当前流量快照
     */
    public void updateWifiState(Context context) {
        // Any state other than Wi-Fi connected or connecting reads as "none", so the flag is true
        // only while Wi-Fi is up.
        if (getNetworkType(context).equals(NETWORK_TYPE_NONE)) {
            Logger.debugAssert(TAG, "no wifi connected.");
            store.saveNetworkStatus(false);
        } else {
            store.saveNetworkStatus(true);
        }
        // The snapshot saved here becomes the baseline that the next getHighTrafficApps call
        // loads. When there is no Wi-Fi, collectSnapshot returns null and saveSnapshot writes
        // nothing, so the earlier file stays.
        lastSnapshot = collectSnapshot(context);
        saveSnapshot(context, lastSnapshot, false);
    }
    /**
     * 获取网络干扰源列表，主流程的入口
     */
    public ArrayList<String> getHighTrafficApps(Context context) {
        ArrayList<String> traffic = new ArrayList<>();
        // The flag is set by updateWifiState or by an earlier successful run; while it is false,
        // no stats are queried at all.
        boolean isNetworkChanged = store.readNetworkStatus();
        if (!isNetworkChanged) {
            Logger.debugAssert(TAG, "network status is false.");
            return traffic;
        }
        if (getNetworkType(context).equals(NETWORK_TYPE_NONE)) {
            // 没网络，需要清除旧状态记录，而不是基于上次一直保持的旧记录来判断
            clearAppList(context);
            return traffic;
        }
        TrafficSnapshot last = loadSnapshot(context); // 上一次联网时重要流量app的记录
        // A cleared or unreadable file loads as network "", time 0 and a null list. The time 0 or
        // null-list checks catch that and reset the state.
        if (last == null || last.network == null
                || last.network.equals(NETWORK_TYPE_NONE)
                || (last.timestamp == 0)
                || last.records == null) {
            // 连接未知网络，则清空应用记录数据
            clearAppList(context);
            return traffic;
        }

        // 如果上次记录与此次记录间隔小于2分钟，则返回上一次的app列表
        long now = System.currentTimeMillis();
        // Within two minutes of the stored baseline, the previously saved list is returned. The
        // baseline is not replaced in this branch, so the next call measures from the same older
        // timestamp.
        if (now - last.timestamp < 120000) {
            Logger.debugAssert(TAG, "time interval is less than 2 minutes.");
            return (ArrayList<String>) store.readStringListFile(BATTERY_PATH, NETWORK_APPLIST);
        }
        // 收集数据
        lastSnapshot = collectSnapshot(context);
        // The new snapshot is saved before the comparison, so it becomes the baseline for the
        // following call whatever the result.
        saveSnapshot(context, lastSnapshot, false);
        if (lastSnapshot == null || lastSnapshot.network.equals(NETWORK_TYPE_NONE)) {
            // 连接未知网络
            clearAppList(context);
            return traffic;
        }

        // 计算高流量app列表
        traffic = findHighTrafficApps(context, last, lastSnapshot);
        if (traffic != null && !traffic.isEmpty()) {
            // A non-empty result keeps the gate open and stores the list, which is what the
            // two-minute shortcut returns.
            store.saveNetworkStatus(true);
            store.writeStringListFile(BATTERY_PATH, NETWORK_APPLIST, traffic);
        } else {
            Logger.debugAssert(TAG, "no traffic list");
            // 得到的流量列表是空的，清空流量列表
            clearAppList(context);
            traffic = new ArrayList<>();
            return traffic;
        }
        return traffic;
    }
    /**
     * 获取规定某个时间段的流量情况
     * @param last 上一次流量快照相关
     * @param now 本次流量快照相关
     * @return 速度超过阈值的应用包名列表
     */
    private ArrayList<String> findHighTrafficApps(Context context, TrafficSnapshot last, TrafficSnapshot now) {
        ArrayList<String> traffic = new ArrayList<>();
        // Each uid in the new snapshot is paired with the same uid in the old one. A uid present
        // in only one snapshot yields no speed.
        if (last == null || now == null) return traffic;
        ArrayList<UidTraffic> curList = now.records;
        ArrayList<UidTraffic> lastList = last.records;
        long curTime = now.timestamp;
        long lastTime = last.timestamp;
        int curListSize = curList.size();
        int lastListSize = lastList.size();
        PackageManager pm = context.getPackageManager();
        // 找到两次快照中都有记录的应用并计算其流量速度
        for (int i = 0; i < curListSize; i++) {
            UidTraffic curTraffic = curList.get(i);
            if (curTraffic == null) continue;
            int uid = curTraffic.uid;
            // Android app uids start at 10000, so system uids are skipped here as well as in
            // collectSnapshot.
            if (uid < 10000) continue;
            for (int j = 0; j < lastListSize; j++) {
                UidTraffic lastTraffic = lastList.get(j);
                if (lastTraffic == null) continue;
                // 该app两次快照都有流量记录
                if (uid == lastTraffic.uid) {
                    // 流量单位为KB，时间单位为ms，乘1000换算成KB/s
                    long speed = (curTraffic.kbytes - lastTraffic.kbytes)*1000/(curTime - lastTime);
                    if (speed > speedThreshold) {
                        String packageName = pm.getNameForUid(uid);
                        // If several uid pairs resolve to one package name, the contains check
                        // stores it once; uids with no name are dropped.
                        if (packageName != null && !traffic.contains(packageName)) {
                            Logger.debugAssert(TAG, "traffic list: " + packageName
                                    + "  speed: " + speed +"K/s");
                            traffic.add(packageName);
                        }
                    }
                }
            }
        }
        return traffic;
    }

    /**
     * 收集此刻快照
     */
    private TrafficSnapshot collectSnapshot(Context context) {
        NetworkStats stats;
        ArrayList<UidTraffic> dataList;
        int count;
        // The timestamp is taken before the stats query, which may take up to
        // NETWORK_QUERY_TIMEOUT.
        long timeStamp = System.currentTimeMillis();
        // 1. 判断网络类型，如果为none，则返回null，忽略此次流量监控
        String network = getNetworkType(context);
        if (network.equals(NETWORK_TYPE_NONE)) {
            return null;
        }
        // 2. 获取流量数据，设置超时时间
        stats = getNetworkStatsWithTimeout(context, 0, NETWORK_QUERY_TIMEOUT);
        if (stats == null) {
            return null;
        }
        // 3. 分析是否有流量，保存数据
        count = stats.size();
        dataList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            NetworkStats.Entry entry = stats.getValues(i, null);
            int uid = entry.uid;
            // Each direction is rounded down separately, so 1500 rx bytes and 700 tx bytes count
            // as 1 + 0 = 1 KB.
            long rxKbytes = (entry.rxBytes) / 1024;
            long txKbytes = (entry.txBytes) / 1024;
            long curKbytes = rxKbytes + txKbytes;
            if (uid >= 10000) {
                // 记录每个应用的uid和上传下载流量值
                UidTraffic uidTraffic = new UidTraffic();
                uidTraffic.setUid(uid);
                uidTraffic.setKbytes(curKbytes);
                dataList.add(uidTraffic); // 保存流量情况
            }
        }
        // 按照uid合并
        dataList = mergeByUid(dataList);
        TrafficSnapshot snapshot = new TrafficSnapshot();
        snapshot.setNetwork(network);
        snapshot.setTimestamp(timeStamp);
        snapshot.setRecords(dataList);
        return snapshot;
    }

    /**
     * 合并同一个uid的流量
     * @param list list (could be null)
     * @return merged list (null if list is null)
     */
    private ArrayList<UidTraffic> mergeByUid(ArrayList<UidTraffic> list) {
        // Quadratic in place: each later entry with the same uid is added into the first one and
        // removed. [(10050,3),(10050,4),(10060,1)] becomes [(10050,7),(10060,1)].
        if (list == null) return null;
        for (int i = 0; i < list.size(); i++) {
            UidTraffic a = list.get(i);
            int j = i + 1;
            while (j < list.size()) {
                UidTraffic b = list.get(j);
                if (a.uid == b.uid) {
                    // merge
                    a.kbytes += b.kbytes;
                    list.remove(j);
                    // Removal shifts the next element into index j, so j is stepped back before
                    // the shared increment to look at it.
                    j --;
                }
                j ++;
            }
        }
        return list;
    }

    /**
     * 从本地存储xml中读获得上次TrafficSnapshot
     */
    private TrafficSnapshot loadSnapshot(Context context) {
        // 默认值用于出错情况
        String network = "";
        String timeText = "";
        long time = 0;
        ArrayList<UidTraffic> list = null;
        String stateFile = BATTERY_PATH + File.separator + NETWORK_LOCAL_DATA;
        UidTraffic uid = null;
        InputStream fis = null;
        try {
            fis = OplusSettings.readConfig(context, stateFile, 0);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, null);
            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.START_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (XML_TIME.equals(tag)) {
                        timeText = parser.nextText();
                    }
                    if (XML_NETWORK.equals(tag)) {
                        network = parser.nextText();
                    }
                    // A uid or data tag counts only after a list tag has been seen and inside an
                    // open package element; values outside them are ignored.
                    if (XML_LIST.equals(tag)) {
                        list = new ArrayList<UidTraffic>();
                    }
                    if (list != null) {
                        if (XML_PACK.equals(tag)) {
                            uid = new UidTraffic();
                        }
                        if (uid != null) {
                            if (XML_UID.equals(tag)) {
                                uid.setUid(Integer.parseInt(parser.nextText()));
                            }
                            if (XML_DATA.equals(tag)) {
                                uid.setKbytes(Long.parseLong(parser.nextText()));
                            }
                        }
                    }
                }
                if (eventType == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if (XML_PACK.equals(tag)) {
                        // Adds the package record at its end tag, once both its uid and data
                        // children have been read.
                        list.add(uid);
                        uid = null;
                    }
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (NullPointerException | NumberFormatException | XmlPullParserException | IndexOutOfBoundsException e) {
            Logger.infoAssert(TAG, "failed parsing " + e);
        } catch (IOException e) {
            Logger.infoAssert(TAG, "failed IOException " + e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.infoAssert(TAG, "Failed to close state FileInputStream " + e);
                }
            }
        }

        // An empty or garbled time text falls back to 0, which makes getHighTrafficApps discard
        // the snapshot.
        try {
            time = Long.parseLong(timeText);
        } catch (NumberFormatException e) {
            // 时间无效时保持为0
        }

        TrafficSnapshot snapshot = new TrafficSnapshot();
        snapshot.setNetwork(network);
        snapshot.setTimestamp(time);
        snapshot.setRecords(list);
        return snapshot;
    }

    /**
     * 持久化此次状态
     * @param clear 为true时只写入空的根节点
     */
    private void saveSnapshot(Context context, TrafficSnapshot snapshot, boolean clear) {
        if (snapshot == null) {
            return;
        }
        String network = snapshot.network;
        long time = snapshot.timestamp;
        ArrayList<UidTraffic> tree = snapshot.records;

        String stateFile = BATTERY_PATH + File.separator + NETWORK_LOCAL_DATA;
        OutputStream fos = null;
        try {
            fos = OplusSettings.writeConfig(context, stateFile, 0);
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(fos, "UTF-8");
            // The layout written is
            // <gs><time/><network/><list><package><uid/><data/></package>...</list></gs>, and
            // loadSnapshot reads back that same layout.
            xml.startDocument(null, Boolean.valueOf(true));
            xml.startTag(null, "gs");
            if (!clear) {
                xml.startTag(null, XML_TIME);
                xml.text(Long.toString(time));
                xml.endTag(null, XML_TIME);

                xml.startTag(null, XML_NETWORK);
                xml.text(network);
                xml.endTag(null, XML_NETWORK);

                if (tree != null) {
                    xml.startTag(null, XML_LIST);
                    for (int i = 0; i < tree.size(); i++) {
                        xml.startTag(null, XML_PACK);
                        UidTraffic traffic = tree.get(i);
                        // A null record still writes an empty package element; on reload it
                        // becomes a UidTraffic with uid 0, which the uid filter skips.
                        if (traffic != null) {
                            xml.startTag(null, XML_UID);
                            xml.text(Integer.toString(traffic.uid));
                            xml.endTag(null, XML_UID);
                            xml.startTag(null, XML_DATA);
                            xml.text(Long.toString(traffic.kbytes));
                            xml.endTag(null, XML_DATA);
                        }
                        xml.endTag(null, XML_PACK);
                    }
                    xml.endTag(null, XML_LIST);
                }
            }
            xml.endTag(null, "gs");
            xml.endDocument();
            xml.flush();
        } catch (Exception e) {
            Logger.infoAssert(TAG, "failed write file " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.infoAssert(TAG, "failed close stream " + e);
                }
            }
        }
    }

    /**
     * One point-in-time measurement: the network type string, the wall-clock time in ms, and the
     * per-uid cumulative kilobytes.
     */
    private static class TrafficSnapshot {
        public ArrayList<UidTraffic> records;
        public String network;
        public long timestamp;

        public void setRecords(ArrayList<UidTraffic> records) {
            this.records = records;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * One app uid and its received plus sent kilobytes, counted from the start of the query
     * window.
     */
    private static class UidTraffic {
        public int uid;
        public long kbytes;

        public void setKbytes(long kbytes) {
            this.kbytes = kbytes;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }
    }


    /**
     * A network counts only when the active network is available and the Wi-Fi NetworkInfo is
     * connected or connecting. A mobile-only connection therefore also gives "none".
     */
    private String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isAvailable()) {
            NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo == null) {
                return NETWORK_TYPE_NONE;
            } else {
                NetworkInfo.State state = wifiNetworkInfo.getState();
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return NETWORK_TYPE_WIFI;
                } else {
                    return NETWORK_TYPE_NONE;
                }
            }
        } else {
            // 没网
            return NETWORK_TYPE_NONE;
        }
    }



    public NetworkStats getNetworkStatsWithTimeout(Context context, int networkType, long timeout) {
        // 在单独线程中查询，超时则放弃
        ExecutorService exec = Executors.newFixedThreadPool(1);
        Callable<NetworkStats> call = new NetworkStatsCallable(context, networkType);
        NetworkStats stats;
        try {
            Future<NetworkStats> future = exec.submit(call);
            // The timeout is in milliseconds; collectSnapshot passes 2000.
            stats = future.get(timeout, TimeUnit.MILLISECONDS);
            return stats;
        } catch (TimeoutException e) {
            Logger.infoAssert(TAG, "getNetworkDataWithTimeout time out, return null.");
        } catch (Exception e) {
            Logger.infoAssert(TAG, "getNetworkDataWithTimeout exception  " + e);
        } finally {
            if (exec != null) {
                exec.shutdownNow();
            }
        }
        return null;
    }

    public static class NetworkStatsCallable implements Callable<NetworkStats> {
        private Context context;
        private int networkType;
        public NetworkStatsCallable(Context context, int networkType) {
            this.context = context;
            this.networkType = networkType;
        }

        @Override
        public NetworkStats call() {
            return queryNetworkStats(this.context, this.networkType);
        }
    }

    // 查询本月1号至今的wifi流量，只处理networkType为0的请求
    public static NetworkStats queryNetworkStats(Context context, int networkType) {
        // The session is closed in finally whether the query succeeds or throws.
        INetworkStatsSession statsSession = null; // must close
        NetworkStats stats = null;
        if (networkType != 0) return null;
        INetworkStatsService statsService = INetworkStatsService.Stub.asInterface(
                NativeMethodWrapper.getService("netstats"));
        if (statsService == null) return null;
        try {
            // Asks the stats service to bring its counters up to date, so the summary includes
            // recent traffic.
            statsService.forceUpdate();
            statsSession = statsService.openSession();
            if (statsSession != null) {
                // 获取从当前月1号到现在的所有wifi数据
                NetworkTemplate template = NetworkTemplate.buildTemplateWifi();
                Calendar cal = Calendar.getInstance();
                // The start is midnight at the beginning of the 1st of the current month.
                cal.set(Calendar.DATE, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long end = System.currentTimeMillis();
                long start = cal.getTimeInMillis();
                // Summed over the whole window for every uid, so values only grow during the month
                // and two calls can be subtracted. The last argument asks for no per-uid history
                // detail.
                stats = statsSession.getSummaryForAllUid(template, start, end, false);
            }
        } catch (RemoteException | NullPointerException e) {
            // A remote or null failure is logged and null is returned, which collectSnapshot
            // treats as no snapshot.
            Logger.infoAssert(TAG, "get INetworkStatsService failed  " + e);
        } finally {
            if (statsSession != null) {
                TrafficStats.closeQuietly(statsSession);
            }
        }
        return stats;
    }

    private static final String NETWORK_TYPE_WIFI = "wifi";
    private static final String NETWORK_TYPE_NONE = "none";
    private static final String TAG = "TrafficUtil";
    /**
     * Applied to the stats query in collectSnapshot, in milliseconds.
     */
    private static final int NETWORK_QUERY_TIMEOUT = 2000; //2s
    /**
     * Both file names are joined under BATTERY_PATH when passed to the settings store.
     */
    private static final String NETWORK_LOCAL_DATA = "network_local_data.xml";
    private static final String BATTERY_PATH = "battery";
    private static final String NETWORK_APPLIST = "network_applist.xml";

    /**
     * Element names shared by saveSnapshot and loadSnapshot. A change to either side makes old
     * files load with default values.
     */
    private static final String XML_TIME = "time";
    private static final String XML_NETWORK = "network";
    private static final String XML_LIST = "list";
    private static final String XML_PACK = "package";
    private static final String XML_UID = "uid";
    private static final String XML_DATA = "data";
}
