// Stand-in for the device's OplusProcDependData (a process's service/provider dependencies): a plain value.
package com.oplus.util;

import java.util.ArrayList;
import java.util.List;

public class OplusProcDependData {
    public List<ProcItem> mServices = new ArrayList<>();

    public static class ProcItem {
        public String packageName;
        public int uid;
    }
}
