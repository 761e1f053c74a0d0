/*
 * Decodes protobuf wire-format bytes into flat lists of fields and encodes simple requests. A Msg
 * constructor drives a private Proto cursor over one byte range, calling next() until the range
 * ends, a zero field number appears or a decode error stops it, and keeps the fields read up to
 * that point. Length-delimited fields keep a reference into the source array plus an offset and
 * length, so msg() decodes nested messages from that slice on demand. Writer works the other way,
 * appending tag and value varints to a byte stream.
 */
package dev.solrilia.mobile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Generic protobuf wire-format decoder. Instead of fixed message
 *  classes it exposes field-level access. Every getter is null-safe
 *  and copes with fields arriving in any order or repeated. */
final class Proto {
  /**
   * One decoded field: a numeric value in n for varint and fixed types, or a slice (buf, off, len)
   * of the source array for length-delimited ones.
   */
  static final class Field {
    final int num, wire;
    final long n;        // varint / fixed64 / fixed32 value
    final byte[] buf;    // len-delimited payload (or null)
    final int off, len;
    Field(int num, int wire, long n, byte[] buf, int off, int len) {
      this.num = num; this.wire = wire; this.n = n;
      this.buf = buf; this.off = off; this.len = len;
    }
    String str() { return buf == null ? "" : new String(buf, off, len, StandardCharsets.UTF_8); }
    /**
     * Numeric fields have len 0, so this returns an empty array for them.
     */
    byte[] bytes() { byte[] b = new byte[len]; if (buf != null) System.arraycopy(buf, off, b, 0, len); return b; }
    Proto.Msg msg() { return buf == null ? Msg.EMPTY : new Msg(buf, off, len); }
  }

  private final byte[] b;
  private int pos;
  private final int end;

  private Proto(byte[] b, int off, int end) { this.b = b; this.pos = off; this.end = end; }

  /**
   * Reads base-128 groups, lowest first; each byte adds its low 7 bits at the current shift, and a
   * set high bit means more follow. Example: 0xAC 0x02 gives 0x2C | (2 << 7) = 300. It throws if
   * the range ends first, or if a tenth byte still has the continuation bit.
   */
  private long varint() {
    long r = 0; int shift = 0;
    while (true) {
      if (pos >= end) throw new IllegalStateException("truncated varint");
      int c = b[pos++] & 0xFF;
      r |= (long) (c & 0x7F) << shift;
      if ((c & 0x80) == 0) return r;
      shift += 7;
      if (shift > 63) throw new IllegalStateException("bad varint");
    }
  }

  /**
   * The key packs the field number above three wire-type bits. A field number of 0 returns null,
   * which the Msg loop takes as the end.
   */
  private Field next() {
    long key = varint();
    int num = (int) (key >>> 3), wire = (int) (key & 7);
    if (num == 0) return null;
    switch (wire) {
      case 0: return new Field(num, wire, varint(), null, 0, 0);
      // Fixed64 and fixed32 values are assembled little-endian, one byte per 8-bit shift.
      case 1: { long v = 0; for (int i = 0; i < 8; i++) v |= (long) (b[pos + i] & 0xFF) << (8 * i); pos += 8; return new Field(num, wire, v, null, 0, 0); }
      case 5: { long v = 0; for (int i = 0; i < 4; i++) v |= (long) (b[pos + i] & 0xFF) << (8 * i); pos += 4; return new Field(num, wire, v, null, 0, 0); }
      case 2: {
        // The length varint is narrowed to int, so very large values can come out negative; the
        // next line rejects those and any slice running past end.
        int l = (int) varint();
        if (l < 0 || pos + l > end) throw new IllegalStateException("bad length");
        Field f = new Field(num, wire, 0, b, pos, l); pos += l; return f;
      }
      default: throw new IllegalStateException("wire type " + wire);
    }
  }

  /** Decoded message: a list of fields with convenience accessors. */
  static final class Msg {
    /**
     * Returned for absent or non-message fields, so callers can chain accessors without null
     * checks.
     */
    static final Msg EMPTY = new Msg(new byte[0], 0, 0);
    final List<Field> fields = new ArrayList<>();

    /**
     * Any runtime failure stops decoding but keeps the fields already added.
     */
    Msg(byte[] b, int off, int len) {
      Proto p = new Proto(b, off, off + len);
      try {
        while (p.pos < p.end) {
          Field f = p.next();
          if (f == null) break;
          fields.add(f);
        }
      } catch (RuntimeException ignore) { /* decode what we can, keep rest */ }
    }

    static Msg of(byte[] payload) {
      return payload == null ? EMPTY : new Msg(payload, 0, payload.length);
    }

    /**
     * get returns the first occurrence; all returns every repeat in wire order.
     */
    Field get(int n) { for (Field f : fields) if (f.num == n) return f; return null; }
    List<Field> all(int n) { List<Field> r = new ArrayList<>(); for (Field f : fields) if (f.num == n) r.add(f); return r; }
    /**
     * Absent fields read as 0, which is protobuf's default.
     */
    long num(int n) { Field f = get(n); return f == null ? 0 : f.n; }
    boolean bool(int n) { return num(n) != 0; }
    String str(int n) { Field f = get(n); return f == null || f.buf == null ? "" : f.str(); }
    Msg msg(int n) { Field f = get(n); return f == null || f.buf == null ? EMPTY : f.msg(); }
    boolean has(int n) { return get(n) != null; }
    /** uint64 ids as decimal strings (they can overflow a signed Java long). */
    String id(int n) { Field f = get(n); return f == null ? "" : Long.toUnsignedString(f.n); }
  }

  /** Tiny protobuf writer, just enough to encode requests. */
  static final class Writer {
    private final ByteArrayOutputStream o = new ByteArrayOutputStream();

    private void raw(long v) {
      // Emits 7 bits at a time with the continuation bit, using an unsigned shift, so negative
      // values take ten bytes; 300 becomes 0xAC 0x02.
      while ((v & ~0x7FL) != 0) { o.write((int) ((v & 0x7F) | 0x80)); v >>>= 7; }
      o.write((int) v);
    }
    /**
     * Shifting n by 3 leaves wire type 0 (varint) in the low bits.
     */
    Writer num(int n, long v) { raw((long) n << 3); raw(v); return this; }
    /**
     * False writes nothing, which a reader sees as the default 0.
     */
    Writer bool(int n, boolean v) { return v ? num(n, 1) : this; }
    Writer bytes(int n, byte[] data) {
      raw(((long) n << 3) | 2);
      raw(data.length);
      o.write(data, 0, data.length);
      return this;
    }
    /**
     * A null or empty string is left out rather than written as a zero-length field.
     */
    Writer str(int n, String s) { return s == null || s.isEmpty() ? this : bytes(n, s.getBytes(StandardCharsets.UTF_8)); }
    byte[] done() { return o.toByteArray(); }
  }
}
