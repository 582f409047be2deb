/*
 * Debugger statuses, each pairing a text label with a numeric code; toString renders a status as
 * code-label, e.g. "2-debugging".
 */
package app.elnelor;

public enum DebugStatus {
    NONE("none", 0),
    STATUS_READY_TO_DEBUG("ready_to_debug", 1),
    STATUS_DEBUGGING("debugging", 2),
    STATUS_DEBUG_DONE("debug_done", 3),
    STATUS_READY_TO_DUMP("ready_to_dump", 4),
    STATUS_DUMPING("dumping", 5),
    STATUS_FINAL_DUMP_DONE("final_dump_done", 6);

    private final String label;
    private final int code;

    DebugStatus(String labelA, int c) {
        label = labelA;
        code = c;
    }

    @Override
    public String toString() {
        return code + "-" + label;
    }

    /**
     * Linear search by code that returns the label, not the constant; an unknown code such as 7
     * gives NONE's label "none".
     */
    public static String fromCode(int code) {
        for (DebugStatus d : values()) {
            if (d.getCode() == code) {
                return d.getLabel();
            }
        }
        return NONE.getLabel();
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
