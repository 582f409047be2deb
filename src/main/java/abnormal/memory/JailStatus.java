/*
 * Enumerates the handling states of a memory anomaly, each pairing a short text label with an
 * integer code. Records store the code, and labelForCode turns it back into a label for logs.
 */
package abnormal.memory;

/**
 * 异常处理状态
 */
public enum JailStatus {
    NONE("none", 0),
    CONFIRM("confirm", 1),
    DUMP_LOG("dump_log", 2),
    DUMP_DONE("dump_done", 3),
    SKIP_WHITELIST("skip_wl", 4),
    SKIP_RECENT("skip_recent", 5),
    SKIP_AUDIO("skip_audio", 6),
    SKIP_FOREGROUND("skip_front", 7),
    SKIP_NONE_CONFIG("skip_noconfig", 8),
    SKIP_OTHER("skip_other", 9),
    KILL("kill", 10),
    REBOOT_ANDROID("silence_reboot_android", 11),
    REBOOT_KERNEL("silence_reboot_kernel", 12),
    BECAME_NORMAL("became_normal", 13),
    BECAME_NORMAL_CHANGE("became_normal_change", 14),
    ;

    private final String label;
    private final int code;

    JailStatus(String label, int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * 根据状态码获取对应的描述
     *
     * @param code int
     * @return String
     */
    public static String labelForCode(int code) {
        // This is a linear scan over all constants. An unknown code such as 99 yields NONE's label
        // "none" rather than null, so callers can append the result without a check.
        for (JailStatus status : values()) {
            if (status.getCode() == code) {
                return status.getLabel();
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

    @Override
    public String toString() {
        // Gives, for example, "10-kill" for KILL.
        return code + "-" + label;
    }
}
