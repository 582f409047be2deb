package util.dump;

import java.io.PrintWriter;

/**
 * A kernel reclaim tuner (the camera "brivotro" node): apply writes the tuned value, reset puts the
 * saved default back.
 */
public interface MemoryReclaimer {
    void dump(PrintWriter printWriter, String prefix);

    /** Negative when the node could not be prepared. */
    int applyBrivotro();

    int getRetries();

    boolean isEnabled();

    void reset();
}
