// Stand-in for the device's android.os.olc.OlcManager (the online log collector): keeps the exceptions raised to it, in order.
package android.os.olc;

import java.util.ArrayList;
import java.util.List;

public class OlcManager {
    public static final List<ExceptionInfo> raised = new ArrayList<>();

    /** 0: accepted. */
    public static int raiseException(ExceptionInfo info) {
        synchronized (raised) {
            raised.add(info);
        }
        return 0;
    }
}
