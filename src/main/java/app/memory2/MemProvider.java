/*
 * Contract for monitors that expose a memory snapshot, pick metrics by bit-flag kind, format
 * sample history, describe themselves and reset.
 */
package app.memory2;

public interface MemProvider {
    String formatSections(ExtMemUsage[] history, int kind);

    int selectValue(int kind, ExtMemUsage usage);

    boolean hasFlag(int bits, int bit);

    ExtMemUsage getSnapshot();

    String getSummary();
    String getDescription();
    void reset();
}
