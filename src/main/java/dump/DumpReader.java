/*
 * Parses an HPROF stream from a DataInputStream and replays it to a DumpWriter in stream order.
 * accept reads the header and then loops over top-level records. Heap-dump sections are split into
 * sub-records by readSection, and every other record is passed on as raw bytes. Each sub-record's
 * length comes from its tag's layout and from idSize, which is set by the header. For that reason
 * accept must run first, and it runs once per reader.
 */
package dump;

import app.cachekey.ByteKey;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an HPROF heap dump (the Java and Android formats) and hands it to a DumpWriter: the
 * header, every top-level record, and the records of each heap-dump section one by one.
 */
public class DumpReader {
    private static final int TAG_HEAP_DUMP = 0x0C;
    private static final int TAG_HEAP_DUMP_SEGMENT = 0x1C;
    private static final int PRIMITIVE_ARRAY_DUMP = 0x23;

    private final DataInputStream in;
    /**
     * Set from the header to 4 or 8. Every id-sized field below depends on it.
     */
    private int idSize;

    public DumpReader(InputStream inputStream) {
        this.in = new DataInputStream(inputStream);
    }

    public void accept(DumpWriter writer) throws IOException {
        StringBuilder format = new StringBuilder();
        // The format name is a NUL-terminated byte string. Each byte is taken as one char.
        for (int b = in.readUnsignedByte(); b != 0; b = in.readUnsignedByte()) {
            format.append((char) b);
        }
        idSize = in.readInt();
        if (idSize != 4 && idSize != 8) {
            throw new IOException("bad id size " + idSize);
        }
        writer.visitHeader(format.toString(), idSize, in.readLong());
        while (true) {
            // read() returning -1 is the only clean end. A stream that ends inside a record throws
            // EOFException from readFully or readInt.
            int tag = in.read();
            if (tag < 0) {
                break;
            }
            int time = in.readInt();
            // The length is an unsigned 32-bit count, kept in a long so that values above 2^31
            // stay positive.
            long length = in.readInt() & 0xFFFFFFFFL;
            if (tag == TAG_HEAP_DUMP || tag == TAG_HEAP_DUMP_SEGMENT) {
                DumpWriter.SectionWriter section = writer.openSection(tag, time, length);
                readSection(section, length);
                // end() runs only after the whole section body has been consumed.
                section.end();
            } else {
                writer.visitRecord(tag, time, read((int) length));
            }
        }
        writer.visitEnd();
    }

    private void readSection(DumpWriter.SectionWriter section, long length) throws IOException {
        long left = length;
        while (left > 0) {
            int subTag = in.readUnsignedByte();
            // The subtag byte counts against the section length.
            left--;
            if (subTag == PRIMITIVE_ARRAY_DUMP) {
                byte[] id = read(idSize);
                int stack = in.readInt();
                int count = in.readInt();
                int type = in.readUnsignedByte();
                byte[] elements = read(count * typeSize(type));
                section.writeRecord(subTag, new ByteKey(id), stack, count, type, elements);
                // The 9 is the stack serial (4), the count (4) and the type (1). With idSize 4 and
                // ten 4-byte elements, left drops by 4+9+40 = 53.
                left -= idSize + 9 + elements.length;
            } else {
                byte[] body = readSubRecord(subTag);
                section.writeSubRecord(subTag, body);
                // The body includes every byte of the record after its tag, so the remaining count
                // stays exact.
                left -= body.length;
            }
        }
    }

    /** The body of a heap record other than a primitive array, by its tag's layout. */
    private byte[] readSubRecord(int subTag) throws IOException {
        switch (subTag) {
            case 0xFF: case 0x05: case 0x07: case 0x89: case 0x8A: case 0x8B: case 0x8C:
            case 0x8D: case 0x90:
                return read(idSize);
            case 0x01:
                return read(idSize * 2);
            case 0x02: case 0x03: case 0x08: case 0x8E:
                return read(idSize + 8);
            case 0x04: case 0x06: case 0xFE:
                return read(idSize + 4);
            case 0xC3:
                return read(idSize + 9);
            case 0x21: {
                // With idSize 4 the head is 16 bytes, and the int at offset 12 gives the number of
                // trailing bytes.
                byte[] head = read(idSize * 2 + 8);
                int size = readIntAt(head, idSize * 2 + 4);
                return concat(head, read(size));
            }
            case 0x22: {
                byte[] head = read(idSize * 2 + 8);
                // Here the int at offset idSize+4 is an element count, and each element is
                // id-sized. For example, 3 elements with idSize 8 make 24 more bytes.
                int count = readIntAt(head, idSize + 4);
                return concat(head, read(count * idSize));
            }
            case 0x20:
                return readClassDump();
            default:
                throw new IOException("unknown heap record 0x" + Integer.toHexString(subTag));
        }
    }

    private byte[] readClassDump() throws IOException {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // This is the fixed leading part: seven ids plus 8 bytes, so 36 bytes when idSize is 4.
        body.write(read(idSize * 7 + 8));
        // The counts are echoed into body through readShort and readByte, so the returned bytes
        // match the stream exactly.
        int constants = readShort(body);
        for (int i = 0; i < constants; i++) {
            body.write(read(2));
            int type = readByte(body);
            body.write(read(typeSize(type)));
        }
        int statics = readShort(body);
        for (int i = 0; i < statics; i++) {
            body.write(read(idSize));
            int type = readByte(body);
            body.write(read(typeSize(type)));
        }
        int fields = readShort(body);
        // Each instance field entry is an id followed by a type byte, with no value, so the whole
        // block is read at once.
        body.write(read(fields * (idSize + 1)));
        return body.toByteArray();
    }

    private int readShort(java.io.ByteArrayOutputStream body) throws IOException {
        int value = in.readUnsignedShort();
        // The high byte is written first, keeping the big-endian order the stream used.
        body.write(value >> 8);
        body.write(value & 0xFF);
        return value;
    }

    private int readByte(java.io.ByteArrayOutputStream body) throws IOException {
        int value = in.readUnsignedByte();
        body.write(value);
        return value;
    }

    private int typeSize(int type) throws IOException {
        switch (type) {
            // Type 2 takes idSize bytes. All other known types have fixed widths, and an unknown
            // type aborts the parse.
            case 2: return idSize;
            case 4: case 8: return 1;
            case 5: case 9: return 2;
            case 6: case 10: return 4;
            case 7: case 11: return 8;
            default: throw new IOException("unknown basic type " + type);
        }
    }

    private byte[] read(int size) throws IOException {
        // A negative size, for instance from a huge count times a width, is rejected before
        // allocation.
        if (size < 0) {
            throw new EOFException("negative size " + size);
        }
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return bytes;
    }

    private static int readIntAt(byte[] bytes, int offset) {
        // Decodes big-endian, matching how DataInputStream.readInt reads the stream.
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
