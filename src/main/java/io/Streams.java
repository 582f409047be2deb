package io;

import java.io.Closeable;
import java.io.IOException;

public final class Streams {
    private Streams() {
    }

    /** Closes the stream if there is one; a failure to close is ignored. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Only IOException is swallowed; a runtime exception from close still propagates.
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
