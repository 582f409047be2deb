// Stand-in for the device's OplusUIFirstManager (UX-thread scheduler hint): keeps the value last set for each pid/tid and answers from it.
package com.oplus.uifirst;

import java.util.HashMap;
import java.util.Map;

public class OplusUIFirstManager {
    private static final OplusUIFirstManager INSTANCE = new OplusUIFirstManager();
    private final Map<String, String> uxValues = new HashMap<>();

    public static OplusUIFirstManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setUxThreadValue(int pid, int tid, String value) {
        uxValues.put(pid + "/" + tid, value);
    }
}
