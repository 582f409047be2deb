package hprof;

import android.os.SystemClock;

import app.shrink2.ShrinkCallback;
import app.shrink2.ShrinkResult;
import app.shrink2.Shrinker;
import app.util2.Logger;
import io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Shrinks a heap dump: the dump goes through Shrinker (which drops the primitive arrays) into the
 * target file, which is then gzipped to {@code <target>.gz}; the callback gets the result (origin =
 * the source) or the error. It runs on the caller's thread (the dumper's, which waits for its dumps
 * anyway), so the .gz is there when shrink returns, as DumpLogManager.dumpHprof expects; one shrink
 * at a time.
 */
public class HprofShrinker {
    private static final String TAG = "HprofShrinker";
    private static final HprofShrinker INSTANCE = new HprofShrinker();

    public static HprofShrinker getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized on the shared INSTANCE, so a second caller waits until the running shrink and
     * gzip are done.
     */
    public synchronized void shrink(File source, File target, ShrinkCallback callback) {
        long start = SystemClock.elapsedRealtime();
        File gz = new File(target.getPath() + ".gz");
        try {
            new Shrinker().shrink(source, target, 1);
            gzip(target, gz);
            // The uncompressed file is only an intermediate; it is removed once the .gz is
            // complete.
            target.delete();
            // Whole seconds, rounded down: a 2999 ms shrink reports 2.
            long seconds = (SystemClock.elapsedRealtime() - start) / 1000;
            callback.onResult(new ShrinkResult(source, gz, seconds));
        } catch (IOException | RuntimeException e) {
            // Any failure removes both outputs, so a half-written .gz is never left behind for the
            // caller.
            target.delete();
            gz.delete();
            Logger.error(TAG, "shrink " + source + " failed: " + e);
            callback.onError("shrink hprof failed: " + e);
        }
    }

    private static void gzip(File from, File to) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new GZIPOutputStream(new FileOutputStream(to));
            byte[] buf = new byte[64 * 1024];
            // read gives -1 at end of stream and never 0 for a non-empty buffer, so the loop stops
            // only at the end.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            // Closed here so a failure writing the gzip trailer is thrown rather than swallowed by
            // closeQuietly below.
            out.close();
        } finally {
            Streams.closeQuietly(out);
            Streams.closeQuietly(in);
        }
    }
}
