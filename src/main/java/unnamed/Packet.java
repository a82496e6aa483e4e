/*
 * Holds one OBEX request's or reply's headers. Generic headers sit in a map by integer id, while
 * the connection id, authentication records and reply code are separate public fields that
 * ConnectionHandler reads and clears. getHeader and setHeader only forward to get and set.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * An OBEX header set: the headers by id, and the connection id and authentication headers apart.
 */
public final class Packet {
    /** Connection id (4 bytes), null when none. */
    public byte[] connectionId;
    /**
     * Raw tagged records of the authentication challenge and response, null when absent.
     */
    public byte[] authChallenge;
    public byte[] authResponse;
    /** Response code a handler sets for its reply, -1 when not set. */
    public int responseCode = -1;

    /**
     * The TreeMap keeps ids sorted, so getHeaderIds returns them in ascending order.
     */
    private final Map<Integer, Object> headers = new TreeMap<>();

    public Object get(int id) {
        return headers.get(id);
    }

    /** Sets a header; null removes it. */
    public void set(int id, Object value) {
        if (value == null) {
            headers.remove(id);
        } else {
            headers.put(id, value);
        }
    }

    public Object getHeader(int id) throws IOException {
        return get(id);
    }

    public void setHeader(int id, Object value) throws IOException {
        set(id, value);
    }

    /** Ids of the headers set, null when none. */
    public int[] getHeaderIds() throws IOException {
        // Callers must handle null here, not an empty array.
        if (headers.isEmpty()) {
            return null;
        }
        int[] ids = new int[headers.size()];
        int i = 0;
        for (Integer id : headers.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
