/*
 * Runs the server side of one OBEX connection over a transport's streams. run reads one opcode
 * byte at a time and dispatches to a handler per request type. Each handler reads the packet
 * length, decodes headers through readHeaders, calls the matching SessionState hook and writes one
 * reply; GET and PUT hand the stream to a PacketStream. Authentication state spans requests:
 * replyHeaders keeps the nonce of a challenge we send, and verifyAuth checks the client's later
 * answer against it. All writes share one lock, and the owner must call close separately, because
 * run never calls it.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The server side of one OBEX connection: reads the client's requests and answers each through
 * the session's handler.
 */
public final class ConnectionHandler {
    private static final String TAG = "ConnectionHandler";
    /** Largest packet this server takes. */
    private static final int MAX_PACKET = 65534;

    private final StreamOwner transport;
    private final InputStream input;
    private final OutputStream output;
    private final SessionState session;
    private final ConnectionCallback callback;
    /**
     * Packet size limit that applies until CONNECT; handleConnect replaces it with the client's
     * value, capped at MAX_PACKET.
     */
    private int maxPacketLength = 255;
    /**
     * Nonce of the last challenge we sent. Every replyHeaders call replaces it, so a reply without
     * a challenge clears it.
     */
    private byte[] challengeNonce;
    /**
     * Set by close; run checks it before reading each request.
     */
    private boolean closed;

    public ConnectionHandler(StreamOwner transport, SessionState session, ConnectionCallback callback) throws IOException {
        this.transport = transport;
        this.session = session;
        this.callback = callback;
        // Both streams are opened here, so an IOException from the transport makes construction
        // fail.
        this.input = transport.openInputStream();
        this.output = transport.openOutputStream();
    }

    /**
     * Answers requests until DISCONNECT or the end of the stream.
     */
    public void run() {
        try {
            boolean done = false;
            // Each pass consumes a whole request, so the next byte read is always the next
            // request's opcode.
            while (!done && !closed) {
                int opcode = input.read();
                switch (opcode) {
                    // 0x80 is CONNECT, 0x81 DISCONNECT, 0x02/0x82 PUT, 0x03/0x83 GET (the high bit
                    // marks the final packet), 0x85 SETPATH and 0xFF ABORT.
                    case 0x80:
                        handleConnect();
                        break;
                    case 0x81:
                        handleDisconnect();
                        done = true;
                        break;
                    case 0x02:
                    case 0x82:
                        handlePut(opcode);
                        break;
                    case 0x03:
                    case 0x83:
                        handleGet(opcode);
                        break;
                    case 0x85:
                        handleSetPath();
                        break;
                    case 0xFF:
                        handleAbort();
                        break;
                    // -1 is the end of the stream, and the loop ends without a reply.
                    case -1:
                        done = true;
                        break;
                    default:
                        // Drops the rest of an unknown request (its length minus the three bytes
                        // already read) and answers 209 (0xD1), which keeps the stream aligned on
                        // the next opcode.
                        skip(readLength() - 3);
                        sendResponse(209, null);
                        break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any IOException or RuntimeException ends the loop and is only logged; the streams
            // stay open until close is called.
            Log.w(TAG, "session ended", e);
        }
    }

    /**
     * Closes the session and its transport (once).
     */
    public void close() {
        // The guard makes repeated calls do nothing; onClose runs before the streams are closed.
        if (closed) {
            return;
        }
        closed = true;
        session.onClose();
        try {
            input.close();
            output.close();
            transport.close();
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
    }

    /**
     * Sends one response packet: the code, its length and the given header bytes.
     */
    public synchronized void sendResponse(int code, byte[] headers) throws IOException {
        // The length is big-endian and counts the 3-byte prefix. For example, 5 header bytes give
        // length 8, sent as 0x00 0x08, and a length of 300 is sent as 0x01 0x2C.
        int length = 3 + (headers == null ? 0 : headers.length);
        byte[] data = new byte[length];
        data[0] = (byte) code;
        data[1] = (byte) (length >> 8);
        data[2] = (byte) length;
        if (headers != null) {
            System.arraycopy(headers, 0, data, 3, headers.length);
        }
        // Written under the instance lock, the same one handleConnect takes, so packets from
        // different threads don't interleave.
        output.write(data);
        output.flush();
    }

    /**
     * Checks the client's answer to our challenge: MD5 of our nonce and the user's password.
     */
    public boolean verifyAuth(byte[] authResponse) {
        // Returns false when there is no callback or when the last reply sent carried no
        // challenge. The user id record (tag 1) goes to the callback, and the digest record (tag
        // 0) is compared.
        if (callback == null || challengeNonce == null) {
            return false;
        }
        byte[] password = callback.onAuthenticationResponse(TagCodec.getRecordValue((byte) 1, authResponse));
        byte[] digest = TagCodec.getRecordValue((byte) 0, authResponse);
        if (password == null || digest == null) {
            return false;
        }
        // The expected digest is TagCodec.hash over the first 16 nonce bytes followed by the
        // password; the kept nonce must be at least 16 bytes long.
        byte[] data = new byte[16 + password.length];
        System.arraycopy(challengeNonce, 0, data, 0, 16);
        System.arraycopy(password, 0, data, 16, password.length);
        return java.util.Arrays.equals(TagCodec.hash(data), digest);
    }

    /**
     * Answers the client's challenge: sets packet.authResponse to the digest of its nonce and the
     * callback's password (and the user name when given). Returns false when there is no answer.
     */
    public boolean handleChallenge(Packet packet) throws IOException {
        byte[] challenge = packet.authChallenge;
        // Cleared before anything else, so the same packet is never answered twice, even when this
        // method returns false.
        packet.authChallenge = null;
        if (callback == null) {
            return false;
        }
        byte[] nonce = TagCodec.getRecordValue((byte) 0, challenge);
        byte[] options = TagCodec.getRecordValue((byte) 1, challenge);
        byte[] realm = TagCodec.getRecordValue((byte) 2, challenge);
        String description = null;
        // The realm starts with a charset byte. 0xFF hands the rest to TagCodec.bytesToString, 0
        // or 1 reads it as ISO-8859-1, and any other value throws, which ends the session through
        // run.
        if (realm != null && realm.length > 0) {
            int charset = realm[0] & 0xFF;
            if (charset == 0xFF) {
                byte[] text = new byte[realm.length - 1];
                System.arraycopy(realm, 1, text, 0, text.length);
                description = TagCodec.bytesToString(text, false);
            } else if (charset <= 1) {
                description = new String(realm, 1, realm.length - 1, "ISO-8859-1");
            } else {
                throw new IOException("unsupported realm charset " + charset);
            }
        }
        // Option bit 0 asks for a user id, and bit 1 marks read-only access, so fullAccess is true
        // when no options were sent.
        boolean userIdRequired = options != null && (options[0] & 1) != 0;
        boolean fullAccess = options == null || (options[0] & 2) == 0;
        PasswordAuthentication key = callback.onAuthenticationChallenge(description, userIdRequired, fullAccess);
        if (nonce == null || key == null || key.password == null) {
            return false;
        }
        byte[] user = key.user == null ? null : key.user.getBytes("ISO-8859-1");
        // The layout is tag 0, length 16, digest (bytes 0–17); then tag 2, length 16, nonce (bytes
        // 18–35); then optionally tag 1, length, user name from byte 36. A user "bob" gives 38 + 3
        // = 41 bytes.
        byte[] response = new byte[user == null ? 36 : 38 + user.length];
        // The digest input is the nonce, a ':' and the password; a nonce shorter than 16 bytes
        // leaves zeros at the end of its copy in the response.
        byte[] data = new byte[nonce.length + 1 + key.password.length];
        System.arraycopy(nonce, 0, data, 0, nonce.length);
        data[nonce.length] = ':';
        System.arraycopy(key.password, 0, data, nonce.length + 1, key.password.length);
        response[0] = 0;
        response[1] = 16;
        System.arraycopy(TagCodec.hash(data), 0, response, 2, 16);
        response[18] = 2;
        response[19] = 16;
        System.arraycopy(nonce, 0, response, 20, Math.min(16, nonce.length));
        if (user != null) {
            response[36] = 1;
            // The user name length is written as a single byte.
            response[37] = (byte) user.length;
            System.arraycopy(user, 0, response, 38, user.length);
        }
        packet.authResponse = response;
        return true;
    }

    private int readLength() throws IOException {
        int high = input.read();
        int low = input.read();
        if (low < 0) {
            throw new IOException("end of stream in a request");
        }
        // Big-endian: the bytes 0x01 0x2C read as 300.
        return (high << 8) + low;
    }

    /**
     * Reads byte by byte so that an early end of stream throws instead of leaving the stream
     * misaligned.
     */
    private void skip(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            if (input.read() < 0) {
                throw new IOException("end of stream in a request");
            }
        }
    }

    /**
     * Reads a request's headers into request, takes its connection id and answers its
     * authentication headers. Returns 0xA0, or the code that refuses the request.
     */
    private int readHeaders(Packet request, Packet reply, int count) throws IOException {
        // For example, count 65532 gives 65535, which is over MAX_PACKET, so the bytes are read
        // and dropped and 206 is returned without decoding.
        if (count + 3 > MAX_PACKET) {
            skip(count);
            return 206;
        }
        if (count > 0) {
            byte[] data = new byte[count];
            // Streams.readInto must fill the whole array; a shorter read means the stream ended
            // mid-request.
            if (Streams.readInto(input, data) != count) {
                throw new IOException("end of stream in a request");
            }
            TagCodec.decodeRecords(request, data);
        }
        // When the session already has an id and the request carries one, the request's id is
        // taken; in every other case the id becomes 1.
        if (session.getConnectionId() != -1 && request.connectionId != null) {
            session.setConnectionId(TagCodec.bytesToLong(request.connectionId));
        } else {
            session.setConnectionId(1L);
        }
        // An authentication response is checked first. A mismatch refuses the request with 193
        // (0xC1), and the session hook is never called.
        if (request.authResponse != null) {
            boolean verified = verifyAuth(request.authResponse);
            request.authResponse = null;
            if (!verified) {
                return 193;
            }
        }
        // Our answer to the client's challenge moves from the request into the reply, so it goes
        // back in this request's response.
        if (request.authChallenge != null && handleChallenge(request)) {
            reply.authResponse = request.authResponse;
            request.authResponse = null;
        }
        // 160 is 0xA0, the success code that every caller compares against.
        return 160;
    }

    /**
     * The reply's header bytes, with the connection id; keeps the nonce of a challenge it sends.
     */
    private byte[] replyHeaders(Packet reply) {
        // Runs for every reply built, so it must be called only when a reply is actually sent.
        challengeNonce = reply.authChallenge == null ? null : TagCodec.getRecordValue((byte) 0, reply.authChallenge);
        long id = session.getConnectionId();
        // The connection id is added only when the session has one.
        reply.connectionId = id == -1 ? null : TagCodec.encodeLong(id);
        return TagCodec.encodeRecords(reply, false);
    }

    private void handleConnect() throws IOException {
        int length = readLength();
        input.read(); // OBEX version of the client
        input.read(); // flags
        // The smaller of the client's maximum and MAX_PACKET limits every later reply and
        // operation.
        maxPacketLength = Math.min(readLength(), MAX_PACKET);
        Packet request = new Packet();
        Packet reply = new Packet();
        // A CONNECT packet has 7 fixed bytes: the opcode, two length bytes, the version, the flags
        // and two bytes of maximum length.
        int code = readHeaders(request, reply, length - 7);
        byte[] headers = null;
        if (code == 160) {
            try {
                code = session.onConnect(request, reply);
                headers = replyHeaders(reply);
            } catch (RuntimeException e) {
                Log.e(TAG, "connect", e);
                // An exception from onConnect becomes 208 (0xD0) with no headers, instead of
                // ending the session.
                code = 208;
            }
        }
        // Headers that would push the reply past the negotiated size are dropped, and the reply
        // becomes 208.
        if (headers != null && headers.length + 7 > maxPacketLength) {
            headers = null;
            code = 208;
        }
        int total = 7 + (headers == null ? 0 : headers.length);
        byte[] data = new byte[total];
        data[0] = (byte) code;
        data[1] = (byte) (total >> 8);
        data[2] = (byte) total;
        // The reply repeats the 7-byte layout with version 0x10, flags 0 and the negotiated
        // maximum; for example, 65534 is sent as 0xFF 0xFE.
        data[3] = 0x10; // OBEX 1.0
        data[4] = 0;
        data[5] = (byte) (maxPacketLength >> 8);
        data[6] = (byte) maxPacketLength;
        if (headers != null) {
            System.arraycopy(headers, 0, data, 7, headers.length);
        }
        // Same lock as sendResponse, so the packet goes out whole.
        synchronized (this) {
            output.write(data);
            output.flush();
        }
    }

    private void handleDisconnect() throws IOException {
        Packet request = new Packet();
        Packet reply = new Packet();
        // The length minus 3 is the number of header bytes after the opcode and length.
        int code = readHeaders(request, reply, readLength() - 3);
        byte[] headers = null;
        if (code == 160) {
            // This call is not wrapped in a try, so a RuntimeException from onDisconnect reaches
            // run and ends the session without a reply.
            session.onDisconnect(request, reply);
            // A responseCode of -1 leaves the code at 160.
            if (reply.responseCode != -1) {
                code = reply.responseCode;
            }
            headers = replyHeaders(reply);
        }
        sendReply(code, headers);
    }

    private void handleSetPath() throws IOException {
        int length = readLength();
        int flags = input.read();
        input.read(); // constants
        Packet request = new Packet();
        Packet reply = new Packet();
        // SETPATH has 5 fixed bytes: the opcode, two length bytes, the flags and the constants.
        int code = readHeaders(request, reply, length - 5);
        byte[] headers = null;
        if (code == 160) {
            try {
                // Flag bit 0 selects the parent folder, and a set bit 1 means the folder is not
                // created.
                code = session.onSetPath(request, reply, (flags & 1) != 0, (flags & 2) == 0);
                headers = replyHeaders(reply);
            } catch (RuntimeException e) {
                Log.e(TAG, "setpath", e);
                code = 208;
            }
        }
        sendReply(code, headers);
    }

    private void handleAbort() throws IOException {
        Packet request = new Packet();
        Packet reply = new Packet();
        int code = readHeaders(request, reply, readLength() - 3);
        if (code == 160) {
            code = session.onAbort(request, reply);
        }
        // The reply to ABORT never carries headers, even if onAbort filled in reply.
        sendResponse(code, null);
    }

    private void handleGet(int opcode) throws IOException {
        // PacketStream reads the rest of the operation from the same input and is limited by the
        // negotiated packet size.
        PacketStream operation = new PacketStream(this, input, opcode, maxPacketLength, session);
        try {
            int code = session.onGet(operation);
            // Once the operation reports aborted, no final reply is written here.
            if (!operation.aborted) {
                if (code == 160) {
                    // A success result goes out through flushPacket; any other code is sent as a
                    // bare response.
                    operation.flushPacket(code);
                } else {
                    sendResponse(code, null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get", e);
            if (!operation.aborted) {
                sendResponse(208, null);
            }
        }
    }

    private void handlePut(int opcode) throws IOException {
        PacketStream operation = new PacketStream(this, input, opcode, maxPacketLength, session);
        try {
            int code = session.onPut(operation);
            if (!operation.aborted) {
                // Keeps sending 144 (0x90) while the hook succeeded and the client's final packet
                // has not been seen; the loop ends only when finalBitSet turns true or flushPacket
                // throws.
                while (code == 160 && !operation.finalBitSet) {
                    operation.flushPacket(144);
                }
                // The hook's own code then goes out as the last reply.
                operation.flushPacket(code);
            }
        } catch (Exception e) {
            Log.e(TAG, "put", e);
            if (!operation.aborted) {
                sendResponse(208, null);
            }
        }
    }

    /** Sends a reply with headers, or without them when they don't fit into one packet. */
    private void sendReply(int code, byte[] headers) throws IOException {
        // For example, with the default limit of 255, 253 header bytes make 256, so the reply
        // becomes a bare 208.
        if (headers != null && headers.length + 3 > maxPacketLength) {
            sendResponse(208, null);
        } else {
            sendResponse(code, headers);
        }
    }
}
