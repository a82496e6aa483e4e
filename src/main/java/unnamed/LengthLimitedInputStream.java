/*
 * Exposes exactly length bytes of a wrapped stream, counting down remaining2 as bytes are read and
 * returning -1 once it hits zero. Reaching zero, whether in the constructor, read or readFully,
 * calls markEnd(true). A wrapped stream that ends before the count is used up raises EOFException
 * whose message includes the length and the remaining count.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class LengthLimitedInputStream extends SubInputStream {

    /**
     * The length of the data that the stream limits reading to
     */
    private final int length;

    /**
     * The number of bytes remaining to read
     */
    private int remaining2;

    LengthLimitedInputStream(InputStream stream, int length) {
        super(stream, length);
        if (length < 0) {
            throw new IllegalArgumentException(messages[3]);
        }
        // A zero length is finished before any read, so markEnd runs straight away.
        this.length = remaining2 = length;
        if (length == 0) {
            markEnd(true);
        }
    }

    @Override
    int getRemaining() {
        return remaining2;
    }

    /**
     * Reads all remaining data from the stream, as bytes.
     *
     * @return all remaining bytes
     * @throws IOException If reading fails or the stream ends before all bytes are read
     */
    byte[] readFully() throws IOException {
        // Returns the shared empty array when nothing remains, without reading.
        if (remaining2 == 0) {
            return empty;
        }
        byte[] data = new byte[remaining2];
        // Subtracts the count that Streams.readInto reports; any amount still left means the
        // wrapped stream ended early.
        if ((remaining2 -= Streams.readInto(wrapped, data)) != 0) {
            throw new EOFException(messages[4] + length + messages[2] + remaining2);
        }
        markEnd(true);
        return data;
    }

    @Override
    public int read() throws IOException {
        if (remaining2 == 0) {
            return -1;
        }
        int result = wrapped.read();
        if (result < 0) {
            throw new EOFException(messages[1] + length + messages[0] + remaining2);
        }
        // markEnd runs exactly when the last byte is taken, not on a later read.
        if (--remaining2 == 0) {
            markEnd(true);
        }
        return result;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (remaining2 == 0) {
            return -1;
        }
        // Caps the request at the bytes left, so remaining2 5 with len 10 reads at most 5 and
        // never past the limit.
        len = Math.min(len, remaining2);
        int read = wrapped.read(buf, off, len);
        if (read < 0) {
            throw new EOFException(messages[1] + length + messages[0] + remaining2);
        }
        if ((remaining2 -= read) == 0) {
            markEnd(true);
        }
        return read;
    }

    private static final String[] messages;

    /**
     * Zero-length array that readFully returns when no bytes remain.
     */
    private static final byte[] empty;

    // Decodes the string table from two encoded blocks
    static {
        // Five slots, filled in order by the two blocks below.
        String[] table = new String[5];

        int count = 0;
        int total = "Q9=\00515[]u:\0321p]\023k:\035!j\010\033.m-\031$=\010\030w;\031!pM\034k3\005ipD\030w8\010-p\025Q9=\00515[]u:\0321p]\023k:\035!j\010".length();
        int index = -1;
        char chunkLen = 21;

        while (true) {
            int start = index + 1;
            char[] chars = "Q9=\00515[]u:\0321p]\023k:\035!j\010\033.m-\031$=\010\030w;\031!pM\034k3\005ipD\030w8\010-p\025Q9=\00515[]u:\0321p]\023k:\035!j\010".substring(start, start + chunkLen).toCharArray();
            int k = 0;
            do {
                chars[k] = (char) (key(k, new int[]{111, 11, 77, 110, 87, 66, 58}) ^ 0x12 ^ chars[k]);
                k++;
            } while (k < chars.length);
            table[count++] = new String(chars).intern();
            index = start + chunkLen;
            if (index >= total) {
                break;
            }
            chunkLen = "Q9=\00515[]u:\0321p]\023k:\035!j\010\033.m-\031$=\010\030w;\031!pM\034k3\005ipD\030w8\010-p\025Q9=\00515[]u:\0321p]\023k:\035!j\010".charAt(index);
        }

        // Second block, using the same scheme with a different constant, appends its strings after
        // those of the first.
        int total2 = "C,hMai\016HicI{g\014E:/BztXL%cCbe\034\035~!`^a \nH(k\014zfXB+eIvtT\r%jBrt\020\r".length();
        int index2 = -1;
        char chunkLen2 = 28;

        while (true) {
            int start2 = index2 + 1;
            char[] chars2 = "C,hMai\016HicI{g\014E:/BztXL%cCbe\034\035~!`^a \nH(k\014zfXB+eIvtT\r%jBrt\020\r".substring(start2, start2 + chunkLen2).toCharArray();
            int k2 = 0;
            do {
                chars2[k2] = (char) (key(k2, new int[]{111, 11, 77, 110, 87, 66, 58}) ^ 0x42 ^ chars2[k2]);
                k2++;
            } while (k2 < chars2.length);
            table[count++] = new String(chars2).intern();
            index2 = start2 + chunkLen2;
            if (index2 >= total2) {
                break;
            }
            chunkLen2 = "C,hMai\016HicI{g\014E:/BztXL%cCbe\034\035~!`^a \nH(k\014zfXB+eIvtT\r%jBrt\020\r".charAt(index2);
        }

        messages = table;
        empty = new byte[0];
    }

    private static int key(int position, int[] keys) {
        return keys[position % keys.length];
    }

}
