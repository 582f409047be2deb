/*
 * Labels limit categories by bit flag and turns a combined flag word into the list of categories,
 * their joined labels, or the first label among them.
 */
package com.oplus.athena.client.info.em.memory;

import java.util.ArrayList;
import java.util.List;

public enum TotalLimitType {
    NONE("none", 0),
    TOTAL_LIMIT_DALVIK("total_limit_dalvik", 1 << 0),
    TOTAL_LIMIT_NATIVE("total_limit_native", 1 << 1),
    TOTAL_LIMIT_ION("total_limit_ion", 1 << 2),
    TOTAL_LIMIT_GPU("total_limit_gpu", 1 << 3),
    TOTAL_LIMIT_SHMEM("total_limit_shmem", 1 << 4),
    TOTAL_LIMIT_OTHER("total_limit_other", 1 << 11);

    private final String label;
    private final long flag;

    TotalLimitType(String label, int flag) {
        this.label = label;
        this.flag = flag;
    }

    @Override
    public String toString() {
        return label + "-" + flag;
    }

    public String getLabel() {
        return label;
    }

    public long getFlag() {
        return flag;
    }

    /**
     * Exact match: fromFlag(0) is NONE and a combined word such as 3 gives null.
     */
    public static TotalLimitType fromFlag(long flag) {
        for (TotalLimitType t : TotalLimitType.values()) {
            if (t.flag == flag)
                return t;
        }
        return null;
    }

    /**
     * E.g. 5 gives "total_limit_dalvik|total_limit_ion", and 0 gives "none".
     */
    public static String describeFlags(long flag) {
        List<TotalLimitType> listType = listFromFlags(flag);
        return joinLabels(listType);
    }

    /**
     * A null or empty list gives "none"; "|" is placed only between labels.
     */
    public static String joinLabels(List<TotalLimitType> listType) {
        if (listType == null || listType.isEmpty()) {
            return TotalLimitType.NONE.getLabel();
        }
        StringBuilder valueString = new StringBuilder();
        for (TotalLimitType t : listType) {
            if (valueString.length() > 0) {
                valueString.append("|");
            }
            valueString.append(t.getLabel());
        }
        return valueString.toString();
    }

    /**
     * Scans in declaration order, so 2048|2 gives "total_limit_native"; a word with no known bit
     * gives "none".
     */
    public static String firstLabelOfFlag(long flag) {
        for (TotalLimitType t : TotalLimitType.values()) {
            if ((flag & t.getFlag()) > 0)
                return t.getLabel();
        }
        return TotalLimitType.NONE.getLabel();
    }

    /**
     * NONE is never included, because its flag of 0 always ANDs to 0.
     */
    public static List<TotalLimitType> listFromFlags(long flags) {
        List<TotalLimitType> result = new ArrayList<>();
        for (TotalLimitType t : TotalLimitType.values()) {
            if ((flags & t.getFlag()) > 0)
                result.add(t);
        }
        return result;
    }

}
