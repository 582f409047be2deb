/*
 * Names the kinds of memory anomaly as single bits of a long flag. Several kinds can be combined
 * in one value and then split back into constants, or into a pipe-joined label string for logs.
 */
package abnormal.memory;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存泄漏异常的类型
 */
public enum LeakType {
    NONE("none", 0),
    MEM_PROC_TREND("proc_mem_leak", 1 << 0), // 进程内存泄漏
    MEM_PROC_LIMIT("proc_mem_limit", 1 << 10), // 单个进程超阈值
    MEM_PKG_LIMIT("pkg_mem_limit", 1 << 11), // 包内存超阈值
    MEM_KERNEL_LIMIT("kernel_mem_limit", 1 << 12), // 内核内存超阈值
    ;

    private final String label;
    private final long bit;

    LeakType(String label, long bit) {
        this.label = label;
        this.bit = bit;
    }

    /**
     * 将二进制的{@code bit}转换为对应的类型
     */
    public static LeakType fromBit(long bit) {
        // Matches only one exact bit. A combined flag such as 1025, or an unknown value, returns
        // NONE.
        for (LeakType type : values()) {
            if (type.getBit() == bit) {
                return type;
            }
        }
        return NONE;
    }

    public static List<LeakType> typesOf(long flag) {
        List<LeakType> list = new ArrayList<>();
        for (LeakType type : LeakType.values()) {
            long bit = type.getBit();
            // NONE has bit 0, so it never lands in the list. For example, flag 1025 (1 | 1024)
            // yields MEM_PROC_TREND and MEM_PROC_LIMIT, in declaration order.
            if ((bit & flag) > 0) {
                list.add(type);
            }
        }
        return list;
    }

    public static String toLabels(long flag) {
        return joinLabels(typesOf(flag));
    }

    public static String joinLabels(List<LeakType> types) {
        // Null or empty input gives "none", and so does a flag with no known bit. Otherwise the
        // labels are joined with "|", for example "proc_mem_leak|proc_mem_limit".
        if (types == null || types.isEmpty()) {
            return NONE.label;
        }

        final StringBuilder builder = new StringBuilder();
        for (LeakType type : types) {
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append(type.label);
        }

        return builder.toString();
    }

    public static boolean hasKernelLimit(long flag) {
        return (flag & MEM_KERNEL_LIMIT.getBit()) > 0;
    }

    public static boolean hasPkgLimit(long flag) {
        return (flag & MEM_PKG_LIMIT.getBit()) > 0;
    }

    public static boolean hasProcLimit(long flag) {
        // Both the trend bit and the per-process limit bit count, so a flag carrying only bit 1
        // still returns true.
        return (MEM_PROC_TREND.getBit() & flag) > 0
                || (flag & MEM_PROC_LIMIT.getBit()) > 0;
    }

    public long getBit() {
        return bit;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
