/*
 * Looks up a system service by name and wraps it as IOsenseResManager, caching the result in a
 * static field; while the lookup yields null, every call tries again.
 */
package quarilor;

import android.os.ServiceManager;

import com.oplus.osense.IOsenseResManager;

/**
 * @see IOsenseResManager
 */
public class QuarilorManagerHolder {

    private static IOsenseResManager manager;

    public static IOsenseResManager getManager() {
        if (manager != null) {
            return manager;
        }
        return QuarilorManagerHolder.manager = IOsenseResManager.Stub.asInterface(
                ServiceManager.getService("osensemanager"));
    }

}
