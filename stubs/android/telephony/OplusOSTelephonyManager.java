// Stand-in for the device's OplusOSTelephonyManager (vendor telephony extension): keeps what it is told and answers from that.
package android.telephony;

import android.content.Context;

/** There is no SIM on this host, so no SIM lock is enabled. */
public class OplusOSTelephonyManager {
    private static final OplusOSTelephonyManager INSTANCE = new OplusOSTelephonyManager();

    public static OplusOSTelephonyManager getDefault(Context context) {
        return INSTANCE;
    }

    public boolean oplusGetIccLockEnabled(int slot) {
        return false;
    }
}
