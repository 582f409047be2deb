package util.dump;

import java.io.PrintWriter;

/**
 * Nothing here defines how priority or version values are compared.
 */
public interface MemoryReclaimer {
    void dump(PrintWriter printWriter, String prefix);

    int getPriority();

    int getVersion();

    boolean isReady();

    void reset();
}
