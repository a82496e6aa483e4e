/*
 * Round-trips a Packet's connection id and four headers (two strings, a time and a long) through
 * TagCodec.encodeRecords and decodeRecords, and expects each to come back equal.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class TagCodecTest {
    @Test
    public void headersRoundTripThroughEncodeAndDecode() throws Exception {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.set(2024, Calendar.MARCH, 5, 7, 8, 9);
        Packet p = new Packet();
        // encodeLong is expected to give four bytes, high byte first, so 0x01020304 comes back as
        // 1, 2, 3, 4.
        p.connectionId = TagCodec.encodeLong(0x01020304L);
        p.set(0x01, "telecom/pb.vcf");
        p.set(0x42, "text/x-vcard");
        p.set(0x44, time);
        p.set(0xC3, 70000L);

        byte[] bytes = TagCodec.encodeRecords(p, false);
        // The time is expected to be written as UTC text to the second, so that form appears in
        // the raw bytes.
        assertTrue(new String(bytes, "ISO-8859-1").contains("20240305T070809Z"));
        Packet q = new Packet();
        TagCodec.decodeRecords(q, bytes);

        assertArrayEquals(new byte[] {1, 2, 3, 4}, q.connectionId);
        assertEquals("telecom/pb.vcf", q.get(0x01));
        assertEquals("text/x-vcard", q.get(0x42));
        assertEquals(70000L, q.get(0xC3));
        Calendar back = (Calendar) q.get(0x44);
        // set leaves the current milliseconds in place and the text form keeps only seconds, so
        // both times are compared in whole seconds.
        assertEquals(time.getTimeInMillis() / 1000, back.getTimeInMillis() / 1000);
    }
}
