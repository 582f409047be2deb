package app.memory2;

import app.clear.MemConfig;
import buffer.RingBuffer;
import report.MemReporter;

/**
 * Base for monitors that keep an ExtMemUsage history in a ring buffer sized by
 * "buffer_capacity_mem", 10 when not configured.
 */
public abstract class MemMonitor extends MemRecordBase implements MemProvider {
    public String label;
    public int historySize;
    public int sampleSize;
    public int mode;
    public boolean enabled;
    public boolean strict;
    public int sampleCount = 0;
    protected final ExtMemUsage total = new ExtMemUsage();
    protected final RingBuffer<ExtMemUsage> buffer;
    protected final MemReporter reporter;

    public MemMonitor(String label, int historySize, int sampleSize, int mode, boolean enabled, boolean strict){
        this.label = label;
        this.historySize = historySize;
        this.sampleSize = sampleSize;
        this.mode = mode;
        this.enabled = enabled;
        this.strict = strict;
        int capacity = MemConfig.getInstance().getIntConfig("buffer_capacity_mem",10);
        this.buffer = new RingBuffer<>(ExtMemUsage.class,capacity);
        this.reporter = new MemReporter(this);
    }

    /**
     * Appends one tag followed by every sample in KB joined by "-", e.g. "rss#120-118"; a ", "
     * separator is added only when out already has text.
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
        // Null, rather than an empty string, when nothing was written, such as for a null or empty
        // sections array.
        if (out.length() == 0) {
            return null;
        }
        return out.toString();
    }

    @Override
    public int selectValue(int kind, ExtMemUsage usage) {
        if (kind == 16) {
            return usage.rssValue;
        }
        if (kind == 128) {
            return usage.pssValue;
        }
        if (kind == 2) {
            return usage.ionValue;
        }
        // The vss# section reads toShortStringValue here, not vssValue.
        if (kind == 4) {
            return usage.toShortStringValue;
        }
        if (kind == 8) {
            return usage.shmemValue;
        }
        if (kind == 32) {
            return usage.kernelUsage;
        }
        if (kind == 64) {
            return usage.shmemUsage;
        }
        if (kind == 1) {
            return usage.gpuValue;
        }
        return 0;
    }
}
