/*
 * Declares next, whose Object result callers must cast and which may throw IOException.
 */
package unnamed;

import java.io.IOException;

/**
 * Gives the parts of a chained stream one after another, null after the last.
 */
interface ChunkSource {
    Object next() throws IOException;
}
