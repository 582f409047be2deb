package app.jalsator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.PerformanceHal;

/**
 * The device as the swap jobs need it: the performance HAL with hybrid swap (oswap 2) in its
 * kernel, app processes running under app uids, and its zram.
 */
public final class SwapHost {
    /**
     * This field is static, so the same HAL object serves every test. publishHal only sets
     * oswapVersion on it.
     */
    public static final PerformanceHal hal = new PerformanceHal();
    private static final List<java.lang.Process> children = new ArrayList<>();

    private SwapHost() {
    }

    public static void publishHal() {
        String name = "vendor.oplus.hardware.performance.IPerformance/default";
        hal.oswapVersion = 2;
        ShadowServiceManager.addBinderService(name, IPerformance.class, hal);
        ShadowServiceManager.setServiceDeclaredOrNot(name, true);
    }

    /** A real process standing for an app's process, under the app's uid; returns its pid. */
    static int runAs(int uid) throws IOException {
        // setpriv runs sleep under the app's uid and gid with no extra groups. This needs setpriv
        // on the path and the right to change uid. The process lives 60 s unless stopAll ends it
        // first.
        java.lang.Process child = new ProcessBuilder("setpriv", "--reuid=" + uid, "--regid=" + uid,
                "--clear-groups", "sleep", "60").start();
        children.add(child);
        return (int) child.pid();
    }

    static void stopAll() {
        // Clearing the list means the next test starts with no children.
        children.forEach(java.lang.Process::destroy);
        children.clear();
    }

    /** Runs what the jalsator thread has queued for the next given seconds. */
    static void advance(long seconds) {
        // idleFor moves this looper's clock forward and runs every message due within that span.
        // Zero runs only what is due now.
        shadowOf(CompressThread.getHandler().getLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The host's /proc reads answer from the real files (Robolectric leaves them empty); this
     * machine has no swap, so the device's zram (4 GB, free) gives the swap lines of meminfo.
     */
    @Implements(Process.class)
    public static class HostProcess extends ShadowProcess {
        @Implementation
        protected static void readProcLines(String path, String[] reqFields, long[] outSizes) {
            try {
                for (String line : Files.readAllLines(Paths.get(path))) {
                    // Both swap lines become 4194304 kB, so total and free are equal and the swap
                    // reads as entirely free.
                    if (line.startsWith("SwapTotal:") || line.startsWith("SwapFree:")) {
                        line = line.substring(0, line.indexOf(':') + 1) + " 4194304 kB";
                    }
                    for (int i = 0; i < reqFields.length; i++) {
                        if (line.startsWith(reqFields[i])) {
                            // This takes the first number after the field name, in kB as the file
                            // gives it.
                            outSizes[i] = Long.parseLong(line.substring(reqFields[i].length()).trim().split("\\s+")[0]);
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // a gone file: the values stay as the caller set them
            }
        }
    }
}
