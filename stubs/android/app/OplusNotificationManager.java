// Stand-in for the device's android.app.OplusNotificationManager: answers from the packages it is told to keep alive (e.g. a navigation app's ongoing notification).
package android.app;

import java.util.HashSet;
import java.util.Set;

public class OplusNotificationManager {
    /** "pkg:userId" of the packages whose notification keeps them alive. */
    public static final Set<String> keepAlive = new HashSet<>();

    public boolean shouldKeepAlive(String pkg, int userId) {
        synchronized (keepAlive) {
            return keepAlive.contains(pkg + ":" + userId);
        }
    }
}
