/*
 * Defines bit flags for kinds of memory leak and memory limit, each with a text label, and static
 * helpers that test, split and print a combined long mask. typesOf finds every set flag in
 * declaration order, and describe and joinLabels turn that list into a pipe-joined string.
 * getTrendFlags and hasTotalLimit reduce a mask to a single answer. Callers build masks by OR-ing
 * getFlag values, and the helpers only read them.
 */
package com.oplus.athena.client.info.em.memory;

import abnormal.memory.LeakType;

import java.util.ArrayList;
import java.util.List;

public enum MemoryFlag {
    /**
     * NONE has value 0, so no mask test ever matches it; it only serves as the label for an empty
     * result.
     */
    NONE("none", 0),
    DALVIK_LEAK("dalvik_leak", 1 << 0),
    NATIVE_LEAK("native_leak", 1 << 1),
    ION_LEAK("ion_leak", 1 << 2),
    GPU_LEAK("gpu_leak", 1 << 3),
    ION_LIMIT("ion_limit", 1 << 4),
    GPU_LIMIT("gpu_limit", 1 << 5),
    VSS_LIMIT("vss_limit", 1 << 9),
    SHMEM_LIMIT("shmem_limit", 1 << 10),
    TOTAL_LIMIT_DALVIK("total_limit_dalvik", 1 << 11),
    TOTAL_LIMIT_NATIVE("total_limit_native", 1 << 12),
    TOTAL_LIMIT_GPU("total_limit_gpu", 1 << 13),
    TOTAL_LIMIT_ION("total_limit_ion", 1 << 14),
    TOTAL_LIMIT_SHMEM("total_limit_shmem", 1 << 15),
    TOTAL_LIMIT_OTHER("total_limit_other", 1 << 16),
    SHMEM_LEAK("shmem_leak", 1 << 17);

    private final String label;
    private final long flag;

    /**
     * The bit arrives as an int and is widened to long; every declared value fits in an int.
     */
    MemoryFlag(String str, int bit) {
        this.label = str;
        this.flag = (long) bit;
    }

    public long getFlag() {
        return this.flag;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String toString() {
        // For example ION_LEAK prints as "ion_leak-4".
        return this.label + "-" + this.flag;
    }

    /**
     * All 15 non-NONE flags are tested, so any one of them being set adds the MEM_PROC_TREND bit
     * to the LeakType.NONE bit; a mask of 0 returns just the LeakType.NONE bit.
     */
    public static long getTrendFlags(long type) {
        long result = LeakType.NONE.getBit();
        if ((DALVIK_LEAK.getFlag() & type) > 0 ||
                (NATIVE_LEAK.getFlag() & type) > 0 ||
                (SHMEM_LEAK.getFlag() & type) > 0 ||
                (ION_LEAK.getFlag() & type) > 0 ||
                (GPU_LEAK.getFlag() & type) > 0 ||
                (ION_LIMIT.getFlag() & type) > 0 ||
                (GPU_LIMIT.getFlag() & type) > 0 ||
                (SHMEM_LIMIT.getFlag() & type) > 0 ||
                (VSS_LIMIT.getFlag() & type) > 0 ||
                (TOTAL_LIMIT_ION.getFlag() & type) > 0 ||
                (TOTAL_LIMIT_GPU.getFlag() & type) > 0 ||
                (TOTAL_LIMIT_SHMEM.getFlag() & type) > 0 ||
                (TOTAL_LIMIT_DALVIK.getFlag() & type) > 0 ||
                (TOTAL_LIMIT_NATIVE.getFlag() & type) > 0 ||
                (TOTAL_LIMIT_OTHER.getFlag() & type) > 0) {
            result |= LeakType.MEM_PROC_TREND.getBit();
        }

        return result;
    }

    public static boolean hasTotalLimit(long value) {
        return (value & TOTAL_LIMIT_ION.getFlag()) > 0
                || (value & TOTAL_LIMIT_GPU.getFlag()) > 0
                || (value & TOTAL_LIMIT_DALVIK.getFlag()) > 0
                || (value & TOTAL_LIMIT_NATIVE.getFlag()) > 0
                || (value & TOTAL_LIMIT_SHMEM.getFlag()) > 0
                || (value & TOTAL_LIMIT_OTHER.getFlag()) > 0;
    }

    /**
     * Matches a single flag value exactly: 1 gives DALVIK_LEAK, 0 gives NONE, and a combined mask
     * such as 3 gives null.
     */
    public static MemoryFlag fromValue(long value) {
        for (MemoryFlag f : values()) {
            if (f.flag == value) return f;
        }
        return null;
    }

    /**
     * For 3 the list is DALVIK_LEAK then NATIVE_LEAK; NONE is never added, and a mask with no
     * declared bits gives an empty list.
     */
    public static List<MemoryFlag> typesOf(long value) {
        List<MemoryFlag> types = new ArrayList<>();
        for (MemoryFlag type : values()) {
            if ((type.getFlag() & value) > 0) {
                types.add(type);
            }
        }
        return types;
    }

    public static String describe(long memory) {
        return joinLabels(typesOf(memory));
    }

    /**
     * A null or empty list prints as "none"; otherwise labels are joined with "|", e.g.
     * "dalvik_leak|native_leak".
     */
    public static String joinLabels(List<MemoryFlag> types) {
        if (types == null || types.isEmpty()) {
            return NONE.label;
        }
        StringBuilder sb = new StringBuilder();
        for (MemoryFlag info : types) {
            if (sb.length() > 0) {
                sb.append("|");
            }
            sb.append(info.label);
        }
        return sb.toString();
    }

    /**
     * Returns the label of the first set flag in declaration order, which here is also ascending
     * bit order: a mask with bits 17 and 4 gives "ion_limit".
     */
    public static String firstLabel(long value) {
        for (MemoryFlag type : values()) {
            if ((type.getFlag() & value) > 0) {
                return type.getLabel();
            }
        }
        return NONE.getLabel();
    }
}
