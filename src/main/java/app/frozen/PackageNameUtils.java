/*
 * Stores and reads small pieces of state for app freezing: comma-separated package lists in
 * per-user secure settings, long values in the default preferences and in two private preference
 * files, and a package-to-countdown map kept as one JSON string. Each long getter returns -1 when
 * the key is absent or the read throws, so callers can treat -1 as unset. savePredictMap and
 * getPredictMap form a pair: the first writes an array of {"pkg", "time"} objects under one key,
 * and the second parses it back into a map with the times as strings. maskPackageName hides part
 * of a package name before it is logged.
 */
package app.frozen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.oplus.deepthinker.sdk.app.aidl.proton.appactionpredict.PredictResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

import app.util2.Logger;

public class PackageNameUtils {

    /**
     * Reads a comma-separated setting for the context's user and returns its entries. A missing or
     * empty setting gives a new empty ArrayList.
     */
    public static List<String> getSettingsList(Context context, String key) {
        List<String> listArray = new ArrayList<>();
        String listStr = Settings.Secure.getStringForUser(context.getContentResolver(), key,
                context.getUserId());
        if (TextUtils.isEmpty(listStr)) {
            return listArray;
        }

        // String.split drops trailing empty strings, so the trailing comma that putSettingsList
        // writes adds no blank entry: "a,b," gives ["a", "b"].
        String[] tempArray = listStr.split(",");
        if (tempArray == null || tempArray.length == 0) {
            return listArray;
        }

        // Arrays.asList returns a fixed-size view of the array, so callers cannot add to or remove
        // from the list returned here.
        listArray = Arrays.asList(tempArray);

        return listArray;
    }

    /**
     * Writes every item followed by a comma, so ["a", "b"] is stored as "a,b,". An empty list
     * stores "", which getSettingsList reads back as an empty list.
     */
    public static void putSettingsList(Context context, String key, List<String> appList) {
        String result = "";

        for (String item : appList) {
            result += item;
            result += ",";
        }

        Settings.Secure.putStringForUser(context.getContentResolver(), key,
                result, context.getUserId());
    }

    /**
     * Reads from the app's default preferences. A missing key and any exception both give -1.
     */
    public static long getLongPreference(Context context, String key) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, -1);
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", "getLongPreference " + e);
        }
        return -1;
    }

    public static void putLongPreference(Context context, String key, long value) {
        try {
            SharedPreferences.Editor preferences
                    = PreferenceManager.getDefaultSharedPreferences(context).edit();
            preferences.putLong(key, value);
            preferences.apply();
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", "putLongPreference " + e);
        }
    }

    /**
     * Same contract as getLongPreference, but reads the private "predict_background" file, which
     * putFrozenLongPreference writes.
     */
    public static long getFrozenLongPreference(Context context, String key) {
        try {
            return context
                    .getSharedPreferences("predict_background", Context.MODE_PRIVATE)
                    .getLong(key, -1);
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", "getFrozenLongPreference " + e);
            return -1;
        }
    }

    public static void putFrozenLongPreference(Context context, String key, long value) {
        try {
            SharedPreferences.Editor preferences
                    = context.getSharedPreferences("predict_background",
                    Context.MODE_PRIVATE).edit();
            preferences.putLong(key, value);
            preferences.apply();
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", "putFrozenLongPreference " + e);
        }
    }

    /**
     * Decides a per-package switch from two secure-setting lists. A package in the open list gives
     * true, a package in the close list gives false, and any other package gives def.
     */
    public static boolean isInFrozenSwitchList(Context context, String pkgName, boolean def) {
        String switchOpen = Settings.Secure.getStringForUser(context.getContentResolver(),
                "app_frozen_switch_open",
                context.getUserId());
        String switchClose = Settings.Secure.getStringForUser(context.getContentResolver(),
                "app_frozen_switch_close",
                context.getUserId());

        // With neither list set there is nothing to match, so the caller's default is returned.
        if (TextUtils.isEmpty(switchOpen) && TextUtils.isEmpty(switchClose)) {
            return def;
        }

        // only one of the two lists may be set
        if (switchOpen == null) {
            switchOpen = "";
        }
        if (switchClose == null) {
            switchClose = "";
        }

        String[] switchOpenArray = switchOpen.split(",");
        String[] switchCloseArray = switchClose.split(",");

        if (switchOpenArray == null || switchOpenArray.length == 0) {
            if (switchCloseArray == null || switchCloseArray.length == 0) {
                return def;
            }
        }

        // The open list is checked first, so a package named in both lists counts as switched on.
        if (Arrays.asList(switchOpenArray).contains(pkgName)) {
            return true;
        }

        if (Arrays.asList(switchCloseArray).contains(pkgName)) {
            return false;
        }

        return def;
    }

    /**
     * Reads the private "predict_frozen_time" file that putPredictFrozenTimePreference writes.
     * Returns -1 when the key is missing or the read fails.
     */
    public static long getPredictFrozenTimePreference(Context context, String key) {
        try {
            return context
                    .getSharedPreferences("predict_frozen_time", Context.MODE_PRIVATE)
                    .getLong(key, -1);
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", "getPredictFrozenTimePreference " + e);
            return -1;
        }
    }

    public static void putPredictFrozenTimePreference(Context context, String key, long value) {
        try {
            SharedPreferences.Editor preferences
                    = context.getSharedPreferences("predict_frozen_time",
                    Context.MODE_PRIVATE).edit();
            preferences.putLong(key, value);
            preferences.apply();
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", "putPredictFrozenTimePreference " + e);
        }
    }

    /**
     * Replaces the stored prediction map with one JSON object per predicted package, holding the
     * package and its countdown time. A null context, result or package set leaves the stored
     * value unchanged.
     */
    public static void savePredictMap(Context context, PredictResult result) {
        if (result == null || context == null) {
            return;
        }

        Set<String> packages = result.getPackages();
        if (packages == null) {
            return;
        }
        // The whole array is built in memory first. If a JSONException occurs partway, the
        // writer's partial text is still saved below.
        JSONStringer writer = new JSONStringer();
        try {
            writer.array();
            for (String pkg : packages) {
                writer.object();
                writer.key("pkg");
                writer.value(pkg);
                writer.key("time");
                writer.value(result.getCountdownTimeByPackage(pkg));
                writer.endObject();
            }
            writer.endArray();
        } catch (JSONException e) {
            Logger.info("SyveFen.Settings", "savePredictMap JSONException " + e);
        }

        try {
            context.getSharedPreferences("predict_map", Context.MODE_PRIVATE)
                    .edit().putString("predict_info", writer.toString()).apply();
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", "savePredictMap Exception " + e);
        }
    }

    /**
     * Replaces the middle third of the name with asterisks for logging. For "com.example" (11
     * chars) maskLen is 3, so characters 3 to 5 become "***" and the result is "com***ample".
     */
    public static String maskPackageName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }

        int len = packageName.length();
        int maskLen = len / 3;
        if (maskLen == 0) {
            // Names shorter than 3 characters have maskLen 0. The regex "." matches every
            // character, so the whole name becomes asterisks, for example "ab" becomes "**".
            return packageName.replaceAll(".", "*");
        }

        String newStr = packageName.substring(maskLen, 2 * maskLen);
        newStr = newStr.replaceAll(".", "*");
        StringBuilder sb = new StringBuilder(packageName);
        sb.replace(maskLen, 2 * maskLen, newStr);
        return sb.toString();
    }

    /**
     * Parses the array that savePredictMap stored back into package-to-time pairs. An empty or
     * missing value gives an empty map, and a JSON error keeps the pairs parsed before it.
     */
    public static Map<String, String> getPredictMap(Context context) {
        Map<String, String> predictInfo = new HashMap<String, String>();
        try {
            SharedPreferences preferences = context.getSharedPreferences("predict_map",
                    Context.MODE_PRIVATE);
            String str = preferences.getString("predict_info", "");
            if (str.length() > 0) {
                JSONArray result = null;
                JSONTokener jsonParser = new JSONTokener(str);

                try {
                    // The cast assumes the stored text starts with a JSON array. Any other
                    // top-level value throws ClassCastException, which the outer catch logs,
                    // leaving the map empty.
                    result = (JSONArray) jsonParser.nextValue();
                    JSONObject temp;
                    for (int i = 0; i < result.length(); i++) {
                        temp = result.getJSONObject(i);
                        // The time was written as a long, and getString returns it as its decimal
                        // text, so the values in this map are strings such as "3600". A repeated
                        // package keeps the last time seen.
                        predictInfo.put(temp.getString("pkg"), temp.getString("time"));
                    }
                } catch (JSONException e) {
                    Logger.info("SyveFen.Settings", "getPredictMap JSONException " + e);
                }
            }
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", "getPredictMap Exception " + e);
        }
        return predictInfo;
    }
}
