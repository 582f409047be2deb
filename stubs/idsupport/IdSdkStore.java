// Stand-in for the vendor OpenID SDK's store: no SDK is present here, so it is neither available
// nor ready and holds no ids.
package idsupport;

import android.content.Context;

import java.util.HashMap;

public class IdSdkStore {
    public static boolean sdkAvailable;
    public static boolean sdkReady;
    public static boolean sdkInternal;

    public static HashMap<String, String> loadIdMap(Context context, int id) {
        return new HashMap<>();
    }
}
