/*
 * Joins the streams opened from successive Chunk objects of a ChunkSource into one InputStream.
 * The first chunk is fetched on the first read; when the current stream reports end, next() is
 * asked for another chunk, and a null from it ends the whole stream. pending is cleared once a
 * first chunk is opened, so after the chain ends current stays null and reads return -1 without
 * calling next() again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

class ChainedInputStream extends InputStream {

    private InputStream current;
    private boolean pending = true;
    private final ChunkSource source;

    ChainedInputStream(ChunkSource source) {
        this.source = source;
    }

    public int read() throws IOException {
        if (this.current == null) {
            if (!this.pending) {
                return -1;
            }

            Chunk chunk;
            if ((chunk = (Chunk) this.source.next()) == null) {
                return -1;
            }

            this.pending = false;
            this.current = chunk.open();
        }

        while (true) {
            int result;
            // An exhausted chunk is replaced by the next one and reading retries, so callers see
            // one unbroken stream.
            if ((result = this.current.read()) < 0) {
                Chunk next;
                if ((next = (Chunk) this.source.next()) != null) {
                    this.current = next.open();
                } else {
                    this.current = null;
                    result = -1;
                    return result;
                }
            } else {
                return result;
            }
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int total = -1;
        if (this.current == null) {
            if (!this.pending) {
                return total;
            }

            Chunk chunk;
            if ((chunk = (Chunk) this.source.next()) == null) {
                return total;
            }

            this.pending = false;
            this.current = chunk.open();
        }

        int done = 0;

        // Keep reading across chunks until the request is filled or no chunk is left
        while (true) {
            // Skips past ended chunks until one returns data; a null chunk returns the bytes
            // gathered so far, or -1 if none.
            while ((total = this.current.read(b, off + done, len - done)) < 0) {
                Chunk next;
                if ((next = (Chunk) this.source.next()) == null) {
                    this.current = null;
                    return done < 1 ? -1 : done;
                }

                this.current = next.open();
            }

            // total becomes the running count; for len 10, a first read of 4 then one of 6 gives
            // 4, then 10, and the loop stops.
            if ((total += done) == len) {
                break;
            }

            done = total;
        }

        return total;
    }

}
