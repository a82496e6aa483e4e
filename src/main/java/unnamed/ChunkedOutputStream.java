/*
 * Collects written bytes in a ByteArrayOutputStream and hands them to a PacketStream in pieces of
 * threshold bytes. Whenever the buffer reaches the threshold, write calls sink.poll(true, false);
 * take(size) removes the first size bytes and keeps the rest queued. Writes pass ensureOpen, which
 * checks the sink's state and then the open flag, and then sink.ensureNotDone. write and take
 * synchronize on the stream, so the buffer is changed only under its monitor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ChunkedOutputStream extends OutputStream {

    private PacketStream sink;
    private ByteArrayOutputStream buffer;
    /**
     * Buffer size at which write calls sink.poll.
     */
    private int threshold;
    private boolean open;

    public ChunkedOutputStream(PacketStream sink, int threshold) {
        this.sink = sink;
        this.buffer = new ByteArrayOutputStream();
        this.threshold = threshold;
        this.open = true;
    }

    private void ensureOpen() throws IOException {
        this.sink.checkState();
        if (!this.open) {
            throw new IOException(messages[0]);
        }
    }

    public int size() {
        return this.buffer.size();
    }

    /**
     * Returns null when nothing is buffered; otherwise empties the buffer and writes back
     * everything past the first size bytes.
     */
    public synchronized byte[] take(int size) {
        if (this.buffer.size() > 0) {
            byte[] data = this.buffer.toByteArray();
            this.buffer.reset();
            byte[] output = new byte[size];

            try {
                System.arraycopy(data, 0, output, 0, size);
                // With 10 bytes buffered and size 4, the remaining 6 go back into the buffer for a
                // later take.
                if (data.length != size) {
                    this.buffer.write(data, size, data.length - size);
                }
            } catch (IndexOutOfBoundsException exception) {
                // passthrough hands back the same exception, so a size larger than the buffered
                // count reaches the caller as IndexOutOfBoundsException.
                throw passthrough(exception);
            }

            return output;
        } else {
            return null;
        }
    }

    private static IndexOutOfBoundsException passthrough(IndexOutOfBoundsException exception) {
        return exception;
    }

    public boolean isClosed() {
        return !this.open;
    }

    public void close() throws IOException {
        this.open = false;
        this.sink.streamClosed(false);
    }

    public synchronized void write(int data) throws IOException {
        this.ensureOpen();
        this.sink.ensureNotDone();
        this.buffer.write(data);
        // Equality is enough here because single-byte writes pass every size one at a time.
        if (this.buffer.size() == this.threshold) {
            this.sink.poll(true, false);
        }
    }

    public void write(byte[] data) throws IOException {
        this.write(data, 0, data.length);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // Read once; a null value lets the chunk loop below run only one pass.
        String sessionId = SessionState.getSessionId();
        if (b == null) {
            throw new IOException(messages[1]);
        } else if ((off | len) < 0 | len > b.length - off) {
            throw new IndexOutOfBoundsException(messages[2]);
        } else {
            this.ensureOpen();
            this.sink.ensureNotDone();

            // Flush a full chunk each time the buffer reaches the threshold
            while (this.buffer.size() + len >= this.threshold) {
                int count = this.threshold - this.buffer.size();
                this.buffer.write(b, off, count);
                off += count;
                len -= count;
                this.sink.poll(true, false);
                if (sessionId == null) {
                    break;
                }
            }

            // Whatever is left is below the threshold, or the loop stopped early, and waits in the
            // buffer.
            if (len > 0) {
                this.buffer.write(b, off, len);
            }

        }
    }

    /**
     * Messages for the closed-stream, null-array and bad-range exceptions, filled by the static
     * block below.
     */
    private static final String[] messages;

    // Decodes the string table
    static {
        String[] table = new String[3];

        int count = 0;
        int total = "X;nu\002\n^d:h`\026\023^~=:f\033\021\rr*\016U;|c\022\014^~=:k\002\022\022\035X(|v\022\n^x<:i\022\020\031c&:j\002\n^x(:w\026\020\031r".length();
        int index = -1;
        char chunkLen = 23;

        while (true) {
            int start = index + 1;
            char[] chars = "X;nu\002\n^d:h`\026\023^~=:f\033\021\rr*\016U;|c\022\014^~=:k\002\022\022\035X(|v\022\n^x<:i\022\020\031c&:j\002\n^x(:w\026\020\031r".substring(start, start + chunkLen).toCharArray();
            int k = 0;
            do {
                chars[k] = (char) (key(k, new int[]{5, 92, 8, 23, 101, 108, 108}) ^ 0x12 ^ chars[k]);
                k++;
            } while (k < chars.length);
            table[count++] = new String(chars).intern();
            index = start + chunkLen;
            if (index >= total) {
                break;
            }
            // The char after each segment sets the next segment's length; passing the end stops
            // the loop.
            chunkLen = "X;nu\002\n^d:h`\026\023^~=:f\033\021\rr*\016U;|c\022\014^~=:k\002\022\022\035X(|v\022\n^x<:i\022\020\031c&:j\002\n^x(:w\026\020\031r".charAt(index);
        }
        messages = table;
    }

    private static int key(int position, int[] keys) {
        return keys[position % keys.length];
    }

}
