/*
 * Fills a buffer from a stream by looping, because one read may return fewer bytes than asked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class Streams {
    private Streams() {
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the count read.
     */
    static int readInto(InputStream input, byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            int read = input.read(buffer, count, buffer.length - count);
            // End of stream stops the loop early, so the count can be below buffer.length, or zero
            // for an empty stream.
            if (read < 0) {
                break;
            }
            count += read;
        }
        return count;
    }
}
