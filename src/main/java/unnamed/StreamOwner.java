/*
 * Gives access to an input stream and an output stream and closes them; the test Client implements
 * it over in-memory buffers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns a pair of streams: the connection an OBEX session runs over, or the body of one operation.
 */
public interface StreamOwner {
    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}
