/*
 * Builds a small HPROF dump byte by byte, passes it to DumpLogManager.shrinkHprof, and checks the
 * gzipped result by reading it back through DumpReader into a Recorder that only notes tags.
 * writeHprof assembles the heap section in memory first so that its length can go into the
 * section's record header. Its broken flag changes the last heap sub-tag so that the shrink fails.
 * One test covers the success path, where only the .gz file remains. The other covers the failure
 * path, where the raw dump stays and no output file exists.
 */
package hprof;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import app.elnelor.DumpLogManager;
import dump.DumpReader;
import dump.DumpWriter;

/**
 * The heap dump shrink the dumper runs on a heap dump it got: a small HPROF written here (a class,
 * an instance, an object array and a 1.5 MB byte array) comes out as a smaller, gzipped HPROF that
 * reads back whole, without the primitive array; the raw dump is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class HprofShrinkerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes one top-level record: a tag byte, a time of 0 as 4 bytes, the body length as 4 bytes,
     * then the body, all big-endian through DataOutputStream; a 7-byte body gives a 1+4+4+7 =
     * 16-byte record.
     */
    private static byte[] record(int tag, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(tag);
        out.writeInt(0);
        out.writeInt(body.length);
        out.write(body);
        return bytes.toByteArray();
    }

    /** id size 4; subTag 0x20 class 100, 0x21 instance 200 -> array 300, 0x23 bytes 300, 0x22 array 400. */
    private static File writeHprof(File file, boolean broken) throws IOException {
        ByteArrayOutputStream heap = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(heap);
        // Sub-tag 0xFF carries a single 4-byte id, 200, which is the instance written below.
        h.write(0xFF); h.writeInt(200);
        // Class dump for id 100: stack serial 0, then six zero ids, an instance size of 4, and an
        // empty constant pool.
        h.write(0x20); h.writeInt(100); h.writeInt(0);
        for (int i = 0; i < 6; i++) h.writeInt(0);
        h.writeInt(4); h.writeShort(0);
        // One static field with name id 1, type 10 (int) and value 7, then one instance field of
        // type 2 (object); one object reference at id size 4 matches the instance size of 4.
        h.writeShort(1); h.writeInt(1); h.write(10); h.writeInt(7);
        h.writeShort(1); h.writeInt(1); h.write(2);
        // Instance 200 of class 100 with stack 0 and 4 bytes of field data, which hold the
        // reference to array 300.
        h.write(0x21); h.writeInt(200); h.writeInt(0); h.writeInt(100); h.writeInt(4); h.writeInt(300);
        // Primitive array 300 of 1,500,000 elements of type 8 (byte), all zero; this is the part
        // the shrink is expected to drop.
        h.write(0x23); h.writeInt(300); h.writeInt(0); h.writeInt(1_500_000); h.write(8);
        h.write(new byte[1_500_000]);
        // Object array 400 with stack 0, 2 elements of class 100: ids 200 and 300.
        h.write(0x22); h.writeInt(400); h.writeInt(0); h.writeInt(2); h.writeInt(100); h.writeInt(200); h.writeInt(300);
        // 0x77 replaces 0xFE for the broken dump, so the shrink fails on the final heap
        // sub-record.
        h.write(broken ? 0x77 : 0xFE); h.writeInt(0); h.writeInt(1);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The header is the NUL-terminated format string, the id size (4) and an 8-byte
            // timestamp, followed by the records.
            out.write("JAVA PROFILE 1.0.3\0".getBytes("US-ASCII"));
            out.writeInt(4);
            out.writeLong(1234L);
            out.write(record(0x01, new byte[]{0, 0, 0, 1, 'F', 'o', 'o'}));
            out.write(record(0x02, new byte[]{0, 0, 0, 1, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 1}));
            // The heap segment goes in as one 0x1C record, so its length field covers the whole
            // 1.5 MB buffer.
            out.write(record(0x1C, heap.toByteArray()));
            out.write(record(0x2C, new byte[0]));
        }
        return file;
    }

    /** Reads a dump back, noting its format, top-level tags and heap record tags. */
    private static final class Recorder extends DumpWriter {
        /**
         * Format string captured from the header so that the test can compare it after the read.
         */
        String format;
        final List<Integer> tags = new ArrayList<>();
        final List<Integer> heapTags = new ArrayList<>();

        /**
         * Output goes to a throwaway buffer; the test only reads the tag lists.
         */
        Recorder() {
            super(new ByteArrayOutputStream());
        }

        @Override
        public void visitHeader(String format, int idSize, long timestamp) throws IOException {
            this.format = format;
            super.visitHeader(format, idSize, timestamp);
        }

        @Override
        public void visitRecord(int tag, int time, byte[] body) throws IOException {
            tags.add(tag);
        }

        @Override
        public SectionWriter openSection(int tag, int time, long length) {
            tags.add(tag);
            return new SectionWriter(tag, time, length) {
                @Override
                public void writeRecord(int subTag, app.cachekey.ByteKey id, int stack, int count, int type, byte[] elements) {
                    heapTags.add(subTag);
                }

                @Override
                public void writeSubRecord(int subTag, byte[] body) {
                    heapTags.add(subTag);
                }
            };
        }
    }

    private DumpLogManager dumper() {
        return new DumpLogManager(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void heapDumpIsShrunkToSmallerGzippedDumpThatReadsBack() throws Exception {
        File raw = writeHprof(tmp.newFile("elbelia_1_1.bin"), false);
        long rawSize = raw.length();
        String target = new File(tmp.getRoot(), "elbelia_1_1.hprof").getPath();

        String result = dumper().shrinkHprof(raw.getPath(), target);

        // The result path is the requested target with ".gz" appended.
        assertEquals(target + ".gz", result);
        File gz = new File(result);
        // The gzipped output must exist and be smaller than the raw dump; the raw file and any
        // uncompressed target must both be gone.
        assertTrue(gz.exists() && gz.length() < rawSize);
        assertFalse(raw.exists());
        assertFalse(new File(target).exists());
        Recorder recorder = new Recorder();
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
            new DumpReader(in).accept(recorder);
        }
        assertEquals("JAVA PROFILE 1.0.3", recorder.format);
        assertArrayEquals(new Integer[]{0x01, 0x02, 0x1C, 0x2C}, recorder.tags.toArray());
        // The heap keeps every sub-record in order except 0x23, the byte array.
        assertArrayEquals(new Integer[]{0xFF, 0x20, 0x21, 0x22, 0xFE}, recorder.heapTags.toArray());
    }

    @Test
    public void unreadableDumpLeavesRawDumpAndNoShrunkFile() throws Exception {
        // A dump with the bad sub-tag makes the shrink fail.
        File raw = writeHprof(tmp.newFile("elbelia_2_1.bin"), true);
        String target = new File(tmp.getRoot(), "elbelia_2_1.hprof").getPath();

        String result = dumper().shrinkHprof(raw.getPath(), target);

        // After a failed shrink, no file exists at the returned path or the target, and the raw
        // dump is kept.
        assertFalse(new File(result).exists());
        assertFalse(new File(target).exists());
        assertTrue(raw.exists());
    }
}
