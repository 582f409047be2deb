/*
 * Static helpers for parsing strings with a fallback, combining lists, finding the nearest key in
 * an Integer-keyed map, padding, time formatting, and querying the system about packages, users,
 * processes and networks. Process lookups ask the activity-manager service for command lines and
 * cut each one down to its last path segment through getFileName, so getProcessName,
 * getProcessNameMap and getProcCmdlineMap share that trimming rule. Most methods catch failures,
 * log them and return a fallback such as -1, -100, null or an empty map instead of throwing. The
 * class holds no state between calls.
 */
package app.util;

import android.app.ActivityManager;
import android.app.OplusActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Xml;

import com.oplus.os.OplusBuild;

import athena.core.AthenaContext;

import app.helper.NativeMethodWrapper;

import app.feature.AppFeatureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.xmlpull.v1.XmlPullParser;

import app.util2.AppLists;
import app.util2.Logger;

public class CommonUtils {
    public static String getOtaVersion() {
        return NativeMethodWrapper.getSystemProperty("ro.build.version.ota", "");
    }

    /**
     * Returns -1 for an empty name or for a package that is not installed for user i.
     */
    public static int getPackageUid(String str, int i) {
        if (TextUtils.isEmpty(str)) {
            return -1;
        }
        try {
            return AthenaContext.peekInstance().getPackageManager().getPackageUidAsUser(str, i);
        } catch (PackageManager.NameNotFoundException unused) {
            return -1;
        }
    }

    /**
     * Splits each entry from getProcCommonInfoList(1) on '#', compares field 2 with the name and
     * reads field 1 as the pid, and the first match wins. For example, an entry "x#1234#com.foo"
     * with str "com.foo" gives 1234. -100 means no match, a null list or any exception, including
     * a pid field that is not numeric.
     */
    public static int getPidByProcessName(String str) {
        int i = -100;
        try {
            List<String> procCommonInfoList = new OplusActivityManager().getProcCommonInfoList(1);
            if (procCommonInfoList == null) {
                return -100;
            }
            Iterator<String> it = procCommonInfoList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String[] split = it.next().split("#");
                if (split.length > 2 && split[2].equals(str)) {
                    i = Integer.parseInt(split[1]);
                    break;
                }
            }
            procCommonInfoList.clear();
        } catch (Exception e) {
            Log.e("CommonUtils", "getPidByProcessName failed:" + e);
        }
        Log.e("CommonUtils", "processName:" + str + "pid:" + i);
        return i;
    }

    /**
     * Joins the name and the number with '#', so ("com.foo", 10) gives "com.foo#10".
     */
    public static String buildProcessKey(String str, int i) {
        return str + "#" + i;
    }

    public static Map<Integer, String> getProcCmdlineMap(int[] iArr) {
        if (iArr == null || iArr.length == 0) {
            return new ArrayMap();
        }
        try {
            List<String> procCmdline = new OplusActivityManager().getProcCmdline(iArr);
            // The service's list is paired with the pids by position, so an empty result or a size
            // mismatch returns an empty map rather than misaligned pairs.
            if (CollectionUtils.isEmpty(procCmdline) || procCmdline.size() != iArr.length) {
                return new ArrayMap();
            }
            ArrayMap arrayMap = new ArrayMap();
            for (int i = 0; i < procCmdline.size(); i++) {
                arrayMap.put(Integer.valueOf(iArr[i]), getFileName(procCmdline.get(i)));
            }
            return arrayMap;
        } catch (RemoteException e) {
            Logger.error("CommonUtils", "get proc cmdline error: " + e);
            return new ArrayMap();
        }
    }

    /**
     * Returns the text after the last '/'. With no slash the input comes back unchanged, and a
     * trailing slash gives null: "/system/bin/foo" gives "foo", and "a/" gives null.
     */
    public static String getFileName(String str) {
        if (str == null) {
            return null;
        }
        int lastIndexOf = str.lastIndexOf("/");
        if (lastIndexOf < 0) {
            return str;
        }
        int i = lastIndexOf + 1;
        if (i >= str.length()) {
            return null;
        }
        return str.substring(i);
    }

    /**
     * When the service call fails or reports no users, this falls back to the current user plus
     * user 0, so the list it returns is never empty.
     */
    public static List<Integer> getRunningUsers() {
        ArrayList arrayList = new ArrayList();
        try {
            for (int i : ActivityManager.getService().getRunningUserIds()) {
                arrayList.add(Integer.valueOf(i));
            }
        } catch (Exception e) {
            Logger.info("CommonUtils", "get running user error: " + e);
        }
        if (arrayList.isEmpty()) {
            arrayList.add(Integer.valueOf(NativeMethodWrapper.getCurrentUser()));
            // User 0 is added only when the current user is not already 0, which avoids a
            // duplicate entry.
            if (!arrayList.contains(0)) {
                arrayList.add(0);
            }
        }
        return arrayList;
    }

    /**
     * Behaves exactly like getRunningUsers, including the fallback to the current user and user 0.
     */
    public static List<Integer> listRunningUsers() {
        ArrayList arrayList = new ArrayList();
        try {
            for (int i : ActivityManager.getService().getRunningUserIds()) {
                arrayList.add(Integer.valueOf(i));
            }
        } catch (Exception e) {
            Logger.info("CommonUtils", "get running user error: " + e);
        }
        if (arrayList.isEmpty()) {
            arrayList.add(Integer.valueOf(NativeMethodWrapper.getCurrentUser()));
            if (!arrayList.contains(0)) {
                arrayList.add(0);
            }
        }
        return arrayList;
    }

    /**
     * A null or empty list gives null, not an empty array. A null element throws on unboxing.
     */
    public static int[] toIntArray(List<Integer> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        int[] iArr = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            iArr[i] = list.get(i).intValue();
        }
        return iArr;
    }

    /**
     * True when the release string ends in "alpha" or "beta", ignoring case, or when the beta
     * feature check reports enabled.
     */
    public static boolean isPreRelease(Context context) {
        boolean z = false;
        boolean z2 = !TextUtils.isEmpty(OplusBuild.VERSION.RELEASE) && (OplusBuild.VERSION.RELEASE.toLowerCase().endsWith("alpha") || OplusBuild.VERSION.RELEASE.toLowerCase().endsWith("beta"));
        boolean isDcsBetaEnabled = AppFeatureUtils.isDcsBetaEnabled(context);
        if (z2 || isDcsBetaEnabled) {
            z = true;
        }
        return z;
    }

    /**
     * Returns true on the first network whose state is CONNECTED. A missing service or a null
     * array gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (NetworkInfo state : allNetworkInfo) {
                    if (state.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        Logger.debugAssert("CommonUtils", "no network");
        return false;
    }

    public static boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // The pattern allows an optional leading minus followed by any number of digits. So "-12"
        // counts as numeric and so does "-" alone, while "1.5" and "+3" do not.
        return Pattern.compile("-?[0-9]*").matcher(str).matches();
    }

    /**
     * Checks the name against the shared prefix list, and null gives false.
     */
    public static boolean hasKnownPrefix(String str) {
        if (str != null) {
            for (String startsWith : AppLists.vendorPackagePrefixes) {
                if (str.startsWith(startsWith)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The arguments are reversed: this is true when str2 contains str.
     */
    private static boolean containsSubstring(String str, String str2) {
        return str2.contains(str);
    }

    /**
     * Nearest-rank lookup on the list exactly as given; no sorting is done here, so the result is
     * a percentile only for a list sorted in ascending order. The index is ceil(size*f)-1, clamped
     * to [0, size-1]. With size 4 and f 0.5, ceil(2.0)-1 gives index 1, and any f above 1 clamps
     * to index 3. A null or empty list, or f <= 0, returns 0.
     */
    public static int percentile(ArrayList<Integer> arrayList, float f) {
        int i;
        if (arrayList == null || arrayList.size() == 0 || f <= 0.0f) {
            return 0;
        }
        int size = arrayList.size();
        int ceil = (int) Math.ceil((double) (((float) size) * f));
        int i2 = ceil - 1;
        if (i2 >= size) {
            i = size - 1;
        } else {
            i = i2 < 0 ? 0 : i2;
        }
        return arrayList.get(i).intValue();
    }

    /**
     * Concatenates the two lists and keeps duplicates. A null input is treated as empty, unless
     * both are null, which gives null. A non-null result is always a new list.
     */
    public static <T> List<T> union(List<T> list, List<T> list2) {
        if (list == null && list2 == null) {
            return null;
        }
        if (list == null) {
            return new ArrayList(list2);
        }
        if (list2 == null) {
            return new ArrayList(list);
        }
        ArrayList arrayList = new ArrayList(list);
        arrayList.addAll(list2);
        return arrayList;
    }

    /**
     * Like union, but duplicates are removed by equals, keeping the first occurrence in order.
     * When one input is null the other is copied as it is, so its own duplicates remain.
     */
    public static <T> List<T> unionDistinct(List<T> list, List<T> list2) {
        if (list == null && list2 == null) {
            return null;
        }
        if (list == null) {
            return new ArrayList(list2);
        }
        if (list2 == null) {
            return new ArrayList(list);
        }
        ArrayList arrayList = new ArrayList(list);
        arrayList.addAll(list2);
        return (List) arrayList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Every line is followed by '\n', so a file whose last line has no newline gains one. An empty
     * path or a missing file gives null. A read error is logged, and the text read up to that
     * point is returned.
     */
    public static String readFileText(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        File file = new File(str);
        if (!file.exists()) {
            Logger.warn("CommonUtils", str + " is not exist");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                sb.append(readLine);
                sb.append("\n");
            }
        } catch (Exception e) {
            Logger.errorThrowable("CommonUtils", "read " + str + " failed", e);
        }
        return sb.toString();
    }

    /**
     * Collects the "att" attribute of each "p" start tag, in document order. In XmlPullParser,
     * event 2 is START_TAG and 1 is END_DOCUMENT. A parse error is logged, and the values gathered
     * before it are returned.
     */
    public static List<String> parseAttributeValues(File file) {
        ArrayList arrayList = new ArrayList();
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            XmlPullParser newPullParser = Xml.newPullParser();
            newPullParser.setInput(fileInputStream, (String) null);
            int next;
            do {
                next = newPullParser.next();
                if (next == 2 && "p".equals(newPullParser.getName())) {
                    String attributeValue = newPullParser.getAttributeValue((String) null, "att");
                    if (attributeValue != null) {
                        arrayList.add(attributeValue);
                    }
                }
            } while (next != 1);
        } catch (Exception e) {
            Logger.infoAssert("CommonUtils", "failed parsing " + e);
        }
        return arrayList;
    }

    /**
     * The default applies only to null or empty text. Any other text except "true" in any letter
     * case gives false, not z.
     */
    public static boolean parseBooleanOrDefault(String str, boolean z) {
        if (TextUtils.isEmpty(str)) {
            return z;
        }
        try {
            return Boolean.parseBoolean(str);
        } catch (NumberFormatException e) {
            Logger.errorThrowable("CommonUtils", "failed to parse to float: " + str, e);
            return z;
        }
    }

    /**
     * Keeps the first occurrence of each element by equals and preserves order. A null list
     * throws.
     */
    public static <T> List<T> distinct2(List<T> list) {
        return list.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Float.parseFloat also accepts surrounding whitespace and forms such as "NaN" and "Infinity",
     * which are returned instead of the default.
     */
    public static float parseFloatOrDefault(String str, float f) {
        if (TextUtils.isEmpty(str)) {
            return f;
        }
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            Logger.errorThrowable("CommonUtils", "failed to parse to float: " + str, e);
            return f;
        }
    }

    /**
     * Returns i for null or empty text, and for malformed text, which includes values outside the
     * int range such as "3000000000". Malformed text is also logged.
     */
    public static int parseIntOrDefault(String str, int i) {
        if (TextUtils.isEmpty(str)) {
            return i;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            Logger.errorThrowable("CommonUtils", "failed to parse to int: " + str, e);
            return i;
        }
    }

    public static long parseLongOrDefault(String str, long j) {
        if (TextUtils.isEmpty(str)) {
            return j;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            Logger.errorThrowable("CommonUtils", "failed to parse to long: " + str, e);
            return j;
        }
    }

    /**
     * Null, empty, malformed or out-of-range text such as "40000" gives 0.
     */
    public static short parseShort(String str) {
        return parseShortOrDefault(str, (short) 0);
    }

    public static short parseShortOrDefault(String str, short s) {
        if (TextUtils.isEmpty(str)) {
            return s;
        }
        try {
            return Short.parseShort(str);
        } catch (NumberFormatException e) {
            Logger.errorThrowable("CommonUtils", "failed to parse to short: " + str, e);
            return s;
        }
    }

    /**
     * Averages up to i2 elements starting at index i and rounds up. The start is clamped into the
     * list and the count to the elements that remain. Null elements are skipped but still count in
     * the divisor. For example, [1,2,3,4] with i=1 and i2=5 clamps the count to 3 and gives
     * ceil(9/3)=3. [1,2,4] with i=0 and i2=3 gives ceil(7/3)=3.
     */
    public static int averageOfRange(ArrayList<Integer> arrayList, int i, int i2) {
        if (arrayList == null || arrayList.size() == 0 || i2 <= 0) {
            return 0;
        }
        int size = arrayList.size();
        if (i < 0) {
            i = 0;
        } else if (i >= size) {
            i = size - 1;
        }
        int i3 = size - i;
        if (i2 <= i3) {
            i3 = i2;
        }
        Iterator<Integer> it = arrayList.iterator();
        int i4 = 0;
        long j = 0;
        while (it.hasNext()) {
            Integer next = it.next();
            if (i4 >= i && i4 < i + i3 && next != null) {
                j += (long) next.intValue();
            }
            i4++;
        }
        return (int) Math.ceil(((float) j) / ((float) i3));
    }

    /**
     * Only positive values reach setProcessLimit2; 0 and negative values are ignored.
     */
    public static void stopProcess(int i) {
        if (i > 0) {
            NativeMethodWrapper.setProcessLimit2(i);
        }
    }

    /**
     * True only when str is non-empty and is an exact element of the list.
     */
    public static boolean listContains(String str, List<String> list) {
        if (TextUtils.isEmpty(str) || list == null || list.isEmpty() || !list.contains(str)) {
            return false;
        }
        return true;
    }

    /**
     * A String is looked up directly, and a String[] matches when any of its elements is listed.
     * An object of any other type returns true without checking the list.
     */
    public static boolean matchesAny(Object obj, List<String> list) {
        if (obj == null || list == null || list.isEmpty()) {
            return false;
        }
        if (obj instanceof String) {
            return listContains((String) obj, list);
        }
        if (!(obj instanceof String[])) {
            return true;
        }
        for (String listContains : (String[]) obj) {
            if (listContains(listContains, list)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes only into a file that already exists and replaces its contents. A missing file is
     * logged and not created, and an empty path does nothing.
     */
    public static void writeFileText(String str, String str2) {
        if (!TextUtils.isEmpty(str)) {
            File file = new File(str);
            if (!file.exists()) {
                Logger.debugAssert("CommonUtils", str + " not exist");
                return;
            }
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(str2);
                fileWriter.flush();
            } catch (Exception e) {
                Logger.errorThrowable("CommonUtils", "write " + str + " failed", e);
            }
        }
    }

    /**
     * True when any list item contains str, so str "foo" matches the item "foobar". This is the
     * opposite direction to stringContainsAny.
     */
    public static boolean containsAnyOf(String str, final List<String> list) {
        if (!TextUtils.isEmpty(str) && !CollectionUtils.isEmpty(list)) {
            return list.stream().anyMatch(item -> containsSubstring(str, item));
        }
        return false;
    }

    /**
     * True when str contains any item, so str "foobar" matches the item "foo". An empty item
     * matches any non-empty str.
     */
    public static boolean stringContainsAny(List<String> list, String str) {
        if (TextUtils.isEmpty(str) || CollectionUtils.isEmpty(list)) {
            return false;
        }
        for (String contains : list) {
            if (str.contains(contains)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys that do not parse as ints, including a null key, are logged and dropped. Keys that
     * parse to the same int, such as "1" and "01", collide, and the later one in iteration order
     * wins.
     */
    public static <T> Map<Integer, T> toIntKeyMap(Map<String, T> map) {
        if (map == null) {
            return null;
        }
        ArrayMap arrayMap = new ArrayMap();
        for (Map.Entry next : map.entrySet()) {
            String str = (String) next.getKey();
            try {
                arrayMap.put(Integer.valueOf(str), next.getValue());
            } catch (NumberFormatException e) {
                Logger.errorThrowable("ConfigureHelper", "parse " + str, e);
            }
        }
        return arrayMap;
    }

    /**
     * Compares sizes and checks containment in one direction, ignoring order. Duplicate counts are
     * not compared, so [a,a,b] and [a,b,b] count as the same.
     */
    public static <T> boolean sameElements(Collection<T> first, Collection<T> second) {
        if (first == null && second == null) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return first.size() == second.size() && first.containsAll(second);
    }

    /**
     * A width below 1 is raised to 1 so that the format specifier stays well-formed for zero or
     * negative widths. Longer values are never cut. padLongRight(42, 5) gives "42   ".
     */
    public static String padLongRight(long j, int i) {
        return String.format(Locale.US, "%-" + Math.max(i, 1) + "s", new Object[]{Long.valueOf(j)});
    }

    public static String padStringRight(String str, int i) {
        return String.format(Locale.US, "%-" + Math.max(i, 1) + "s", new Object[]{str});
    }

    /**
     * Right-aligns, so padLongLeft(42, 5) gives "   42".
     */
    public static String padLongLeft(long j, int i) {
        return String.format(Locale.US, "%" + Math.max(i, 1) + "s", new Object[]{Long.valueOf(j)});
    }

    public static String padStringLeft(String str, int i) {
        return String.format(Locale.US, "%" + Math.max(i, 1) + "s", new Object[]{str});
    }

    public static String getSuffix(String str) {
        return getSuffixOfLength(str, 10);
    }

    /**
     * The text after the last ':' is returned whenever that colon is neither the first nor the
     * last character. Only otherwise is the string cut to its last i characters. "a:bcd" gives
     * "bcd", and "abcdefghijkl" with i=10 gives "cdefghijkl". A null str throws once i > 0.
     */
    public static String getSuffixOfLength(String str, int i) {
        if (i <= 0) {
            return str;
        }
        int i2 = str.lastIndexOf(":");
        if (i2 > 0 && i2 != str.length() - 1) {
            return str.substring(str.lastIndexOf(":") + 1);
        }
        if (str.length() > i) {
            return str.substring(str.length() - i);
        }
        return str;
    }

    /**
     * Returns the value for the smallest key >= i, and uses the largest key's value when i is
     * above every key. With keys {10,20}, i=5 gives the value for 10, while i=15 and i=25 both
     * give the value for 20.
     */
    public static <T> T ceilingValue(int i, Map<Integer, T> map) {
        if (CollectionUtils.isMapEmpty(map)) {
            return null;
        }
        TreeMap treeMap = new TreeMap(map);
        Map.Entry lastEntry = treeMap.lastEntry();
        if (i > ((Integer) lastEntry.getKey()).intValue()) {
            return (T) lastEntry.getValue();
        }
        return (T) treeMap.ceilingEntry(Integer.valueOf(i)).getValue();
    }

    public static String formatTime(long j) {
        return formatTimeWithPattern(j, "yyyy/MM/dd HH:mm:ss");
    }

    /**
     * Formats epoch milliseconds in the default time zone and locale. A new formatter is built on
     * each call, so no formatter is shared between threads.
     */
    public static String formatTimeWithPattern(long j, String str) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(str, Locale.getDefault());
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(j);
        return simpleDateFormat.format(instance.getTime());
    }

    /**
     * -1 stands for no value: i <= 0, a null map, or a key mapped to null.
     */
    public static int floorIntValue(int i, Map<Integer, Integer> map) {
        Integer floorValue = floorValue(i, map);
        if (floorValue == null) {
            return -1;
        }
        return floorValue.intValue();
    }

    public static long floorLongValue(int i, Map<Integer, Long> map) {
        Long floorValue = floorValue(i, map);
        if (floorValue == null) {
            return -1;
        }
        return floorValue.longValue();
    }

    /**
     * Returns the value for the largest key <= i, and uses the smallest key's value when i is
     * below every key. With keys {10,20}, i=5 and i=15 both give the value for 10, and i=25 gives
     * the value for 20. A non-positive i or a null map gives null; otherwise the map must be
     * non-empty.
     */
    public static <T> T floorValue(int i, Map<Integer, T> map) {
        if (i <= 0 || map == null) {
            return null;
        }
        TreeMap treeMap = new TreeMap(map);
        Map.Entry firstEntry = treeMap.firstEntry();
        if (i < ((Integer) firstEntry.getKey()).intValue()) {
            return (T) firstEntry.getValue();
        }
        return (T) treeMap.floorEntry(Integer.valueOf(i)).getValue();
    }

    /**
     * Uses US symbols whatever the device locale is, with the default time zone.
     */
    public static String formatTimeEnUs(String str, long j) {
        return new SimpleDateFormat(str, Locale.US).format(Long.valueOf(j));
    }

    /**
     * Only the exact setting value "1" counts as enabled, and an unset setting reads as disabled.
     */
    public static boolean isAutoTimeEnabled(Context context) {
        String string = Settings.Global.getString(context.getContentResolver(), "auto_time");
        return string != null && string.equals("1");
    }

    /**
     * Returns null when no pids are given or when the activity service is missing.
     */
    public static Debug.MemoryInfo[] getProcessMemoryInfo(Context context, int[] iArr) {
        if (iArr == null || iArr.length <= 0) {
            return null;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        if (activityManager == null) {
            return null;
        }
        return activityManager.getProcessMemoryInfo(iArr);
    }

    /**
     * Catches Errors as well as Exceptions, logging either one and returning null.
     */
    public static List<String> getProcessCmdlines(int[] iArr) {
        try {
            return new OplusActivityManager().getProcCmdline(iArr);
        } catch (Exception | Error e) {
            Logger.debugAssert("CommonUtils", "get native commName: " + e);
            return null;
        }
    }

    /**
     * Null when the lookup fails or returns nothing. Otherwise it gives the last path segment,
     * which is itself null for a trailing slash.
     */
    public static String getProcessName(int i) {
        List<String> processCmdlines = getProcessCmdlines(new int[]{i});
        if (!CollectionUtils.isEmpty(processCmdlines)) {
            return getFileName(processCmdlines.get(0));
        }
        return null;
    }

    /**
     * Pairs names with pids by position, without the size check that getProcCmdlineMap makes. Null
     * names become "unknown", and a failed lookup gives an empty map.
     */
    public static Map<Integer, String> getProcessNameMap(int[] iArr) {
        ArrayMap arrayMap = new ArrayMap();
        List<String> processCmdlines = getProcessCmdlines(iArr);
        if (!CollectionUtils.isEmpty(processCmdlines)) {
            int size = processCmdlines.size();
            for (int i = 0; i < size; i++) {
                String fileName = getFileName(processCmdlines.get(i));
                Integer valueOf = Integer.valueOf(iArr[i]);
                if (fileName == null) {
                    fileName = "unknown";
                }
                arrayMap.put(valueOf, fileName);
            }
        }
        return arrayMap;
    }

    /**
     * True when the installed package carries ApplicationInfo.FLAG_SYSTEM; an unknown package or a
     * failed lookup gives false.
     */
    public static boolean isSystemPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return (AthenaContext.peekInstance().getPackageManager()
                    .getApplicationInfo(packageName, 0).flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /**
     * True when any bit of i2 is set in i, so an i2 of 0 always gives false.
     */
    public static boolean hasFlag(int i, int i2) {
        return (i & i2) != 0;
    }

    /**
     * Treats 0 and 999 as interchangeable, so (0, 999) and (999, 0) match as well as equal values.
     */
    public static boolean isEqualOrSentinel(int i, int i2) {
        if (i == i2) {
            return true;
        }
        if (i == 0 && i2 == 999) {
            return true;
        }
        if (i == 999 && i2 == 0) {
            return true;
        }
        return false;
    }
}
