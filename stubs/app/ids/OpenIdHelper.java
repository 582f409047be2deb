// Stand-in for the vendor OpenID SDK's OpenIdHelper: keeps what it is told and answers from that.
// There is no OpenID service here, so it reports unsupported and has no GUID.
package app.ids;

import android.content.Context;

public class OpenIdHelper {
    private static boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }

    public static boolean isSupported() {
        return false;
    }

    public static String getGuid(Context context) {
        return null;
    }

    public static void release(Context context) {
        initialized = false;
    }
}
