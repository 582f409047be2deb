/*
 * Records a shrink's input file, output file and time taken, and renders them as a one-line
 * summary that gives both file sizes in whole megabytes.
 */
package app.shrink2;

import java.io.File;

public class ShrinkResult {
    private File origin;
    private File shrunk;
    private long usedTime;
    private StringBuilder builder;

    public ShrinkResult(File origin, File shrunk, long usedTime) {
        this.origin = origin;
        this.shrunk = shrunk;
        this.usedTime = usedTime;
        builder = new StringBuilder();
    }

    /**
     * Integer division truncates, so a 1,500,000-byte file reports 1 and any file under 1,048,576
     * bytes reports 0; a null file also reports 0.
     */
    private long sizeInMb(File file) {
        if (file != null) {
            return file.length() / 1024 / 1024;
        }
        return 0;
    }

    private String describe() {
        if (origin == null || shrunk == null) {
            return "original or shrink file is null";
        }
        // The builder is reused across calls, so it is cleared first to keep the previous summary
        // out of the new text.
        builder.delete(0, builder.length());
        return builder.append("ShrinkResult{")
                .append("Origin=").append(origin)
                .append(" Size[MB]=").append(sizeInMb(origin))
                .append(", Shrink=").append(shrunk)
                .append(" Size[MB]=").append(sizeInMb(shrunk))
                .append(", UsedTime[Seconds]=").append(usedTime)
                .append("}").toString();
    }

    public File getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        return describe();
    }

}
