/*
 * Declares open, which yields an InputStream for one part or throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a chained stream.
 */
interface Chunk {
    InputStream open() throws IOException;
}
