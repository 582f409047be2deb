/*
 * Names kernel memory categories by label and gives each a bitmask value; lookups convert in
 * either direction by exact match. The base categories use single bits 1 through 2048. The two
 * kmalloc groups with longer labels reuse a base kmalloc bit and add bit 12 (4096) or bit 13
 * (8192). So KMALLOC_1064 is 4096|8 = 4104 and KMALLOC_2064 is 8192|8 = 8200, while UNACCOUNTED
 * uses bit 14, 16384.
 */
package com.oplus.athena.client.info.em.memory;

public enum SlabType {
    NONE("NONE", 0),
    KERNEL_STACK("kernelstack", 1 << 0),
    SUNRECLAIM("sunreclaim", 1 << 1),
    VMALLOC("vmalloc", 1 << 2),
    KMALLOC_64("kmalloc-64", 1 << 3),
    KMALLOC_128("kmalloc-128", 1 << 4),
    KMALLOC_192("kmalloc-192", 1 << 5),
    KMALLOC_256("kmalloc-256", 1 << 6),
    KMALLOC_512("kmalloc-512", 1 << 7),
    KMALLOC_1024("kmalloc-1024", 1 << 8),
    KMALLOC_2048("kmalloc-2048", 1 << 9),
    KMALLOC_4096("kmalloc-4096", 1 << 10),
    KMALLOC_8192("kmalloc-8192", 1 << 11),
    KMALLOC_1064("kmalloc-1064", (1 << 12) | (1 << 3)),
    KMALLOC_10128("kmalloc-10128", (1 << 12) | (1 << 4)),
    KMALLOC_10192("kmalloc-10192", (1 << 12) | (1 << 5)),
    KMALLOC_10256("kmalloc-10256", (1 << 12) | (1 << 6)),
    KMALLOC_10512("kmalloc-10512", (1 << 12) | (1 << 7)),
    KMALLOC_101024("kmalloc-101024", (1 << 12) | (1 << 8)),
    KMALLOC_102048("kmalloc-102048", (1 << 12) | (1 << 9)),
    KMALLOC_104096("kmalloc-104096", (1 << 12) | (1 << 10)),
    KMALLOC_108192("kmalloc-108192", (1 << 12) | (1 << 11)),
    KMALLOC_2064("kmalloc-2064", (1 << 13) | (1 << 3)),
    KMALLOC_20128("kmalloc-20128", (1 << 13) | (1 << 4)),
    KMALLOC_20192("kmalloc-20192", (1 << 13) | (1 << 5)),
    KMALLOC_20256("kmalloc-20256", (1 << 13) | (1 << 6)),
    KMALLOC_20512("kmalloc-20512", (1 << 13) | (1 << 7)),
    KMALLOC_201024("kmalloc-201024", (1 << 13) | (1 << 8)),
    KMALLOC_202048("kmalloc-202048", (1 << 13) | (1 << 9)),
    KMALLOC_204096("kmalloc-204096", (1 << 13) | (1 << 10)),
    KMALLOC_208192("kmalloc-208192", (1 << 13) | (1 << 11)),
    UNACCOUNTED("unaccounted", 1 << 14);

    private final String label;
    /**
     * Stored as a long although the constructor takes an int mask; every mask here fits in an int.
     */
    private final long value;

    SlabType(String name, int mask) {
        this.label = name;
        this.value = mask;
    }

    @Override
    public String toString() {
        // Value comes first, e.g. "8-kmalloc-64".
        return value + "-" + label;
    }

    public String getLabel() {
        return label;
    }

    public long getValue() {
        return this.value;
    }

    /**
     * Exact match only. A value that matches no constant, such as 4096 alone or the sum 12,
     * returns the label "NONE" instead of null; labelOfValue behaves the same.
     */
    public static String nameOfValue(long value) {
        for (SlabType t : SlabType.values()) {
            if (t.value == value) {
                return t.label;
            }
        }
        return SlabType.NONE.label;
    }

    /**
     * Case-sensitive exact match on the label; returns null when nothing matches, including for a
     * null name.
     */
    public static SlabType fromLabel(String name) {
        for (SlabType t : SlabType.values()) {
            if (t.label.equals(name))
                return t;
        }
        return null;
    }

    /**
     * Returns null rather than NONE when nothing matches, while fromValue(0) returns NONE.
     */
    public static SlabType fromValue(long value) {
        for (SlabType t : SlabType.values()) {
            if (t.value == value)
                return t;
        }
        return null;
    }

    public static String labelOfValue(long value) {
        for (SlabType t : SlabType.values()) {
            if (value == t.getValue())
                return t.getLabel();
        }
        return SlabType.NONE.getLabel();
    }

    /**
     * True only for the exact values of the 27 kmalloc constants; a value carrying extra bits,
     * such as 8|4 = 12, gives false.
     */
    public static boolean isKmallocSlab(long value) {
        return value == KMALLOC_64.getValue()
                || value == KMALLOC_128.getValue()
                || value == KMALLOC_192.getValue()
                || value == KMALLOC_256.getValue()
                || value == KMALLOC_512.getValue()
                || value == KMALLOC_1024.getValue()
                || value == KMALLOC_2048.getValue()
                || value == KMALLOC_4096.getValue()
                || value == KMALLOC_8192.getValue()
                || value == KMALLOC_1064.getValue()
                || value == KMALLOC_10128.getValue()
                || value == KMALLOC_10192.getValue()
                || value == KMALLOC_10256.getValue()
                || value == KMALLOC_10512.getValue()
                || value == KMALLOC_101024.getValue()
                || value == KMALLOC_102048.getValue()
                || value == KMALLOC_104096.getValue()
                || value == KMALLOC_108192.getValue()
                || value == KMALLOC_2064.getValue()
                || value == KMALLOC_20128.getValue()
                || value == KMALLOC_20192.getValue()
                || value == KMALLOC_20256.getValue()
                || value == KMALLOC_20512.getValue()
                || value == KMALLOC_201024.getValue()
                || value == KMALLOC_202048.getValue()
                || value == KMALLOC_204096.getValue()
                || value == KMALLOC_208192.getValue();
    }

}
