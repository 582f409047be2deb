/*
 * A DumpWriter whose sections drop every record written to them; all sections opened on one writer
 * share a single ShrinkSection instance.
 */
package app.shrink2;

import app.cachekey.ByteKey;
import dump.DumpWriter;

import java.io.OutputStream;

public class ShrinkWriter extends DumpWriter {
    private DumpWriter.SectionWriter section;

    public ShrinkWriter(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public DumpWriter.SectionWriter openSection(int i, int i2, long j) {
        // Only the first call's kind, startLine and length are used; later calls get that same
        // section back, whatever their arguments.
        if (section == null) {
            section = new ShrinkSection(i, i2, j);
        }
        return section;
    }

    private class ShrinkSection extends DumpWriter.SectionWriter {

        /** Construct instance for the given section metadata information. */
        public ShrinkSection(int kind, int startLine, long length) {
            super(kind, startLine, length);
        }

        @Override
        public void writeRecord(
                int line, ByteKey value, int alreadySeen, int index, int lenDelta, byte[] buf) {
            // records are dropped from the output
        }
    }
}
