/*
 * Stand-in helper: the protobuf wire format as the stand-ins for TikTok's signing service and
 * LIVE websocket write and read it (varints and length-delimited fields only).
 */
package dev.solrilia.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Pb {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void varint(long v) {
        while ((v & ~0x7FL) != 0) { out.write((int) ((v & 0x7F) | 0x80)); v >>>= 7; }
        out.write((int) v);
    }

    Pb num(int field, long v) { varint((long) field << 3); varint(v); return this; }

    Pb bytes(int field, byte[] b) {
        varint(((long) field << 3) | 2);
        varint(b.length);
        out.write(b, 0, b.length);
        return this;
    }

    Pb str(int field, String s) { return bytes(field, s.getBytes(StandardCharsets.UTF_8)); }

    Pb msg(int field, Pb m) { return bytes(field, m.done()); }

    byte[] done() { return out.toByteArray(); }

    /** The fields of a message as {number, value}: a Long for varints, a byte[] for the rest. */
    static List<Object[]> read(byte[] b) {
        List<Object[]> fields = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < b.length) {
            long key = readVarint(b, pos);
            int wire = (int) (key & 7);
            if (wire == 0) {
                fields.add(new Object[]{(int) (key >>> 3), readVarint(b, pos)});
            } else if (wire == 2) {
                int len = (int) readVarint(b, pos);
                byte[] v = new byte[len];
                System.arraycopy(b, pos[0], v, 0, len);
                pos[0] += len;
                fields.add(new Object[]{(int) (key >>> 3), v});
            } else {
                // Wire types 1 and 5 (fixed 64- and 32-bit), which protobuf accepts, throw here.
                throw new IllegalArgumentException("wire type " + wire);
            }
        }
        return fields;
    }

    static Object get(byte[] b, int field) {
        // Returns the first occurrence; protobuf keeps the last for a repeated singular field.
        for (Object[] f : read(b)) if ((int) f[0] == field) return f[1];
        return null;
    }

    private static long readVarint(byte[] b, int[] pos) {
        long r = 0;
        for (int shift = 0; ; shift += 7) {
            int c = b[pos[0]++] & 0xFF;
            r |= (long) (c & 0x7F) << shift;
            if ((c & 0x80) == 0) return r;
        }
    }
}
