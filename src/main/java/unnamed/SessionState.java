/*
 * Holds the connection id and the request hooks that ConnectionHandler calls for one OBEX session.
 * Subclasses override the hooks they serve, and the rest refuse with 209 (0xD1). The connection id
 * starts at -1, which replyHeaders treats as none, and readHeaders sets it on every request.
 */
package unnamed;

/**
 * Base of the request handlers of an OBEX server session. Each hook returns the OBEX response
 * code of its reply; the defaults answer 0xD1 (not implemented).
 */
public abstract class SessionState {
    /**
     * getSessionId returns this same constant for every session.
     */
    private static final String SESSION_ID = "obex";

    /** Connection id, -1 while none is set. */
    private long connectionId = -1;

    public static String getSessionId() {
        return SESSION_ID;
    }

    public long getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }

    /** CONNECT: checks the request's target and fills the reply (Who). */
    public int onConnect(Packet request, Packet reply) {
        // ConnectionHandler sends this code back as the CONNECT reply.
        return 209;
    }

    /** DISCONNECT: reply.responseCode, when set, is the answer (0xA0 otherwise). */
    public void onDisconnect(Packet request, Packet reply) {
    }

    /** SETPATH: backup for the parent folder ("..", flag bit 0), create unless flag bit 1. */
    public int onSetPath(Packet request, Packet reply, boolean backup, boolean create) {
        return 209;
    }

    /** ABORT. */
    public int onAbort(Packet request, Packet reply) {
        return 209;
    }

    /** GET: the reply body goes out through operation.openOutput(). */
    public int onGet(PacketTransport operation) {
        return 209;
    }

    /** PUT: the body comes in through ((StreamOwner) operation).openInputStream(). */
    public int onPut(PacketTransport operation) {
        return 209;
    }

    /** The session was closed. */
    public void onClose() {
    }
}
