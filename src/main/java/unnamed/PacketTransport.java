/*
 * Declares what a GET or PUT handler may do with the operation in progress: read the request
 * headers, add reply headers, write the body, and end or check the operation. ConnectionHandler
 * gives a PacketStream to SessionState.onGet and onPut as this type.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One OBEX operation (GET or PUT) as a request handler sees it.
 */
public interface PacketTransport {
    /** The request headers received so far. */
    Packet readPacket() throws IOException;

    /** Adds headers to the reply. */
    void writePacket(Packet packet) throws IOException;

    /** The stream of the reply body. */
    OutputStream openOutput() throws IOException;

    /** Ends the operation. */
    void flush() throws IOException;

    /** Fails when the operation has ended or was refused. */
    void checkState() throws IOException;

    /** Length of the reply headers. */
    int getHeaderLength();

    /** Largest body part that fits into one packet. */
    int getMaxBodyLength();

    void ensureNotDone() throws IOException;

    /** Sends what is pending and takes the next request packet. */
    boolean poll(boolean force, boolean flag) throws IOException;

    /** Tells that a body stream was closed. */
    void streamClosed(boolean flag) throws IOException;
}
