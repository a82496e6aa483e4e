/*
 * Serves bytes from an in-memory queue that feed fills, as a blocking InputStream over a
 * PacketStream. Readers take bytes from buffer starting at position, and when it runs dry they
 * call source.poll, giving end of stream once that returns false. feed keeps the unread tail,
 * appends new data and wakes waiting threads with notifyAll. feed, read and available share the
 * object monitor, and read and available pass ensureOpen, which checks the source's state before
 * the open flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ByteQueueInputStream extends InputStream {

    private PacketStream source;
    /**
     * buffer holds queued bytes and position indexes the next unread one, so buffer.length -
     * position is the unread count; feed resets both.
     */
    private byte[] buffer;
    private int position;
    private boolean open;

    public ByteQueueInputStream(PacketStream source) {
        this.source = source;
        this.buffer = new byte[0];
        this.position = 0;
        this.open = true;
    }

    /**
     * The source's check runs first, so its exception wins over the closed-stream message.
     */
    private void ensureOpen() throws IOException {
        this.source.checkState();
        if (!this.open) {
            throw new IOException(strings[1]);
        }
    }

    /**
     * Builds a new array of the unread tail followed by data from offset on. For example, buffer
     * length 10, position 7, data length 5 and offset 1 give 3 + 4 = 7 bytes with position back at
     * 0.
     */
    public synchronized void feed(byte[] data, int offset) {
        byte[] merged = new byte[data.length - offset + (this.buffer.length - this.position)];
        System.arraycopy(this.buffer, this.position, merged, 0, this.buffer.length - this.position);
        System.arraycopy(data, offset, merged, this.buffer.length - this.position, data.length - offset);
        this.buffer = merged;
        this.position = 0;
        // Wakes any thread waiting on this stream's monitor for new bytes.
        this.notifyAll();
    }

    public synchronized int available() throws IOException {
        this.ensureOpen();
        return this.buffer.length - this.position;
    }

    public void close() throws IOException {
        this.open = false;
        this.source.streamClosed(true);
    }

    public synchronized int read() throws IOException {
        this.ensureOpen();

        // Each pass calls source.poll while no unread byte is left; a false result ends the stream
        // with -1.
        while (this.buffer.length == this.position) {
            if (!this.source.poll(true, true)) {
                return -1;
            }
        }

        // Masking turns the signed byte into the 0 to 255 range that read() must return, so byte
        // -1 comes back as 255, not as end of stream.
        return this.buffer[this.position++] & 255;
    }

    public int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        // Read once here; below, a null value limits the refill loop to a single pass.
        String sessionId = SessionState.getSessionId();
        if (b == null) {
            throw new IOException(strings[0]);
        } else if ((off | len) < 0 | len > b.length - off) {
            throw new ArrayIndexOutOfBoundsException(strings[2]);
        } else {
            this.ensureOpen();
            int available = this.buffer.length - this.position;
            int total = 0;

            // Drain the buffer and wait for more data while the request is larger than it
            while (available < len) {
                // Takes every unread byte before polling, moving off forward and len down by the
                // amount copied.
                System.arraycopy(this.buffer, this.position, b, off, available);
                this.position += available;
                off += available;
                total += available;
                len -= available;
                if (!this.source.poll(true, true)) {
                    // Bytes already copied are reported even when the source ends; -1 only when
                    // nothing was copied.
                    return total == 0 ? -1 : total;
                }

                available = this.buffer.length - this.position;
                if (sessionId == null) {
                    break;
                }
            }

            // Once the buffer holds at least len bytes, the rest of the request is copied in one
            // step.
            if (len > 0) {
                System.arraycopy(this.buffer, this.position, b, off, len);
                this.position += len;
                total += len;
            }

            return total;
        }
    }

    /**
     * Messages for the null-array, closed-stream and bad-range exceptions, filled once by the
     * static block below.
     */
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] table = new String[3];

        int count = 0;
        int total = "\006H\025n&/\"-NSf61n\r\027I\001m\"0\"'Q\034{&9\035\013[\025{&)\"+OSd&3e0USg6)\"+[Sz\"3e!".length();
        int index = -1;
        char chunkLen = 14;

        while (true) {
            int start = index + 1;
            char[] chars = "\006H\025n&/\"-NSf61n\r\027I\001m\"0\"'Q\034{&9\035\013[\025{&)\"+OSd&3e0USg6)\"+[Sz\"3e!".substring(start, start + chunkLen).toCharArray();
            int k = 0;
            do {
                chars[k] = (char) (key(k, new int[]{87, 46, 96, 27, 80, 78, 17}) ^ 0x13 ^ chars[k]);
                k++;
            } while (k < chars.length);
            table[count++] = new String(chars).intern();
            index = start + chunkLen;
            if (index >= total) {
                break;
            }
            // The char just after each segment gives the next segment's length; passing the end of
            // the string stops the loop.
            chunkLen = "\006H\025n&/\"-NSf61n\r\027I\001m\"0\"'Q\034{&9\035\013[\025{&)\"+OSd&3e0USg6)\"+[Sz\"3e!".charAt(index);
        }
        strings = table;
    }

    /**
     * Cycles through keys, so position 7 with seven keys uses keys[0] again.
     */
    private static int key(int position, int[] keys) {
        return keys[position % keys.length];
    }

}
