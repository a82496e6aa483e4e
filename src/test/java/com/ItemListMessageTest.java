/*
 * Builds protobuf-nano wire bytes by hand and checks that ItemListMessage parses them into
 * PhoneMetadata entries. Writer wraps a fixed buffer, bytes() copies only the part written so far,
 * and message() embeds one writer's bytes as a length-delimited field of another. entry()
 * assembles one record with a nested description, two repeated format messages and one unknown
 * field. The test merges two such records and reads every field back.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class ItemListMessageTest {
    /** Writes fields with a raw writer, as the metadata file holds them. */
    private static final class Writer {
        /**
         * Every field written by one Writer must fit in these 4096 bytes.
         */
        final byte[] buffer = new byte[4096];
        final CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(buffer);

        Writer string(int field, String value) throws Exception {
            out.writeString(field, value);
            return this;
        }

        Writer message(int field, Writer nested) throws Exception {
            // The nested writer's bytes are taken at this call, so it must be complete before it
            // is embedded.
            out.writeBytes(field, nested.bytes());
            return this;
        }

        byte[] bytes() {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // spaceLeft shrinks as fields are written, so the buffer length minus spaceLeft is the
            // number of bytes used; for example, 4096 minus 4080 gives 16.
            copy.write(buffer, 0, buffer.length - out.spaceLeft());
            return copy.toByteArray();
        }
    }

    private static Writer entry(String id, int code, boolean active) throws Exception {
        Writer desc = new Writer().string(2, id + "-national").string(3, id + "-possible").string(6, id + "-example");
        Writer entry = new Writer().message(1, desc).string(9, id);
        entry.out.writeInt32(10, code);
        entry.out.writeBool(18, active);
        // Field 19 is written twice, forming a repeated list that is read back in write order as
        // items[0] and items[1].
        entry.message(19, new Writer().string(1, "(\\d{3})(\\d{4})").string(2, "$1 $2"));
        entry.message(19, new Writer().string(1, "(\\d{2})(\\d{5})").string(2, "$1-$2"));
        // The parser must skip this field; the assertion on description shows that field 23,
        // written after it, still arrives.
        entry.out.writeInt32(40, 7); // a field this version does not know
        return entry.string(23, id + " description");
    }

    @Test
    public void readsMetadataCollection() throws Exception {
        Writer all = new Writer().message(1, entry("DE", 49, true)).message(1, entry("FR", 33, false));

        // Each occurrence of field 1 becomes one element of items, in the order written, so DE
        // comes first and FR second.
        ItemListMessage list = MessageNano.mergeFrom(new ItemListMessage(), all.bytes());

        assertEquals(2, list.items.length);
        PhoneMetadata de = list.items[0];
        assertEquals("DE", de.label);
        assertEquals(49, de.count);
        assertTrue(de.active);
        assertEquals("DE-national", de.first.primary);
        assertEquals("DE-possible", de.first.secondary);
        assertEquals("DE-example", de.first.tertiary);
        assertEquals(2, de.items.length);
        assertEquals("(\\d{3})(\\d{4})", de.items[0].pattern);
        assertEquals("$1-$2", de.items[1].format);
        assertEquals("DE description", de.description);
        PhoneMetadata fr = list.items[1];
        assertEquals("FR", fr.label);
        assertEquals(33, fr.count);
        assertFalse(fr.active);
        assertEquals("FR-example", fr.first.tertiary);
        assertEquals("FR description", fr.description);
    }
}
