/*
 * Loads an app-freezing policy from XML files, keeps the derived package lists in memory, keeps a
 * visible-package list in step with a file on disk, and tracks the power-save and statistics
 * switches. It is a lazily created, process-wide singleton. Construction builds FileHelper, then
 * ConfigParser, then CommonConfig: the first prepares the directory, the second picks the newest
 * config from the provider, the bundled asset and the local copy and parses it into the shared
 * lists, and the third reads switches that parsing set. The package lists are guarded by lock and
 * priorityApps by its own monitor. A FileObserver posts a message to HansAppManager whenever
 * either config file finishes a write.
 */
package app.hans;

import android.app.OplusWhiteListManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.OplusPackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Xml;

import com.oplus.settings.OplusSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import app.care.AppCareQuery;
import app.util.CommonUtils;
import app.util2.Logger;
import athena.core.AthenaContext;

public class HansController {
    private static final String TAG = "HansAppManager";
    private static final String ELSA_PATH_STR = "/data/oplus/os/bpm";
    private static final String BpmPath = "/data/oplus/os/bpm/bpm.xml";
    private static final String SYS_BPM_PATH = "/data/oplus/os/bpm/sys_elsa_config_list.xml";
    private static final String SYS_CPULIMIT_PATH = "/data/oplus/os/bpm/sys_cpulimit_config.xml";
    private static final String FIXED_RECORD_PATH = "/data/oplus/os/bpm/fixedRecord.xml";
    private static final String SYSTEM_WHITE_LIST_FILE = "/my_company/etc/oplus_customize_whitelist.xml";
    private static final String VENDOR_WHITE_LIST_FILE = "/my_carrier/etc/oplus_customize_whitelist.xml";
    private static final String SYS_CONFIG_FILE = "sys_elsa_config_list.xml";
    private static final String SYS_CPULIMIT_FILE = "sys_cpulimit_config.xml";
    private static final String ALL_STR = "all";
    private static final String SPECIAL_FG = "com.cttl.";
    /**
     * Bit values: updateVisibleFile and updateFixedRecord test them with a mask, while
     * updatePackageList and the final branch of updateFixedRecord compare them with ==, so
     * combined values behave differently in each method.
     */
    private static final int SHOW_APP = 1;
    private static final int HIDE_APP = 2;
    private static final int FORCE_STOP = 4;
    private static final int ON_KILL = 8;

    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built controller.
     */
    private static volatile HansController instance = null;
    private static final Uri providerUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    private Context context;
    /**
     * The next four lists are filled only by readHansConfigFile, which empties them first;
     * duplicates are skipped by addToList.
     */
    private final ArrayList<String> protectList = new ArrayList<>();
    private final ArrayList<String> gmsList = new ArrayList<>();
    private final ArrayList<String> visibleList = new ArrayList<>();
    private final ArrayList<String> oplusWhiteList = new ArrayList<>();
    private final ArrayList<String> thirdWhiteList = new ArrayList<>();
    /**
     * Maps a package from a SysBlack tag to its version threshold; a later tag for the same
     * package overwrites the earlier one.
     */
    private final ArrayMap<String, Long> sysAppBlackList = new ArrayMap<>();
    /**
     * Maps a cpnKey to its appType strings, or to the single entry "all" once any tag for that key
     * gives no type or "all".
     */
    private final ArrayMap<String, ArrayList<String>> appTypeMap = new ArrayMap<>();
    /**
     * Maps a package to active periods, each a start and an end given as decimal hours; guarded by
     * synchronizing on the map itself, not on lock.
     */
    private final Map<String,  Map<Double, Double>> priorityApps = new ArrayMap<>();
    /**
     * Snapshot of the two white lists taken by updateAllWhiteList; syncVisibleList compares the
     * current lists against it to find packages that left the white lists.
     */
    private final ArrayList<String> allWhiteList = new ArrayList<>();
    private final ArrayList<String> customizeWhiteList = new ArrayList<>();
    private final ArrayList<String> globalWhiteList = new ArrayList<>();
    /**
     * Guards the package lists, visibleList and allWhiteList; readers copy or query under it so
     * they never see a list midway through a clear-and-refill.
     */
    private final Object lock = new Object();
    private boolean trafficEnabled;
    private long trafficInterval;
    private int trafficSpeed;
    private boolean statisticEnabled = false;
    private boolean ldpEnabled = false;
    private boolean powerSaveEnabled = false;
    /**
     * Default used until a powerSaveConfig tag supplies a parsable repeatTime.
     */
    private long powerSaveRepeatTime = 300000;
    /**
     * Set to true by the first asset read that succeeds and never reset.
     */
    private boolean assetsLoaded = false;
    private FileObserver fileObserver = null;
    private CommonConfig commonConfig = null;
    private FileHelper fileHelper = null;
    private ConfigParser configParser = null;

    /**
     * Turns the on-disk config into the shared lists and switches and answers queries about them.
     * Building it runs initHansFile, so fileHelper must already exist when it is constructed.
     */
    class ConfigParser {
        ConfigParser() {

            initHansFile();
        }

        /**
         * Rebuilds visibleList from the white lists while honouring user choices kept in the fixed
         * record. Example: white lists [a,b], bpm file [b,c], fixed record holds a and c. c is in
         * the file but not white, so it stays visible; a is white but missing from the file, so it
         * stays hidden. The result is [a,b]+[c]-[a] = [b,c], which is also written back to the bpm
         * file.
         */
        private void loadBpmFile() {
            Logger.debugAssert(TAG, "HansAppManagerUtil: readBpmFile");
            File bpmFile = new File(BpmPath);
            if (bpmFile.exists()) {
                List<String> visiblePkgList = fileHelper.readPackageList(BpmPath);
                ArrayList<String> deleteGroup = new ArrayList<>();
                ArrayList<String> addGroup = new ArrayList<>();
                ArrayMap<String, String> fixedRecord = fileHelper.readFixedRecord();
                ArrayList<String> whiteList = new ArrayList<>();
                synchronized (lock) {
                    whiteList.addAll(oplusWhiteList);
                    whiteList.addAll(thirdWhiteList);
                    for (String pkg : visiblePkgList) {
                        // A non-white package stays visible only if the user fixed it; any other
                        // non-white entry in the file is dropped.
                        if (!whiteList.contains(pkg) && fixedRecord.containsKey(pkg)) {
                            deleteGroup.add(pkg);
                        }
                    }
                    for (String pkg : whiteList) {
                        // A white package stays hidden only if it is absent from the file and has
                        // a fixed record.
                        if (!visiblePkgList.contains(pkg) && fixedRecord.containsKey(pkg)) {
                            addGroup.add(pkg);
                        }
                    }
                    visibleList.clear();
                    visibleList.addAll(whiteList);
                    visibleList.addAll(deleteGroup);
                    visibleList.removeAll(addGroup);
                    fileHelper.writeBpmList(visibleList);
                }
            } else {
                // With no bpm file yet, every white-listed package starts visible and the file is
                // created from that list.
                ArrayList<String> copy = new ArrayList<>();
                synchronized (lock) {
                    copy.addAll(oplusWhiteList);
                    copy.addAll(thirdWhiteList);
                    visibleList.clear();
                    visibleList.addAll(copy);
                }
                fileHelper.writeBpmList(copy);
            }
        }

        /**
         * Merges the two customize files into one list. Nothing is cleared unless at least one
         * file exists, so with neither present the old content is kept; a single missing file
         * contributes nothing, because readPackageList returns an empty list for it.
         */
        private void readCustomizeWhiteList() {
            File customList = new File(SYSTEM_WHITE_LIST_FILE);
            File customList1 = new File(VENDOR_WHITE_LIST_FILE);
            if (customList.exists() || customList1.exists()) {
                customizeWhiteList.clear();
                customizeWhiteList.addAll(fileHelper.readPackageList(SYSTEM_WHITE_LIST_FILE));
                customizeWhiteList.addAll(fileHelper.readPackageList(VENDOR_WHITE_LIST_FILE));
            }
        }

        /**
         * Replaces the global list with whatever the manager returns for argument 2, with no lock
         * held.
         */
        private void readGlobalWhiteList() {
            globalWhiteList.clear();
            OplusWhiteListManager ow = new OplusWhiteListManager(context);
            globalWhiteList.addAll(ow.getGlobalWhiteList(2));
        }

        /**
         * An empty or missing attribute keeps the current value. parseBoolean turns anything other
         * than "true" (case-insensitive) into false. A repeatTime that is not numeric is caught
         * and logged, leaving the enabled flag already updated and the old repeat time in place.
         */
        private void setPowerSaveConfig(String percent, String repeatTime) {
            try {
                if (!TextUtils.isEmpty(percent)) {
                    powerSaveEnabled = Boolean.parseBoolean(percent);
                }
                if (!TextUtils.isEmpty(repeatTime)) {
                    powerSaveRepeatTime = Long.parseLong(repeatTime);
                }
            }  catch (Exception e) {
                Logger.debugAssert(TAG, "setTrafficMonitorInfo error: " + e);
            }
        }

        /**
         * Same rules as setPowerSaveConfig: absent attributes keep the current value, and any text
         * other than "true" turns a switch off.
         */
        private void setSwitchStatus(String statistic, String ldp) {
            try {
                if (!TextUtils.isEmpty(statistic)) {
                    statisticEnabled = Boolean.parseBoolean(statistic);
                }
                if (!TextUtils.isEmpty(ldp)) {
                    ldpEnabled = Boolean.parseBoolean(ldp);
                }
            }  catch (Exception e) {
                Logger.debugAssert(TAG, "setSwitchStatus error: " + e);
            }
        }

        public boolean isVisible(String pkg) {
            if (TextUtils.isEmpty(pkg)) {
                return false;
            }
            synchronized (lock) {
                return visibleList.contains(pkg);
            }
        }

        /**
         * Both enable and interval are required, or nothing changes. The fields are assigned in
         * order, so a non-numeric interval leaves only trafficEnabled updated, and a missing or
         * non-numeric speed leaves trafficSpeed unchanged after the other two were set.
         */
        private void setTrafficConfig(String enable, String timeOut, String monitorTraffic) {
            if (TextUtils.isEmpty(enable) || TextUtils.isEmpty(timeOut)) {
                return;
            }
            try {
                trafficEnabled = Boolean.parseBoolean(enable);
                trafficInterval = Long.parseLong(timeOut);
                trafficSpeed = Integer.parseInt( monitorTraffic);
            } catch (Exception e) {
                Logger.debugAssert(TAG, "setTrafficMonitorInfo error: " + e);
            }
        }

        /**
         * A tag without both attributes, or with a non-numeric version, is skipped and logged;
         * parsing of the rest of the file continues.
         */
        private void addSysBlackApp(String pkgName, String version) {
            try {
                if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(version)) {
                    long versionValue = Long.parseLong(version);
                    sysAppBlackList.put(pkgName, versionValue);
                }
            } catch (NumberFormatException e) {
                Logger.error(TAG, "addBlackSysApp parse long exception");
            }
        }

        /**
         * Ignores empty names, a null list and duplicates, so list order is first-seen order.
         */
        private void addToList(String pkg, ArrayList<String> list) {
            if (TextUtils.isEmpty(pkg)) {
                return;
            }
            if (list != null &&!list.contains(pkg)) {
                list.add(pkg);
            }
        }

        /**
         * Merges a '#'-separated type string into the types already held for cpnName. Example:
         * "a#b" then "b#c" gives [a,b,c]; a later tag with no type or "all" collapses it to [all].
         * After that, every further tag for the key is ignored by the check below.
         */
        private void addAppTypes(ArrayMap<String, ArrayList<String>> map, String cpnName, String appTypes) {
            if (TextUtils.isEmpty(cpnName)) {
                return;
            }
            ArrayList<String> existType = map.get(cpnName);
            if (existType == null) {
                existType = new ArrayList<>();
            }
            if (existType.contains(ALL_STR)) {
                return;
            }
            // Empty or "all" means the key covers every type, so any specific types collected so
            // far are discarded.
            if (TextUtils.isEmpty(appTypes) ||  appTypes.equals(ALL_STR)) {
                existType.clear();
                existType.add(ALL_STR);
            } else {
                String[] types = appTypes.split("#");
                for (String type : types) {
                    if (!existType.contains(type)) {
                        existType.add(type);
                    }
                }
            }
            map.put(cpnName, existType);
        }

        /**
         * category is read as a binary string and only the highest set bit counts. Example: "110"
         * is 6, so the package goes to protectList only; "011" is 3 and goes to oplusWhiteList;
         * "1" goes to thirdWhiteList; "0" goes nowhere. A non-binary string throws
         * NumberFormatException, which ends readHansConfigFile's parse at that tag.
         */
        private void addWhitePackage(String name, String category) {
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(category)) {
                return;
            }
            int value = Integer.parseInt(category, 2);
            if ( (value & 0b100) != 0) {
                addToList(name, protectList);
            } else if ((value & 0b10) != 0) {
                addToList(name, oplusWhiteList);
            } else if ((value & 0b1) != 0) {
                addToList(name, thirdWhiteList);
            }
        }

        /**
         * Leaves visibleList, the customize and global lists, priorityApps and all switches alone,
         * so a reread keeps earlier switch values whenever the new file omits their tags.
         */
        private void clearAllLists() {
            protectList.clear();
            oplusWhiteList.clear();
            thirdWhiteList.clear();
            gmsList.clear();
            appTypeMap.clear();
            sysAppBlackList.clear();
        }

        /**
         * Scales decimal hours to the HHMM integer that isInPriorityTime compares against,
         * truncating. Example: 8.3 becomes 830, which is 08:30.
         */
        private int toTimeValue(Double hoursPart) {
            return (int) (hoursPart * 100);
        }

        /**
         * The empty files created here make getFileVersion return 0 and isHansConfigFile return
         * false, so the update methods write any valid candidate into them. The steps run in
         * order: the config must be parsed before loadBpmFile uses the white lists. Any exception
         * logs and skips every later step.
         */
        private void initHansFile() {
            Logger.debugAssert(TAG, "HansAppManagerUtil: initHansFile");
            try {
                File configFile = new File(SYS_BPM_PATH);
                if (!configFile.exists()) {
                    configFile.createNewFile();
                }
                updateHansConfig(true);
                if (new File(SYS_BPM_PATH).exists()) {
                    readHansConfigFile("initHansFile");
                }
                File cpuLimitFile = new File(SYS_CPULIMIT_PATH);
                if (!cpuLimitFile.exists()) {
                    cpuLimitFile.createNewFile();
                }
                updateCpuSetConfig(true);
                loadBpmFile();
                readCustomizeWhiteList();
                readGlobalWhiteList();
            } catch (Exception e) {
                Logger.error(TAG, "initFileData error: " + e);
            }
        }

        /**
         * Clears and refills the shared lists in one locked section, so readers under lock see
         * either the old data or the new, never a mix. Tags are matched by name wherever they
         * appear, and unknown tags are skipped. On a parse error the lists keep what was read up
         * to the failing element. cause is used only in the log.
         */
        public void readHansConfigFile(String cause) {
            Logger.debugAssert(TAG, "HansAppManagerUtil: readHansConfigFile " + cause);
            synchronized (lock) {
                clearAllLists();
                File xmlFile = new File(SYS_BPM_PATH);
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(xmlFile);
                    XmlPullParser xmlParser = Xml.newPullParser();
                    xmlParser.setInput(inputStream, null);
                    int eventType;
                    String pkg;
                    do {
                        eventType = xmlParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            String tagName = xmlParser.getName();
                            if ("version".equals(tagName)) {
                                String xmlVersion = xmlParser.nextText();
                                Logger.infoAssert(TAG, "readHansConfigFile version " + xmlVersion);
                            } else if ("enableConfig".equals(tagName)) {
                                String status = xmlParser.getAttributeValue(null, "releaseStatistic");
                                String  ldp = xmlParser.getAttributeValue(null, "ldpEnable");
                                setSwitchStatus(status, ldp);
                            } else if ("trafficConfig".equals(tagName)) {
                                String enable = xmlParser.getAttributeValue(null,"enble");
                                String timeOut = xmlParser.getAttributeValue(null, "interval");
                                String monitorTraffic = xmlParser.getAttributeValue(null, "speed");
                                setTrafficConfig(enable, timeOut, monitorTraffic);
                            } else if ("powerSaveConfig".equals(tagName)) {
                                String enable = xmlParser.getAttributeValue(null,"enable");
                                String repeatTime = xmlParser.getAttributeValue(null, "repeatTime");
                                setPowerSaveConfig(enable, repeatTime);
                            }  else if ("SysBlack".equals(tagName)) {
                                pkg = xmlParser.getAttributeValue(null, "name");
                                String maxVersion = xmlParser.getAttributeValue(null,"version");
                                addSysBlackApp(pkg, maxVersion);
                            } else if ("whitePkg".equals(tagName)) {
                                pkg = xmlParser.getAttributeValue(null, "name");
                                String value = xmlParser.getAttributeValue(null, "category");
                                addWhitePackage(pkg, value);
                            } else if ("gms".equals(tagName)) {
                                pkg = xmlParser.getAttributeValue(null, "name");
                                addToList(pkg, gmsList);
                            } else if ("appTypeConfig".equals(tagName)) {
                                String cpnName = xmlParser.getAttributeValue(null, "cpnKey");
                                String typeName = xmlParser.getAttributeValue(null, "appType");
                                addAppTypes(appTypeMap, cpnName, typeName);
                            }
                        }
                    } while (eventType != XmlPullParser.END_DOCUMENT);
                } catch (Exception e) {
                    Logger.error(TAG, "readHansConfigFile error: " + e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            Logger.error(TAG, "readHansConfigFile failed");
                        }
                    }
                }
            }
        }

        /**
         * Replaces every period with the result of AppCareQuery; a null result leaves the map
         * empty.
         */
        public void initStatisticsPriorityApps() {
            synchronized (priorityApps) {
                priorityApps.clear();
                Map<String, Map<Double, Double>> source = AppCareQuery.getAppActivePeriod(
                    context);
                if (source != null) {
                    priorityApps.putAll(source);
                }
            }
        }

        /**
         * Replaces any periods already held for pkg with this single one.
         */
        public void putPriorityApp(String pkg, Double key, Double value) {
            ArrayMap<Double, Double> tmpMap = new ArrayMap<>();
            tmpMap.put(key, value);
            synchronized (priorityApps) {
                priorityApps.put(pkg, tmpMap);
            }
        }

        /**
         * Answers true when the current local time falls inside any period for pkg, with both ends
         * inclusive; a package with no entry counts as always in its priority time. Example: at
         * 14:05 now is 1405, and a period (8.3, 18.0) spans 830 to 1800, so the answer is true.
         */
        public boolean isInPriorityTime(String pkg) {
            if (TextUtils.isEmpty(pkg)) {
                return false;
            }
            synchronized (priorityApps) {
                Map<Double, Double> runningList = priorityApps.get(pkg);
                if (runningList == null) { // default
                    return true;
                }
                Calendar current = Calendar.getInstance();
                current.setTimeInMillis(System.currentTimeMillis());
                int now = current.get(Calendar.HOUR_OF_DAY) * 100 + current.get(
                    Calendar.MINUTE);
                for (Map.Entry<Double, Double> item : runningList.entrySet()) {
                    if (toTimeValue(item.getKey()) <= now && now <= toTimeValue(item.getValue())) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Writes into the caller's bundle and returns that same object, not a copy.
         */
        public Bundle putFreezeLevel(Bundle bundle, int level) {
            bundle.putInt("freezeLevel", level);
            return bundle;
        }

        public boolean isProtected(String pkg) {
            if (TextUtils.isEmpty(pkg)) {
                return false;
            }
            synchronized (lock) {
                return protectList.contains(pkg);
            }
        }

        public boolean isSysBlackApp(String pkg) {
            return sysAppBlackList.containsKey(pkg);
        }

        /**
         * A listed package passes only when its version is at least the listed threshold. Example:
         * threshold 100 lets 120 through and rejects 99. An unlisted package gets Long.MAX_VALUE,
         * so only that exact value passes. A null version throws on unboxing.
         */
        public boolean isVersionAllowed(String pkg, Long version) {
            long maxVersion = sysAppBlackList.getOrDefault(pkg, Long.MAX_VALUE);
            return version >= maxVersion;
        }

        public boolean isOplusWhite(String pkg) {
            if (TextUtils.isEmpty(pkg)) {
                return false;
            }
            synchronized (lock) {
                return oplusWhiteList.contains(pkg);
            }
        }

        /**
         * Joins lines with no separator, so line breaks in the file are lost, and decodes with the
         * default charset. A missing or unreadable file is logged and yields an empty string or
         * whatever was read before the failure.
         */
        String readFileToString(String filePath) {
            File storageFile = new File(filePath);
            InputStream inputStream = null;
            StringBuilder inputStr = new StringBuilder();
            try {
                inputStream = new FileInputStream(storageFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String inputTmp;
                while ((inputTmp = reader.readLine()) != null) {
                    inputStr.append(inputTmp);
                }
            } catch (IOException | UnsupportedCharsetException e) {
                Logger.error(TAG, "convert file to stream failed");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        Logger.error(TAG, "convertStreamToString failed");
                    }
                }
            }
            return inputStr.toString();
        }

        public boolean isStatisticEnabled() {
            return statisticEnabled;
        }

        public boolean isLdpEnabled() {
            return ldpEnabled;
        }

        public boolean isPowerSaveEnabled() {
            return powerSaveEnabled;
        }

        /**
         * pkg must not be null: the contains checks accept null, but startsWith would throw.
         */
        public boolean isSpecialApp(String pkg) {
            synchronized (lock) {
                if (customizeWhiteList.contains(pkg) || globalWhiteList.contains(pkg) || pkg.startsWith(SPECIAL_FG)) {
                    Logger.debugAssert(TAG, "isSpecialApp " + pkg);
                    return true;
                }
            }
            return false;
        }

        public void dump(final PrintWriter pw) {
            StringBuilder sb = new StringBuilder();
            synchronized (lock) {
                sb.append(" mProtectList= ").append(protectList).append("\n");
                sb.append(" mInitOPLUSWhiteList= ").append(oplusWhiteList).append("\n");
                sb.append(" mInitThirdWhiteList= ").append(thirdWhiteList).append("\n");
                sb.append(" mVisibleList= ").append(visibleList).append("\n");
                sb.append(" mGmsList= ").append(gmsList).append("\n");
                sb.append(" mSysAppBlackList= ").append(sysAppBlackList).append("\n");
                sb.append(" mPriorityAppList= ").append(priorityApps).append("\n");
            }
            pw.println(sb.toString());
        }

        public Bundle buildAppBundle(int uid, final String pkgName,
                                            final int appType, int allowCpnType) {
            Bundle args = new Bundle();
            args.putInt("uid", uid);
            args.putString("pkgName", pkgName);
            args.putInt("appType", appType);
            args.putInt("allowCpnType", allowCpnType);
            return args;

        }

        /**
         * Returns every cpnKey whose type list contains the given string. A key collapsed to [all]
         * matches only the literal argument "all".
         */
        public ArrayList<String> getAppTypesOf(String pkg) {
            ArrayList<String> retTypes = new ArrayList<>();
            synchronized (lock) {
                for (int i = 0; i < appTypeMap.size(); i++) {
                    String keyCpn = appTypeMap.keyAt(i);
                    ArrayList<String> types = appTypeMap.valueAt(i);
                    if (types != null && types.contains(pkg)) {
                        retTypes.add(keyCpn);
                    }
                }
                return retTypes;
            }
        }

        /**
         * The file is read outside lock; the lock is held only while the text goes into the
         * bundle.
         */
        public Bundle buildCpuLimitBundle() {
            Bundle args = new Bundle();
            String xmlStr = readFileToString(SYS_CPULIMIT_PATH);
            synchronized (lock) {
                args.putString("configFile", xmlStr);
            }
            return args;
        }

        public ArrayList<String> getGmsList() {
            ArrayList<String> tmp = new ArrayList<>();
            synchronized (lock) {
                tmp.addAll(gmsList);
            }
            return tmp;
        }

        /**
         * With allConfig set, the bundle carries the whole config file text and no per-app fields.
         * Otherwise it carries only per-app fields: sensorGpsAllow goes under "allowCpnType" and
         * whiteType under "mode".
         */
        public Bundle buildConfigBundle(boolean allConfig, int uid,  String pkgName,
                                        int appClass, int appType, int level, final int sensorGpsAllow, final int whiteType) {
            Bundle args = new Bundle();
            args.putBoolean("allConfig", allConfig);
            if (allConfig) {
                String xmlStr = readFileToString(SYS_BPM_PATH);
                synchronized (lock) {
                    args.putString("configFile", xmlStr);
                }
            } else {
                args.putInt("uid", uid);
                args.putString("pkgName", pkgName);
                args.putInt("appClass", appClass);
                args.putInt("appType", appType);
                args.putInt("freezeLevel", level);
                args.putInt("allowCpnType", sensorGpsAllow);
                args.putInt("mode", whiteType);
            }
            return args;
        }

        /**
         * The list is stored under "powerSaveList" whenever priorityApps exists, and as a field
         * initialized at declaration it always does.
         */
        public Bundle buildPowerSaveBundle(ArrayList<Integer> allowedList) {
            Bundle args = new Bundle();
            args.putBoolean("allConfig", false);
            args.putString("configName", "powerSaveListConfig");
            if (priorityApps != null) {
                args.putIntegerArrayList("powerSaveList", allowedList);
            }
            return args;
        }

        public long getPowerSaveRepeatTime() {
            return powerSaveRepeatTime;
        }
    }

    /**
     * Does every file read and write for the controller. Building it runs initDir, so the
     * directory exists and stale files are gone before ConfigParser reads anything.
     */
    class FileHelper {
        FileHelper() {
            initDir();
        }

        /**
         * Deletes all three files only when both the bpm list and the config exist; a lone config
         * or a lone bpm file is kept.
         */
        private void cleanupOldFiles() {
            File bpmFile = new File(BpmPath);
            File hansConfigList = new File(SYS_BPM_PATH);
            File fixedRecord = new File(FIXED_RECORD_PATH);
            if (bpmFile.exists() && hansConfigList.exists()) {
                deleteFile(bpmFile);
                deleteFile(hansConfigList);
                deleteFile(fixedRecord);
            }
        }

        /**
         * Returns the asset text with lines joined by "\n", or an empty string when the context is
         * null or the open or read fails; assetsLoaded is set only after a full read.
         */
        private String readAssetFile(Context context, String fileName) {
            InputStream assetInput = null;
            String outStr = "";
            try {
                if (context == null) {
                    return outStr;
                }
                assetInput = context.getAssets().open(fileName);
                outStr = new BufferedReader(new InputStreamReader(assetInput)).lines()
                    .collect(Collectors.joining("\n"));
                assetsLoaded = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (assetInput != null) {
                        assetInput.close();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "close asset xml inputStream failed");
                }
            }
            return outStr;
        }

        /**
         * Returns the text of the first element named tag, or "" when there is none, both sources
         * are null, or parsing fails. The file wins over xmlData when both are given. In the
         * string path, nextTag first moves to the root start tag, so the loop can match only
         * elements below the root; the file path can also match the root itself.
         */
        private String getXmlValue(File xmlFile, String xmlData,final String tag) {
            FileInputStream inputStream = null;
            StringReader xmlReader = null;
            String value = "";
            try {
                XmlPullParser xmlParser = null;
                if (xmlFile != null) {
                    inputStream = new FileInputStream(xmlFile);
                    xmlParser = Xml.newPullParser();
                    xmlParser.setInput(inputStream, null);
                } else if (xmlData != null) {
                    xmlReader = new StringReader(xmlData);
                    xmlParser = XmlPullParserFactory.newInstance().newPullParser();
                    xmlParser.setInput(xmlReader);
                    xmlParser.nextTag();
                }
                while (xmlParser != null) {
                    final int eventType = xmlParser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (tag.equals(xmlParser.getName())) {
                            value = xmlParser.nextText();
                            break;
                        }
                    }
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        Logger.error(TAG, "getValueForTag failed");
                    }
                }
                if (xmlReader != null) {
                    try {
                        xmlReader.close();
                    } catch (Exception e) {
                        Logger.error(TAG, "getValueForTag failed");
                    }
                }
            }
            return value;
        }

        /**
         * Creates the config directory if needed, then wipes the old files when the existing
         * config is not flagged as this module's format; errors are logged and construction
         * continues.
         */
        private void initDir() {
            Logger.debugAssert(TAG, "HansAppManagerUtil: fileParse init");
            try {
                File bpmDir = new File("/data/oplus/os/bpm");
                if (!bpmDir.exists()) {
                    bpmDir.mkdirs();
                }
                boolean needUpdate = needsConfigRebuild();
                if (needUpdate) {
                    cleanupOldFiles();
                }
            } catch (Exception e) {
                Logger.error(TAG, "HansAppManagerUtil initDir error: " + e);
            }
        }

        /**
         * A missing config means nothing to rebuild. Otherwise an absent isHansConfig element
         * yields "", and parseBoolean("") is false, so the answer is true: any config not
         * explicitly flagged "true" is rebuilt.
         */
        private boolean needsConfigRebuild() {
            File configFile = new File(SYS_BPM_PATH);
            if (!configFile.exists()) {
                return false;
            }
            String xmlValue = getXmlValue(configFile, null,"isHansConfig");
            boolean needUpdate = true;
            try {
                needUpdate = !Boolean.parseBoolean(xmlValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return needUpdate;
        }

        private List<String> readPackageList(String filePath) {
            return readListFile(filePath, null);
        }

        /**
         * filePath takes precedence; with a null path the list comes from the stream that
         * readConfig returns for configName. Collects the "att" attribute of every p element. If
         * no p element carries the attribute, or any error occurs, an empty list is returned and
         * partial results are dropped. A missing file is warned about and also yields an empty
         * list.
         */
        public List<String> readListFile(String filePath, String configName) {
            File fileVendor = null;
            InputStream in = null;
            boolean fileDetected = false;
            List<String> retList = new ArrayList<>();
            if (filePath != null) {
                fileVendor = new File(filePath);
                if (!fileVendor.exists()) {
                    Logger.warn(TAG, filePath +" file don't exist!");
                    return retList;
                }
            }
            try {
                XmlPullParser parser;
                if (fileVendor != null) {
                    in = new FileInputStream(fileVendor);

                } else {
                    in = OplusSettings.readConfig(context,configName,0);

                }
                parser = Xml.newPullParser();
                parser.setInput(in, null);
                String packageName;
                do {
                    int next = parser.next();
                    if (next == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("p".equals(tag)) {
                            packageName = parser.getAttributeValue(null, "att");
                            if (packageName != null) {
                                retList.add(packageName);
                                fileDetected = true;
                            }
                        }
                    }
                    if (next == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                } while (true);
            } catch (Exception e) {
                Logger.errorThrowable(TAG, "loadListFile failed: ", e);
                fileDetected = false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return fileDetected ? retList : new ArrayList<>();
        }

        /**
         * Maps each p element's pkg to its isClick text, skipping elements without both. A missing
         * file yields an empty map; unlike readListFile, a parse error keeps the entries read so
         * far.
         */
        private ArrayMap<String, String> readFixedRecord() {
            ArrayMap<String, String> result = new ArrayMap<>();
            final File file = new File(FIXED_RECORD_PATH);
            if (!file.exists()) {
                return result;
            }
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, null);
                int eventType;
                do {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("p".equals(tag)) {
                            String pkg = parser.getAttributeValue(null, "pkg");
                            String isClick = parser.getAttributeValue(null, "isClick");
                            if (pkg != null && isClick != null) {
                                result.put(pkg, isClick);
                            }
                        }
                    }
                } while (eventType != XmlPullParser.END_DOCUMENT);
            } catch (Exception e) {
                Logger.errorThrowable(TAG, "failed parsing: ", e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Logger.error(TAG, "readFixedRecordFile failed");
                    }
                }
            }
            return result;
        }

        /**
         * Rewrites the whole file from the map with a freeze root; a null isClick is stored as
         * "false", and a null key is skipped.
         */
        private void writeFixedRecord(ArrayMap<String, String> fixedRecord) {
            FileOutputStream out = null;
            final File file = new File(FIXED_RECORD_PATH);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                out = new FileOutputStream(file);
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "utf-8");
                serializer.startDocument(null,
                    Boolean.valueOf(true));
                serializer.startTag(null, "freeze");

                int size = fixedRecord.size();
                for (int i = 0; i < size; ++i) {
                    String pkg = fixedRecord.keyAt(i);
                    String isClick = fixedRecord.valueAt(i);
                    if (pkg != null) {
                        serializer.startTag(null, "p");
                        serializer.attribute(null, "pkg", pkg);
                        if (isClick == null) {
                            isClick = "false";
                        }
                        serializer.attribute(null, "isClick", isClick);
                        serializer.endTag(null, "p");
                    }
                }
                serializer.endTag(null, "freeze");
                serializer.endDocument();
            } catch (Exception e) {
                Logger.errorThrowable(TAG, "failed parsing: ", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException  e) {
                        Logger.error(TAG, "Failed to close state FileInputStream: " + e);
                    }
                }
            }
        }

        /**
         * Creates the file if needed and returns when it still does not exist. Opening the stream
         * truncates the file before writing, so a failure during the write, including a null data
         * argument, leaves it empty or partly written.
         */
        private void saveStrToFile(String path, String data) {
            if (path == null) {
                return;
            }
            File dest = new File(path);
            if (!dest.exists()) {
                try {
                    if (!dest.createNewFile()) {
                        Logger.infoAssert(TAG, "saveStrToFile: failed create file " + path);
                    }
                } catch(IOException e) {
                    Logger.infoAssert(TAG, "failed create file " + e);
                }
            }
            if (!dest.exists()) {
                return;
            }
            FileOutputStream out = null;
            try {
                out  = new FileOutputStream(dest);
                out.write(data.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }catch (Exception e) {
                Logger.infoAssert(TAG, "failed write file " + e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException  e) {
                        Logger.infoAssert(TAG, "failed close stream " + e);
                    }
                }
            }

        }

        /**
         * Selects rows whose filtername equals the given name, quoted, and returns the xml column
         * of the first row. It returns null when the context is null, no row matches, or the query
         * throws; the cursor is closed on every path.
         */
        public String queryXmlFromProvider(final Context context, final String name) {
            final String[] projection = new String[]{"xml"};
            final String where = "filtername=" + "\"" + name + "\"";
            Cursor cursor = null;
            try {
                if (context != null) {
                    cursor = context.getContentResolver().query(providerUri, projection, where, null, null);
                }
                String mXml = null;
                if (cursor != null && cursor.getCount() > 0) {
                    final int cursInx = cursor.getColumnIndex("xml");
                    cursor.moveToNext();
                    mXml = cursor.getString(cursInx);
                } else {
                    Logger.warn(TAG, "The Filtrate app cursor is null !!!");
                }
                return mXml;
            } catch (Exception e) {
                Logger.warn(TAG, "We can not get Filtrate app data from provider, because of " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Overwrites the bpm file with a gs root holding one p element per non-null entry, in list
         * order; readPackageList reads this same shape back.
         */
        public void writeBpmList(List<String> list) {
            FileOutputStream bpmFile = null;
            File visibleFile = new File(BpmPath);
            try {
                if (!visibleFile.exists()) {
                    visibleFile.createNewFile();
                }
                bpmFile = new FileOutputStream(visibleFile);
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(bpmFile, "utf-8");
                serializer.startDocument(null,
                    Boolean.valueOf(true));
                serializer.startTag(null, "gs");

                for (int i = 0; i < list.size(); ++i) {
                    String element = list.get(i);
                    if (element != null) {
                        serializer.startTag(null, "p");
                        serializer.attribute(null, "att", element);
                        serializer.endTag(null, "p");
                    }

                }
                serializer.endTag(null, "gs");
                serializer.endDocument();
            } catch (Exception e) {
                Logger.error(TAG, "saveVisibleListFile failed " + e);
            } finally {
                if (bpmFile != null) {
                    try {
                        bpmFile.close();
                    }catch (Exception  fe) {
                        fe.printStackTrace();
                    }
                }
            }
        }

        /**
         * The result of delete is not checked, so a failed delete is silent.
         */
        public void deleteFile(File file) {
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                Logger.debugAssert(TAG, "remove file error, " + e);
            }
        }
    }

    /**
     * Keeps the inputs to power-save activity and the statistics switch. Power saving counts as
     * active only when system low-power mode, a battery level at or below 20, and the config's
     * enable flag all hold. Each setter for these re-runs dispatchStateChange.
     */
    class CommonConfig {
        private boolean featureEnabled = false;
        private boolean fullFunctionMode;
        private boolean powerSaveMode = false;
        private boolean batteryLowPower = false;
        private boolean powerSaveEnable = false;
        private boolean lastActive = false;
        private boolean statisticsEnabled = false;
        private boolean dcsUploadEnabled;

        /**
         * Needs both context and configParser set, which init's order ensures. lastActive starts
         * false, so the first setter call that finds all three power-save conditions true triggers
         * a check. The statistics switch is computed last, after featureEnabled and
         * dcsUploadEnabled hold their values.
         */
        CommonConfig() {
            if (context != null && context.getPackageManager() != null) {
                featureEnabled = AthenaContext.peekInstance().isPeculiarKillPolicy();
            }
            dcsUploadEnabled = checkDcsUpload();
            fullFunctionMode = checkFullFunctionMode();
            registerPowerSaveObserver();
            checkBatteryLevel();
            setPowerSaveEnable(getConfigParser().isPowerSaveEnabled());
            computeStatisticsSwitch();
        }

        /**
         * Passing a null receiver returns the last sticky battery broadcast without registering
         * anything. A missing level extra counts as 100, so not low. Example: 20 is low and 21 is
         * not.
         */
        private void checkBatteryLevel() {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter, null, null);
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                setBatteryLowPower(level <= 20);
            }
        }

        /**
         * Reads the current setting before registering, so the state is right even if no change
         * ever fires; the observer watches the setting for all users.
         */
        private void registerPowerSaveObserver() {
            if (context != null) {
                boolean powerSaveModeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.LOW_POWER_MODE, 0) == 1;
                setPowerSaveMode(powerSaveModeOn);
                context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.LOW_POWER_MODE), false, lowPowerObserver, UserHandle.USER_ALL);
            }
        }

        /**
         * Field initializers run before the constructor body, so this observer exists by the time
         * registerPowerSaveObserver uses it. Its creation calls
         * HansAppManager.getInstance().getHandler(), so that instance must exist before a
         * CommonConfig is built.
         */
        final ContentObserver lowPowerObserver = new ContentObserver(HansAppManager.getInstance().getHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                boolean isLowPowerMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.LOW_POWER_MODE, 0) == 1;
                setPowerSaveMode(isLowPowerMode);
            }
        };

        /**
         * Statistics run only while featureEnabled is off and either the build check or the config
         * switch allows them. Example: feature off, check false and config true gives true;
         * feature on always gives false.
         */
        private void computeStatisticsSwitch() {
            statisticsEnabled = !isFeatureEnabled() && (isDcsUploadEnabled() || getConfigParser().isStatisticEnabled());
        }

        void dump(final PrintWriter pw) {
            pw.println("mCommonConfig : \n" + "mPowerSaveMode = " + powerSaveMode +
                       "\nmLdpEnable = " + ldpEnabled + "\nmBatteryLowPower = " + batteryLowPower
                       + "\nmPowerSaveEnable = " + powerSaveEnable + "\nmStatisticsSwitch = " + statisticsEnabled
                       + "\nmMaxPersistLogSize = " + HansStatisticsManager.getInstance(context).getHistoryLimit()
                       + "\nmPowerSaveRepeatTime = " + powerSaveRepeatTime  + "\n");
        }

        /**
         * Catches Error as well as Exception, so a manager class or method missing on the device
         * yields false instead of crashing construction.
         */
        public boolean checkFullFunctionMode() {
            boolean fullFunctionModeState = false;
            try {
                OplusPackageManager oplusPackageManager = new OplusPackageManager(context);
                fullFunctionModeState = oplusPackageManager.isFullFunctionMode();
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            return fullFunctionModeState;
        }

        /**
         * Evaluated once in the constructor; later changes show only if this is called again.
         */
        public boolean checkDcsUpload() {
            boolean enable = CommonUtils.isPreRelease(context);
            Logger.debugAssert(TAG, "enable dcs upload: " + enable);
            return enable;
        }

        public boolean isFullFunctionMode() {
            return fullFunctionMode;
        }

        public boolean isFeatureEnabled() {
            return featureEnabled;
        }

        public boolean isDcsUploadEnabled() {
            return dcsUploadEnabled;
        }

        public boolean isPowerSaveActive() {
            return powerSaveMode && batteryLowPower && powerSaveEnable;
        }

        public boolean isStatisticsEnabled() {
            return statisticsEnabled;
        }

        /**
         * A device without Google services (no ro.com.google.gmsversion) has no GMS apps to
         * configure.
         */
        public boolean isGmsDisabled() {
            return TextUtils.isEmpty(SystemProperties.get("ro.com.google.gmsversion"));
        }

        public void setBatteryLowPower(boolean batteryLowPower) {
            this.batteryLowPower = batteryLowPower;
            dispatchStateChange();
        }

        /**
         * Unlike the other setters, this one does not re-run dispatchStateChange, because
         * full-function mode is not part of the power-save condition.
         */
        public void setFullFunctionMode(boolean fullFunctionMode) {
            this.fullFunctionMode = fullFunctionMode;
        }

        public void setPowerSaveEnable(boolean powerSaveEnable) {
            this.powerSaveEnable = powerSaveEnable;
            dispatchStateChange();
        }

        public void setPowerSaveMode(boolean powerSaveMode) {
            this.powerSaveMode = powerSaveMode;
            dispatchStateChange();
        }

        /**
         * Run after the config is reread: recomputes the statistics switch from the new config
         * value, then applies the new power-save flag, which may trigger a check.
         */
        public void refreshConfig() {
            computeStatisticsSwitch();
            setPowerSaveEnable(getConfigParser().isPowerSaveEnabled());
        }

        /**
         * Fires only on a change in the combined condition, not on every setter call. Example:
         * with mode and low battery already true, enabling the flag turns false into true and
         * triggers; setting it to true again changes nothing and does not trigger.
         */
        public void dispatchStateChange() {
            boolean lastState = this.lastActive;
            lastActive = powerSaveMode && batteryLowPower && powerSaveEnable;
            if (lastActive != lastState) {
                HansAppManager.getInstance().triggerPowerSaveCheck();
            }
        }
    }

    private HansController(final Context context) {
        init(context);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * the argument.
     */
    public static HansController getInstance(final Context context){
        if (instance == null) {
            synchronized (HansController.class) {
                if (instance == null) {
                    instance = new HansController(context);
                }
            }
        }
        return instance;
    }

    /**
     * context must be set before any helper is built. The order matters: ConfigParser uses
     * fileHelper, and CommonConfig reads configParser through getConfigParser, so swapping any two
     * constructions would hit a null field.
     */
    private void init(final Context context){
        Logger.debugAssert(TAG, "HansAppManagerUtil: init");
        this.context = context;
        fileHelper = new FileHelper();
        configParser = new ConfigParser();
        commonConfig = new CommonConfig();
        initFileObserver();
    }

    /**
     * The observer is held in a field because a FileObserver that is garbage collected stops
     * delivering events.
     */
    private void initFileObserver() {
        Logger.debugAssert(TAG, "HansAppManager: initFileObserver");
        fileObserver = new ConfigFileObserver(ELSA_PATH_STR);
        fileObserver.startWatching();
    }

    /**
     * Watches only close-after-write events in the config directory; path arrives as a name
     * relative to that directory, which is why it is compared with bare file names.
     */
    private static class ConfigFileObserver extends FileObserver {
        ConfigFileObserver(String path) {
            super(path, FileObserver.CLOSE_WRITE);
        }

        @Override
        public void onEvent(int events, String path) {
            Logger.debugAssert(TAG, "FileObserver path: " + path);
            // Exact equality, so an event value carrying extra bits is ignored; message 2 follows
            // the main config and message 14 the CPU limit config.
            if (events == FileObserver.CLOSE_WRITE) {
                if (SYS_CONFIG_FILE.equals(path)) {
                    HansAppManager.getInstance().sendMessage(2, null, 0);
                } else if (SYS_CPULIMIT_FILE.equals(path)) {
                    HansAppManager.getInstance().sendMessage(14, null, 0);
                }
            }
        }
    }

    /**
     * Returns -1 for null, empty, missing or non-numeric data; the update methods use -1 to mean
     * that a candidate is unusable.
     */
    private int readVersionFromContent(final String xmlData) {
        int version = -1;
        if (xmlData == null || xmlData.isEmpty()) {
            return version;
        }
        final String value = fileHelper.getXmlValue(null, xmlData,"version");
        try {
            if (!TextUtils.isEmpty(value)) {
               version = Integer.parseInt(value);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getFileVersion failed");
        }
        return version;
    }

    /**
     * True only when module-version is exactly "OFreezer3.0"; missing data or a missing element
     * gives false.
     */
    private boolean isHansConfigString(final String xmlData) {
        boolean isHansConfig =  false;
        if (xmlData == null || xmlData.isEmpty()) {
            return isHansConfig;
        }
        final String text = fileHelper.getXmlValue(null, xmlData,"module-version");
        try {
            if (!TextUtils.isEmpty(text)) {
               isHansConfig = "OFreezer3.0".equals(text);
            }
        } catch (Exception e) {
            Logger.error(TAG, "isHansConfigFile failed");
        }
        return isHansConfig;
    }

    /**
     * True only when the isHansConfig element reads "true"; together with isHansConfigString it
     * decides whether a candidate counts in updateHansConfig.
     */
    private boolean parseHansConfigFlag(final String xmlData) {
        boolean isHansConfig =  false;
        if (xmlData == null || xmlData.isEmpty()) {
            return isHansConfig;
        }
        final String text = fileHelper.getXmlValue(null, xmlData,"isHansConfig");
        try {
            if (!TextUtils.isEmpty(text)) {
                isHansConfig = Boolean.parseBoolean(text);
            }
        } catch (Exception e) {
            Logger.error(TAG, "isHansConfigFile failed");
        }
        return isHansConfig;
    }

    /**
     * Same module-version test as isHansConfigString, applied to the file on disk; a missing or
     * unparsable file gives false.
     */
    private boolean isHansConfigFile() {
        File configFile = new File(SYS_BPM_PATH);
        if (!configFile.exists()) {
            return false;
        }
        final String text = fileHelper.getXmlValue(configFile, null,"module-version");
        boolean isHansConfig = false;
        try {
            if (!TextUtils.isEmpty(text)) {
             isHansConfig = "OFreezer3.0".equals(text);
            }
        } catch (Exception e) {
            Logger.error(TAG, "isHansConfigFile failed");
        }
        return isHansConfig;
    }

    /**
     * Returns 0, not -1, for a missing file or a bad version, so a valid candidate of version 0 is
     * not counted as newer than a missing file.
     */
    private int getFileVersion(final String filePath) {
        File xmlFile = new File(filePath);
        if (!xmlFile.exists()) {
            return 0;
        }
        final String value = fileHelper.getXmlValue(xmlFile, null,"version");
        int version = 0;
        try {
            if (!TextUtils.isEmpty(value)) {
                version = Integer.parseInt(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Rebuilds the visible list after the white lists change. New white packages become visible
     * unless the user fixed them with a value other than "false". Packages already white keep
     * their bpm-file state unless fixed as "false". Packages that left the white lists are removed
     * unless fixed with another value. Example: snapshot [a,b], now [b,c,d], fixed {a:"true",
     * d:"false"}, file [a,b,e] gives [c,d,a,b,e].
     */
    public void syncVisibleList() {
        ArrayList<String> tmpListAdd = new ArrayList<>();
        ArrayList<String> tmpListDel = new ArrayList<>();
        ArrayMap<String, String> fixedRecord = fileHelper.readFixedRecord();
        synchronized(lock) {
            ArrayList<String> updatedVisibleList = new ArrayList<>();
            updatedVisibleList.addAll(oplusWhiteList);
            updatedVisibleList.addAll(thirdWhiteList);
            for (String pkg : allWhiteList) {
                if (!updatedVisibleList.contains(pkg)) {
                    tmpListDel.add(pkg);
                }
            }
            for (String pkg : updatedVisibleList) {
                if (allWhiteList.contains(pkg)) {
                    if (fixedRecord.containsKey(pkg)) {
                        String isClick = fixedRecord.get(pkg);
                        if (!TextUtils.isEmpty(isClick) && isClick.equals("false")) {
                            tmpListAdd.add(pkg);
                        }
                    }
                    continue;
                }
                if (fixedRecord.containsKey(pkg)) {
                    String isClick = fixedRecord.get(pkg);
                    if (!TextUtils.isEmpty(isClick) && isClick.equals("false")) {
                        tmpListAdd.add(pkg);
                    }
                    continue;
                }
                tmpListAdd.add(pkg);
            }
            // Everything already in the bpm file is kept and appended after the new entries, so
            // earlier visibility survives the rebuild.
            for (String pkg : fileHelper.readPackageList(BpmPath)) {
                if (!tmpListAdd.contains(pkg)) {
                    tmpListAdd.add(pkg);
                }
            }
            ArrayList<String> needToRemove = new ArrayList<>();
            for (String pkg : tmpListAdd) {
                if (tmpListDel.contains(pkg)) {
                    if (fixedRecord.containsKey(pkg)) {
                        String isClick = fixedRecord.get(pkg);
                        if (!TextUtils.isEmpty(isClick) && isClick.equals("false")) {
                            needToRemove.add(pkg);
                        }
                        continue;
                    }
                    needToRemove.add(pkg);
                }
            }
            tmpListAdd.removeAll(needToRemove);
            visibleList.clear();
            visibleList.addAll(tmpListAdd);
        }
        // The file is written outside lock from the same list just copied into visibleList.
        fileHelper.writeBpmList(tmpListAdd);
    }

    public void stopFileObserver() {
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
    }

    /**
     * With stat set, every white package becomes visible, the bpm file is rewritten and message 4
     * is posted. Otherwise only pkg is set to match its white-list membership, and its fixed
     * record is dropped. updateVisibleFile takes lock again, which works because Java monitors are
     * reentrant.
     */
    public void updateVisibility(boolean stat, String pkg) {
        synchronized (lock) {
            if (stat) {
                visibleList.clear();
                visibleList.addAll(oplusWhiteList);
                visibleList.addAll(thirdWhiteList);
                HansAppManager.getInstance().sendMessage(4, null, 0);
                fileHelper.writeBpmList(visibleList);
            } else {
                if (!TextUtils.isEmpty(pkg)) {
                    if (visibleList.contains(pkg) && !oplusWhiteList.contains(pkg) && !thirdWhiteList.contains(pkg)) {
                        updateVisibleFile(pkg, HIDE_APP, false);
                    } else {
                        if (!visibleList.contains(pkg) && (oplusWhiteList.contains(pkg) || thirdWhiteList.contains(pkg))) {
                            updateVisibleFile(pkg, SHOW_APP, false);
                        }
                    }
                    updateFixedRecord(pkg, ON_KILL);
                }
            }
        }
    }

    /**
     * Membership is captured under lock and acted on outside it. A force stop re-shows a hidden
     * white package and leaves the fixed record alone. A kill hides a visible non-white package
     * and then drops its fixed record. Any other status does nothing.
     */
    public void updatePackageList(String pkgName, int uid, int runningStatus) {
        Logger.debugAssert(TAG, "updatePackageList: pkgName = " + pkgName + ", uid = " + uid + ", mode = " + runningStatus);
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        boolean  isVisible;
        boolean  inWhite = false;
        synchronized (lock) {
            isVisible = visibleList.contains(pkgName);
            if (oplusWhiteList.contains(pkgName) || thirdWhiteList.contains(pkgName)) {
                inWhite = true;
            }
        }

        if (runningStatus == FORCE_STOP) {
            if (inWhite && !isVisible) {
                updateVisibleFile(pkgName, SHOW_APP, true);
            }
        } else if (runningStatus == ON_KILL) {
            if (!inWhite && isVisible) {
                updateVisibleFile(pkgName, HIDE_APP, true);
            }
            updateFixedRecord(pkgName, ON_KILL);
        }
    }

    /**
     * Works from the bpm file, not from visibleList, and replaces visibleList with the updated
     * file content. It returns early when the file is already in the requested state; a mode with
     * both bits set always returns there. Message 3, carrying pkg and mode, is posted only when
     * notify is false.
     */
    public void updateVisibleFile(String pkgName, int runningStatus, final boolean notify) {
        Logger.debugAssert(TAG, "saveVisibleListFile: pkg=" + pkgName + ", mode=" + runningStatus);
        List<String> bpmList = fileHelper.readPackageList(BpmPath);
        if (bpmList.contains(pkgName)&& (runningStatus & SHOW_APP) != 0
            || !bpmList.contains(pkgName)&& (runningStatus & HIDE_APP) != 0) {
            return;
        } else {
            if (bpmList.contains(pkgName) && ((runningStatus & HIDE_APP) != 0)) {
                bpmList.remove(pkgName);
            } else if (!bpmList.contains(pkgName) && (runningStatus & SHOW_APP) != 0) {
                bpmList.add(pkgName);
            }
        }

        synchronized (lock) {
            visibleList.clear();
            visibleList.addAll(bpmList);
        }
        if (!notify) {
            Bundle bundle = new Bundle();
            bundle.putString("pkg", pkgName);
            bundle.putInt("mode", runningStatus);
            HansAppManager.getInstance().sendMessage(3, bundle, 0);
        }
        fileHelper.writeBpmList(bpmList);
    }

    /**
     * A force stop adds pkg with "true" unless it is already recorded; a kill removes it if
     * present. A mode with both bits set always returns early, and any other mode rewrites the
     * file unchanged.
     */
    public void updateFixedRecord(String pkgName, int runningStatus) {
        ArrayMap<String, String> fixedRecord = fileHelper.readFixedRecord();
        if (fixedRecord.containsKey(pkgName) && (runningStatus & FORCE_STOP) != 0
            || !fixedRecord.containsKey(pkgName)&& (runningStatus & ON_KILL) != 0) {
            return;
        }
        if  (runningStatus == FORCE_STOP)  {
            fixedRecord.put(pkgName, "true");
        } else if (runningStatus == ON_KILL){
            fixedRecord.remove(pkgName);
        }
        fileHelper.writeFixedRecord(fixedRecord);
    }

    /**
     * At init the provider and asset candidates compete: the higher version wins and a tie picks
     * the provider. Example: provider 5, asset 7, file 6 writes the asset data. The write is
     * skipped when the best version is not above the file's and the main config passes
     * isHansConfigFile. Later calls write provider data when its version is at least the file's,
     * so a tie still overwrites.
     */
    public void updateCpuSetConfig(boolean isUpdateAssets) {
        if (isUpdateAssets) {
            String xmlData1 = fileHelper.queryXmlFromProvider(context, "sys_cpulimit_config");
            String xmlData2 = fileHelper.readAssetFile(AthenaContext.peekInstance().getContext(), "sys_cpulimit_config.xml");
            int fileVersion = getFileVersion(SYS_CPULIMIT_PATH);
            int rusVersion = readVersionFromContent(xmlData1);
            int assetsVersion = readVersionFromContent(xmlData2);
            Logger.debugAssert(TAG, "HansManagerUtil updateCpuSetConfigList isInitFile= " + isUpdateAssets + " rusVersion = " + rusVersion + " localVersion = " + fileVersion + " assetsVersion = " + assetsVersion);
            int maxVersion = Math.max(rusVersion, assetsVersion);
            if (maxVersion == -1) {
                return;
            }
            String xmlData = rusVersion < assetsVersion ? xmlData2 : xmlData1;
            if (maxVersion <= fileVersion && isHansConfigFile() ) {
                return;
            }
            fileHelper.saveStrToFile(SYS_CPULIMIT_PATH, xmlData);
        } else {
            String xmlData = fileHelper.queryXmlFromProvider(context, "sys_cpulimit_config");
            if (xmlData ==  null || xmlData.isEmpty()) {
                return;
            }
            int rusVersion = readVersionFromContent(xmlData);
            int fileVersion = getFileVersion(SYS_CPULIMIT_PATH);
            Logger.debugAssert(TAG, "HansManagerUtil updateCpuSetConfigList isInitFile= " + isUpdateAssets + " rusVersion = " + rusVersion + " localVersion = " + fileVersion);
            if (rusVersion < fileVersion) {
                return;
            }
            fileHelper.saveStrToFile(SYS_CPULIMIT_PATH, xmlData);
        }
    }

    /**
     * At init a candidate counts only if flagged and matching the module version; otherwise its
     * version becomes -1. The higher version wins and a tie picks the asset. Example: provider 12,
     * asset 10, file 11 writes the provider data. Later calls write when the provider data is
     * valid and newer, or, because && binds tighter than ||, whenever the disk file fails
     * isHansConfigFile.
     */
    public void updateHansConfig(boolean isInitFile) {
        if (isInitFile) {
            String xmlData1 = fileHelper.queryXmlFromProvider(context, "sys_elsa_config_list");
            String xmlData2 = fileHelper.readAssetFile(AthenaContext.peekInstance().getContext(), "sys_elsa_config_list_3.0.xml");
            int fileVersion = getFileVersion(SYS_BPM_PATH);
            int rusVersion = readVersionFromContent(xmlData1);
            int assetsVersion = readVersionFromContent(xmlData2);
            Logger.debugAssert(TAG, "HansManagerUtil updateHansConfigList isInitFile= " + isInitFile + " rusVersion = " + rusVersion + " localVersion = " + fileVersion + " assetsVersion = " + assetsVersion);
            rusVersion = parseHansConfigFlag(xmlData1) && isHansConfigString(xmlData1)? rusVersion : -1;
            assetsVersion = parseHansConfigFlag(xmlData2) && isHansConfigString(xmlData2)? assetsVersion : -1;
            int maxVersion = Math.max(rusVersion, assetsVersion);
            if (maxVersion == -1) {
                return;
            }
            String xmlData = rusVersion <= assetsVersion ? xmlData2 : xmlData1;
            if (maxVersion > fileVersion || !isHansConfigFile()) {
                fileHelper.saveStrToFile(SYS_BPM_PATH, xmlData);
            }
        } else {
            String xmlData = fileHelper.queryXmlFromProvider(context, "sys_elsa_config_list");
            if (xmlData ==  null || xmlData.isEmpty()) {
                return;
            }
            int rusVersion = readVersionFromContent(xmlData);
            int fileVersion = getFileVersion(SYS_BPM_PATH);
            Logger.debugAssert(TAG, "HansManagerUtil updateHansConfigList isInitFile= " + isInitFile + " rusVersion = " + rusVersion + " localVersion = " + fileVersion);
            if (parseHansConfigFlag(xmlData) && isHansConfigString(xmlData) && rusVersion > fileVersion  || !isHansConfigFile()) {
                fileHelper.saveStrToFile(SYS_BPM_PATH, xmlData);
            }
        }
    }

    /**
     * Takes the snapshot that syncVisibleList later compares against to detect packages that left
     * the white lists.
     */
    public void updateAllWhiteList() {
        synchronized(lock) {
            allWhiteList.clear();
            allWhiteList.addAll(oplusWhiteList);
            allWhiteList.addAll(thirdWhiteList);
        }
    }

    public CommonConfig getCommonConfig() {
        return commonConfig;
    }

    public ConfigParser getConfigParser() {
        return configParser;
    }

    /**
     * True once any asset file has been read in full during this process.
     */
    public boolean isAssetsLoaded() {
        return assetsLoaded;
    }

}
