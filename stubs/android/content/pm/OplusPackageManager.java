// Stand-in for the device's OplusPackageManager (vendor package-manager extension): keeps what it is told and answers from that.
package android.content.pm;

import android.content.Context;

import com.oplus.ota.OplusSystemUpdateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Freeze calls are kept per package and user (the flag given: 2 freezes, 1 unfreezes) and every
 * query answers from them; the store is shared by all instances, like the device's.
 */
public class OplusPackageManager {
    private static final Map<String, Integer> FREEZE_FLAGS = new ConcurrentHashMap<>();

    public OplusPackageManager() {
    }

    public OplusPackageManager(Context context) {
    }

    public static OplusPackageManager getOplusPackageManager(Context context) {
        return new OplusPackageManager(context);
    }

    private static String key(String pkg, int userId) {
        return userId + ":" + pkg;
    }

    public void oplusFreezePackage(String pkg, int userId, int freezeFlag, int flag, String caller) {
        FREEZE_FLAGS.put(key(pkg, userId), freezeFlag);
    }

    public void oplusUnFreezePackage(String pkg, int userId, int freezeFlag, int flag, String caller) {
        FREEZE_FLAGS.put(key(pkg, userId), freezeFlag);
    }

    /** The flag last given for the package, 0 when it was never frozen or unfrozen. */
    public int getOplusFreezePackageState(String pkg, int userId) throws android.os.RemoteException {
        return FREEZE_FLAGS.getOrDefault(key(pkg, userId), 0);
    }

    public int getOplusPackageFreezeFlag(String pkg, int userId) {
        return FREEZE_FLAGS.getOrDefault(key(pkg, userId), 0);
    }

    public boolean inOplusFreezePackageList(String pkg, int userId) {
        return FREEZE_FLAGS.getOrDefault(key(pkg, userId), 0) == 2;
    }

    /** The packages of this user that are frozen now. */
    public List<String> getOplusFreezedPackageList(int userId) throws android.os.RemoteException {
        List<String> result = new ArrayList<>();
        String prefix = userId + ":";
        for (Map.Entry<String, Integer> e : FREEZE_FLAGS.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getValue() == 2) {
                result.add(e.getKey().substring(prefix.length()));
            }
        }
        return result;
    }

    /** No secure-payment list is installed here. */
    public boolean isSecurePayApp(String pkg) {
        return false;
    }

    /** The maker's "super firewall" is not present here. */
    public boolean isClosedSuperFirewall() {
        return false;
    }

    /** The device's full-function-mode switch is not present here. */
    public boolean isFullFunctionMode() {
        return false;
    }

    /** No OTA update happened on this host. */
    public OplusSystemUpdateInfo getSystemUpdateInfo() throws android.os.RemoteException {
        return new OplusSystemUpdateInfo();
    }
}
