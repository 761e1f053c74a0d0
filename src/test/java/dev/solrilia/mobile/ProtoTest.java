/*
 * Writes a message with Proto.Writer, reads it back with Proto.Msg, then cuts the bytes short to
 * check that fields decoded before the cut survive.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class ProtoTest {

    /**
     * Field 5 is written twice to make a repeated field, and field 6 carries an empty string.
     */
    private static final byte[] WIRE = new Proto.Writer()
            .num(1, 300).str(2, "hé").bytes(3, new Proto.Writer().num(1, -1).done())
            .bool(4, false).str(6, "").num(5, 7).num(5, 8).done();

    @Test
    public void whatTheWriterWritesTheMessageReads() {
        Proto.Msg m = Proto.Msg.of(WIRE);
        assertEquals(300, m.num(1));
        assertEquals("hé", m.str(2));
        // -1 written as a varint and read back as an unsigned id gives 2^64 − 1.
        assertEquals("18446744073709551615", m.msg(3).id(1));
        assertFalse(m.bool(4));
        // The empty string written to field 6 reports as not present.
        assertFalse(m.has(6));
        assertEquals(2, m.all(5).size());
        assertEquals(8, m.all(5).get(1).n);
        assertEquals("", m.id(9));
    }

    @Test
    public void truncatedInputKeepsWhatCameBefore() {
        // Dropping the last byte leaves the key of the second field 5 without its value, so only 7
        // remains.
        Proto.Msg m = Proto.Msg.of(Arrays.copyOf(WIRE, WIRE.length - 1));
        assertEquals(300, m.num(1));
        assertEquals(1, m.all(5).size());
        assertEquals(7, m.num(5));
        // Field 1 takes 3 bytes (key plus 300 as 0xAC 0x02), and field 2 takes 5 (key, length, and
        // 3 UTF-8 bytes for "hé"), so 7 bytes cut inside the string and 9 end just past field 3's
        // key.
        Proto.Msg cutInString = Proto.Msg.of(Arrays.copyOf(WIRE, 7));
        assertEquals(300, cutInString.num(1));
        assertFalse(cutInString.has(2));
        assertEquals("hé", Proto.Msg.of(Arrays.copyOf(WIRE, 9)).str(2));
        assertFalse(Proto.Msg.of(Arrays.copyOf(WIRE, 9)).has(3));
    }
}
