/*
 * Looks up an identifier value by key, selected by the static useInternal flag. The internal path
 * checks the initialized and ready flags and the calling thread, then asks OuidProvider for a map;
 * the other path reads the map from IdSdkStore. A missing key or a failed check yields an empty
 * string.
 */
package app.ids;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import idsupport.IdConfig;
import idsupport.IdSdkStore;

public class IdHelper {
    public static boolean ready = false;
    public static boolean initialized = false;
    public static boolean useInternal = false;

    /**
     * Returns "" when the internal checks fail or the key is absent; a failing resolve code in
     * fetchIdMap propagates as a RuntimeException.
     */
    public static String getId(Context context, int id, String key) {
        HashMap<String, String> map;
        if (useInternal) {
            if (!checkPrerequisites()) {
                return "";
            }

            map = fetchIdMap(context, id);
        } else {
            map = IdSdkStore.loadIdMap(context, id);
        }

        return map.get(key) != null ? map.get(key) : "";
    }

    public static HashMap<String, String> fetchIdMap(Context context, int idId) {
        // Any code other than 10000 aborts with a RuntimeException whose message is the code;
        // otherwise the application context is passed when one exists.
        int code = IdConfig.resolveCode(idId);
        if (code != 10000) {
            throw new RuntimeException("" + code);
        }
        List<String> idList = IdConfig.getIdList(idId);
        return OuidProvider.getInstance().fetchMap(context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context, idList);
    }

    /**
     * Checks run in order and log only the first failure: 1001 not initialized, 1002 not ready,
     * 1003 called on the main looper thread.
     */
    public static boolean checkPrerequisites() {
        if (!initialized) {
            Log.e("IDHelper", "1001");
            return false;
        } else if (!ready) {
            Log.e("IDHelper", "1002");
            return false;
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e("IDHelper", "1003");
            return false;
        } else {
            return true;
        }
    }

    public static boolean isIdSupported() {
        if (useInternal) {
            // On the internal path a missing initialization is only logged; the result depends on
            // ready alone.
            if (!initialized) {
                Log.e("IDHelper", "1001");
            }
            return ready;
        } else {
            if (!IdSdkStore.sdkAvailable) {
                Log.e("IDHelper", "1001");
            }
            return IdSdkStore.sdkReady || IdSdkStore.sdkInternal;
        }
    }
}
