/*
 * Reads a dump file with DumpReader and feeds it to a ShrinkWriter that writes to the target file,
 * so records are left out of the output.
 */
package app.shrink2;

import dump.DumpReader;
import io.Streams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Shrinker {

    public void shrink(File original, File shrink, int policy) throws IOException {
        // Any policy other than 1 fails here, before either file is opened.
        if (!ShrinkPolicy.isFullPolicy(policy)) {
            throw new IllegalArgumentException("Unsupported shrink policy");
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(original);
            out = new BufferedOutputStream(new FileOutputStream(shrink));
            final DumpReader reader = new DumpReader(new BufferedInputStream(in));
            if (policy == 1) {
                reader.accept(new ShrinkWriter(out));
            }
        } finally {
            // Both streams are closed whatever happens; closing the buffered output first flushes
            // its remaining bytes to the shrink file.
            Streams.closeQuietly(out);
            Streams.closeQuietly(in);
        }
    }

}
