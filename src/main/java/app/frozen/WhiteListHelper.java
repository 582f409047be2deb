/*
 * Reads and writes the white lists kept per type string, either through the athena database
 * provider or directly in SyveFenTable. setWhiteListViaProvider is the client side: it sends the
 * type and list to the provider method "setSyveFenWhiteList" and returns the boolean in its reply.
 * queryWhiteList and saveWhiteList read and write the table row for a type directly, with the
 * Binder calling identity cleared, and a stored list is the entries joined with commas.
 */
package app.frozen;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import app.athena.db.SyveFenTable;

import app.util2.Logger;

import java.util.ArrayList;

/**
 * Keeps one comma-joined white list per type in SyveFenTable.
 */
public class WhiteListHelper {
    /**
     * Returns false when the resolver or the provider is missing, the call throws, or the reply
     * has no bundle. Otherwise it returns the reply's "setSyveFenWhiteList" flag, which is false
     * when absent.
     */
    public static boolean setWhiteListViaProvider(Context context, String type,
                                                  ArrayList<String> whiteList) {
        ContentProviderClient mContentProviderClient = null;
        boolean value = false;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return false;
            }
            mContentProviderClient = contentResolver
                    .acquireUnstableContentProviderClient("com.oplus.athena.database");
            if (mContentProviderClient == null) {
                return false;
            }
            Bundle extra = new Bundle();
            extra.putString("extra_type", type);
            extra.putStringArrayList("white_list", whiteList);
            Bundle res = mContentProviderClient.call("setSyveFenWhiteList",
                    context.getPackageName(), extra);
            if (res != null) {
                value = res.getBoolean("setSyveFenWhiteList");
            }
            Logger.info("SyveFen.DB", "done setSyveFenWhiteList");
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", " setSyveFenWhiteList failed for: " + e.toString());
        } finally {
            if (mContentProviderClient != null) {
                // Closing here in finally releases the unstable client whether or not the provider
                // call threw.
                mContentProviderClient.close();
            }
        }

        return value;
    }

    /**
     * Returns the list stored for the bundle's "extra_type", or an empty list when the bundle is
     * null, no row exists or the query fails.
     */
    public static ArrayList<String> queryWhiteList(Context context, Bundle extra) {
        ArrayList<String> whiteList = new ArrayList<>();
        Cursor cursor = null;

        if (extra == null) {
            Logger.error("SyveFen.DB", "setSecureItem() extra null.");
            return whiteList;
        }

        // A bundle with no "extra_type" key reads type "0". An explicitly empty type returns an
        // empty list.
        String type = extra.getString("extra_type", "0");
        if (TextUtils.isEmpty(type)) {
            return whiteList;
        }

        // Clearing the identity makes the provider see this process instead of the remote caller.
        // The identity is restored in finally on every path after this point.
        long identity = Binder.clearCallingIdentity();
        try {
            cursor = context.getContentResolver().query(
                    SyveFenTable.CONTENT_URI,
                    new String[]{"white_list"},
                    "type=?",
                    new String[]{type}, null);
            if (cursor != null) {
                // Only the first matching row is read. The split drops empty entries, so the
                // leading comma that saveWhiteList writes adds no blank item.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    whiteList = splitWhiteList(cursor.getString(
                            cursor.getColumnIndex("white_list")));
                }
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Binder.restoreCallingIdentity(identity);
        }

        return whiteList;
    }

    /**
     * Upserts the row for the bundle's type: it updates the row when one exists and inserts one
     * otherwise. Returns false for a null bundle, an empty type, a null or empty list, or a failed
     * query or write.
     */
    public static boolean saveWhiteList(Context context, Bundle extra) {
        Cursor cursor = null;

        if (extra == null) {
            Logger.error("SyveFen.DB", "setSecureItem() extra null.");
            return false;
        }

        String type = extra.getString("extra_type", "0");
        // A null or empty list joins to "", which makes the method return false, so an existing
        // list is never replaced by an empty one here.
        String whiteStr = joinWhiteList(extra.getStringArrayList("white_list"));
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(whiteStr)) {
            return false;
        }
        long identity = Binder.clearCallingIdentity();
        try {
            cursor = context.getContentResolver().query(
                    SyveFenTable.CONTENT_URI,
                    new String[]{"white_list"},
                    "type=?",
                    new String[]{type}, null);
            ContentValues values = new ContentValues();
            // The existence check and the write are separate provider calls, not one atomic step.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                values.put("type", type);
                values.put("white_list", whiteStr);
                context.getContentResolver().update(SyveFenTable.CONTENT_URI,
                        values, "type=?", new String[]{type});
                Logger.infoAssert("SyveFen.DB", "setSyveFenWhiteList() update");
            } else {
                values.put("type", type);
                values.put("white_list", whiteStr);
                context.getContentResolver().insert(SyveFenTable.CONTENT_URI, values);
                Logger.infoAssert("SyveFen.DB", "setSyveFenWhiteList() insert");
            }
            Logger.info("SyveFen.DB", "done setSyveFenWhiteList real");
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            Logger.info("SyveFen.DB", " setSyveFenWhiteList real failed for: " + e.toString());
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Binder.restoreCallingIdentity(identity);
        }

        return true;
    }

    /**
     * Puts a comma before every entry, so ["a", "b"] becomes ",a,b" and an empty or null list
     * becomes "".
     */
    private static String joinWhiteList(ArrayList<String> whiteList) {
        String whiteStr = "";

        if (whiteList == null) {
            return whiteStr;
        }

        for (String white : whiteList) {
            whiteStr += ("," + white);
        }

        return whiteStr;
    }

    /**
     * Splits on commas and drops empty pieces, so ",a,,b" gives ["a", "b"]. A null or empty string
     * gives an empty list.
     */
    private static ArrayList<String> splitWhiteList(String whiteStr) {
        ArrayList<String> whiteList = new ArrayList<>();

        if (TextUtils.isEmpty(whiteStr)) {
            return whiteList;
        }

        String[] whiteArray = whiteStr.split(",");
        int len = whiteArray.length;
        for (int i = 0; i < len; i++) {
            if (!TextUtils.isEmpty(whiteArray[i])) {
                whiteList.add(whiteArray[i]);
            }
        }

        return whiteList;
    }
}
