// Stand-in for the device's com.oplus.os.OplusBuild (the maker's ROM build info): keeps what it is told and answers from that.
package com.oplus.os;

public class OplusBuild {
    public static class VERSION {
        /** The ROM release name; null until set (no ROM here). */
        public static String RELEASE;
    }
}
