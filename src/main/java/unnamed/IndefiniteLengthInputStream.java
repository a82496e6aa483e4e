/*
 * Reads a stream whose end is marked by two zero bytes, holding the next two bytes in first and
 * second so the marker is seen before it would be returned. Each read hands back first, shifts
 * second into its place and pulls one new byte from wrapped. While enabled, a zero pair sets ended
 * and calls markEnd(true), which enables the wrapped stream too when it is one. A premature end of
 * wrapped raises EOFException.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class IndefiniteLengthInputStream extends SubInputStream {

    private boolean ended = false;
    private boolean enabled = true;

    /**
     * The two look-ahead bytes; both being zero marks the end of the data
     */
    private int first, second;

    IndefiniteLengthInputStream(InputStream stream, int length) throws IOException {
        super(stream, length);
        // Fills the look-ahead; a wrapped stream shorter than two bytes cannot hold the marker and
        // fails at once.
        first = stream.read();
        second = stream.read();
        if (second < 0) {
            throw new EOFException();
        }
        checkTerminator();
    }

    private boolean checkTerminator() {
        if (ended) {
            return true;
        }

        if (enabled) {
            if (first == 0 && second == 0) {
                ended = true;

                markEnd(true);

            }
        }
        return ended;
    }

    /**
     * Re-checking here lets a zero pair already held end the stream as soon as checking is
     * switched back on.
     */
    void setEnabled(boolean allowed) {
        enabled = allowed;
        checkTerminator();
    }

    @Override
    public int read() throws IOException {
        if (checkTerminator()) {
            return -1;
        }
        int result = wrapped.read();
        if (result < 0) {
            throw new EOFException();
        }
        int read = first;
        first = second;
        second = result;
        return read;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // Bulk reads are used only while the marker is ignored; otherwise InputStream's default
        // loop calls read() per byte so the marker is checked each time.
        if (enabled || len < 3) {
            return super.read(buf, off, len);
        }
        if (ended) {
            return -1;
        }
        // For len 10, up to 8 bytes land after the two look-ahead bytes, and two fresh bytes
        // refill the look-ahead, so up to 10 are returned.
        int read = wrapped.read(buf, off + 2, len - 2);
        if (read < 0) {
            throw new EOFException();
        }
        buf[off] = (byte) first;
        buf[off + 1] = (byte) second;
        first = wrapped.read();
        second = wrapped.read();
        if (second < 0) {
            throw new EOFException();
        }
        return read + 2;
    }

}
