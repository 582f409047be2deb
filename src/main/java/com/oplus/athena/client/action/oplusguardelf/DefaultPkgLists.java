package com.oplus.athena.client.action.oplusguardelf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Package lists guard-elf falls back on when its stores are empty.
 */
public final class DefaultPkgLists {
    /** Never restricted when neither the not-restrict list nor the notify whitelist is set. */
    public static final List<String> NOT_COVER = Collections.unmodifiableList(Arrays.asList(
            "android", "com.android.phone", "com.android.systemui", "com.android.bluetooth"));

    /**
     * Holder of constants only. NOT_COVER is unmodifiable, so adding to it throws
     * UnsupportedOperationException.
     */
    private DefaultPkgLists() {
    }
}
