/*
 * Base class for per-package memory monitors. It keeps a running total, a ring buffer of recent
 * ExtMemUsage samples and a CheckPolicy that receives this monitor. Its formatSections and
 * selectValue turn a bit-flag kind into chosen metrics from buffered samples, and subclasses
 * supply the remaining MemProvider methods.
 */
package app.memory2;

import app.clear.MemConfig;
import containers.RingBuffer;
import monitor.CheckPolicy;

public abstract class MemMonitor extends MemRecordBase implements MemProvider {
    public String pkg;
    public int uid;
    public int userId;
    public int procType;
    public boolean system;
    public boolean foreground;
    public int flags = 0;
    protected final ExtMemUsage total = new ExtMemUsage();
    protected final RingBuffer<ExtMemUsage> buffer;
    protected final CheckPolicy reporter;

    public MemMonitor(String pkg, int uid, int userId, int procType, boolean system, boolean foreground){
        this.pkg = pkg;
        this.uid = uid;
        this.userId = userId;
        this.procType = procType;
        this.system = system;
        this.foreground = foreground;
        // Buffer capacity comes from the "buffer_capacity_mem" config and defaults to 10.
        int capacity = MemConfig.getInstance().getLongConfig("buffer_capacity_mem",10);
        this.buffer = new RingBuffer<>(ExtMemUsage.class,capacity);
        // The policy gets this instance while the constructor is still running, before any
        // subclass constructor body has executed.
        this.reporter = new CheckPolicy(this);
    }

    /**
     * Writes the tag and then each sample's chosen metric divided by 1024, joined by dashes, for
     * example "rss#100-120-95". A ", " goes in front when text is already present.
     */
    private void appendSection(int kind, String tag, StringBuilder out, ExtMemUsage[] samples) {
        if (out.length() > 0) {
            out.append(", ");
        }
        out.append(tag);
        for (int i = 0; i < samples.length; i++) {
            if (i != 0) {
                out.append("-");
            }
            out.append(selectValue(kind, samples[i]) / 1024L);
        }
    }

    @Override
    public String formatSections(ExtMemUsage[] sections, int pickFlag) {
        StringBuilder out = new StringBuilder();
        int kind = pickFlag;
        // no flag selects rss only
        if (kind == 0) {
            kind = 16;
        }
        if (sections != null && sections.length > 0) {
            if ((kind & 16) > 0) {
                appendSection(16, "rss#", out, sections);
            }
            if ((kind & 1) > 0) {
                appendSection(1, "gpu#", out, sections);
            }
            if ((kind & 2) > 0) {
                appendSection(2, "ion#", out, sections);
            }
            if ((kind & 8) > 0) {
                appendSection(8, "shmem#", out, sections);
            }
            if ((kind & 4) > 0) {
                appendSection(4, "vss#", out, sections);
            }
        }
        if (out.length() == 0) {
            return null;
        }
        return out.toString();
    }

    @Override
    public int selectValue(int kind, ExtMemUsage usage) {
        if (kind == 16) {
            return usage.rss;
        }
        if (kind == 128) {
            return usage.pss;
        }
        if (kind == 2) {
            return usage.ion;
        }
        if (kind == 4) {
            return usage.vss;
        }
        if (kind == 8) {
            return usage.shmem;
        }
        if (kind == 32) {
            return usage.dalvik;
        }
        if (kind == 64) {
            return usage.nativeHeap;
        }
        if (kind == 1) {
            return usage.gpu;
        }
        return 0;
    }
}
