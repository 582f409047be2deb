package com.oplus.athena.systemservice.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The table of system state ids that StateManager answers: the ids SystemStateProvider has a
 * supplier for, which include the ids reported as events through SystemStateDispatcher (2, 12 and
 * 13).
 */
public final class ForceLimitPkgDcsTable {
    /**
     * Id 4 is not in the table, so getStates never reports it.
     */
    private static final List<Integer> ALL_STATES = Collections.unmodifiableList(Arrays.asList(
            1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22));

    private ForceLimitPkgDcsTable() {
    }

    /**
     * Returns a new list each time, so callers may change it.
     */
    public static List<Integer> getAllStates() {
        // A copy, so a caller's changes never reach the shared table.
        return new ArrayList<>(ALL_STATES);
    }
}
