package app.logging;

/**
 * 定义日志分类枚举，用于控制不同模块的日志输出
 */
public enum LogCategory {
    /** 内核日志 */
    KERNEL(1L),
    /** 系统日志 */
    SYSTEM(2L),
    /** 主要日志 */
    MAIN(4L),
    /** 事件日志 */
    EVENTS(8L),
    /** 无线电日志 */
    RADIO(16L),
    /** Android 日志 */
    ANDROID(32L),
    /** 内存泄漏日志 */
    ELBELIA(8589934592L);

    /** 分类对应的位掩码值 */
    private final long value;

    /**
     * Each value is a single bit, so categories can be OR-ed into one mask. ELBELIA is bit 33
     * (8589934592 = 2^33) and needs a long.
     */
    LogCategory(long value) {
        this.value = value;
    }

    /**
     * 获取分类对应的位掩码值
     *
     * @return long 值
     */
    public long getValue() {
        return this.value;
    }
}
