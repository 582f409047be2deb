/*
 * Pairs each clear action with a display label and an integer code, and converts codes back to
 * actions.
 */
package app.clear;

public enum ClearAction {
    ACTION_KILL("kill", 1),
    ACTION_GC("active_gc", 2),
    ACTION_COMPRESS("compress", 4),
    ACTION_UNKNOWN("unknown", 0);

    private String label;
    private int code;

    ClearAction(String label, int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Matches only the exact codes 1, 2 and 4; a combined value such as 3, or any other code,
     * returns ACTION_UNKNOWN.
     */
    public static ClearAction fromCode(int code) {
        switch (code) {
            case 1:  return ACTION_KILL;
            case 2:  return ACTION_GC;
            case 4:  return ACTION_COMPRESS;
            default: return ACTION_UNKNOWN;
        }
    }

    public static String nameOfCode(int code) {
        return fromCode(code).label;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public int getCode() {
        return this.code;
    }
}
