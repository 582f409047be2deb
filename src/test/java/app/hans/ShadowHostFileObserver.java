package app.hans;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the host's file observer (inotify) where Robolectric's cannot: its FileObserver
 * watches only create/modify/delete, so a CLOSE_WRITE observer never hears anything. This one
 * watches the directories with the JVM's watch service and reports each written file as
 * CLOSE_WRITE (and as MODIFY/CREATE when those were asked for).
 */
@Implements(FileObserver.class)
public class ShadowHostFileObserver {
    @RealObject
    private FileObserver real;
    /**
     * Empty by default, so a watcher with no constructor call registers nothing.
     */
    private List<File> files = Collections.emptyList();
    private int mask;
    private volatile Thread watcher;

    @Implementation
    protected void __constructor__(String path, int mask) {
        __constructor__(Collections.singletonList(new File(path)), mask);
    }

    @Implementation
    protected void __constructor__(File file, int mask) {
        __constructor__(Collections.singletonList(file), mask);
    }

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.files = files;
        this.mask = mask;
    }

    @Implementation
    protected void startWatching() {
        // Only one watcher thread per observer; a second start does nothing.
        if (watcher == null) {
            watcher = new Thread(this::watch, "host-file-observer");
            // A daemon, so an observer never stopped cannot keep the JVM alive.
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    @Implementation
    protected void stopWatching() {
        // The field is cleared before the interrupt. The loop test then fails even if the
        // interrupt lands outside take().
        Thread t = watcher;
        watcher = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private void watch() {
        try (WatchService ws = FileSystems.getDefault().newWatchService()) {
            for (File dir : files) {
                // Deletions are not registered, so they are never reported.
                dir.toPath().register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            }
            // Ends once stopWatching clears the field. A thread left behind by a restart also
            // ends, since it is no longer the watcher.
            while (watcher == Thread.currentThread()) {
                WatchKey key = ws.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    // Overflow events carry no file name.
                    if (event.context() == null) {
                        continue;
                    }
                    String name = event.context().toString();
                    // The watch service has no close event, so every create or modify is passed on
                    // as CLOSE_WRITE. One write may report it more than once.
                    if ((mask & FileObserver.CLOSE_WRITE) != 0) {
                        real.onEvent(FileObserver.CLOSE_WRITE, name);
                    }
                    int kind = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FileObserver.CREATE : FileObserver.MODIFY;
                    if ((mask & kind) != 0) {
                        real.onEvent(kind, name);
                    }
                }
                // Without the reset the key is not queued again and no later events arrive.
                key.reset();
            }
        } catch (Exception e) {
            // stopped, or the directory is gone: nothing more to report
        }
    }
}
