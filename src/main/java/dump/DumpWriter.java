package dump;

import app.cachekey.ByteKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an HPROF heap dump from what a DumpReader hands it: the header, each top-level record as
 * it was, and each heap-dump section record by record (subclasses may drop or change records).
 */
public class DumpWriter {
    protected final DataOutputStream out;

    public DumpWriter(OutputStream outputStream) {
        this.out = new DataOutputStream(outputStream);
    }

    public void visitHeader(String format, int idSize, long timestamp) throws IOException {
        // Mirrors the reader's header: format bytes, a terminating NUL, id size, timestamp.
        out.write(format.getBytes("US-ASCII"));
        out.write(0);
        out.writeInt(idSize);
        out.writeLong(timestamp);
    }

    /** A top-level record other than a heap-dump section, written unchanged. */
    public void visitRecord(int tag, int time, byte[] body) throws IOException {
        out.write(tag);
        out.writeInt(time);
        // The length is the body's own size, so a changed body stays consistent.
        out.writeInt(body.length);
        out.write(body);
    }

    /**
     * A heap-dump section (HEAP_DUMP or HEAP_DUMP_SEGMENT) of the given tag, time and original
     * length; the reader hands its records to the section and then ends it.
     */
    public SectionWriter openSection(int tag, int time, long length) {
        return new SectionWriter(tag, time, length);
    }

    public void visitEnd() throws IOException {
        // Only flushes; closing the stream is left to its owner.
        out.flush();
    }

    /**
     * Collects one section's records and writes the section with its new length when it ends.
     * After end() it is empty again and may take the next section of the same tag.
     */
    public class SectionWriter {
        private final int tag;
        private final int time;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(buffer);

        /**
         * length is not kept: end() writes the buffered size, so dropped or changed records still
         * give the right section length.
         */
        public SectionWriter(int tag, int time, long length) {
            this.tag = tag;
            this.time = time;
        }

        /** A PRIMITIVE_ARRAY_DUMP record: id, stack serial, element count, element type, elements. */
        public void writeRecord(int subTag, ByteKey id, int stackSerial, int count, int type, byte[] elements) {
            try {
                data.write(subTag);
                data.write(id.getBytes());
                data.writeInt(stackSerial);
                data.writeInt(count);
                data.write(type);
                data.write(elements);
            } catch (IOException e) {
                // ByteArrayOutputStream does not throw IOException, so the catch only satisfies
                // the checked signature.
                throw new IllegalStateException(e);
            }
        }

        /** Any other heap record, tag and body as read. */
        public void writeSubRecord(int subTag, byte[] body) {
            try {
                data.write(subTag);
                data.write(body);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The whole section is held in memory until here; it goes to the enclosing writer's
         * stream, then the buffer is reset for reuse.
         */
        public void end() throws IOException {
            out.write(tag);
            out.writeInt(time);
            out.writeInt(buffer.size());
            buffer.writeTo(out);
            buffer.reset();
        }
    }
}
