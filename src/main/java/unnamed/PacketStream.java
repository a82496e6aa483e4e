/*
 * Runs one request/reply exchange of a packet protocol over a raw InputStream, sending every reply
 * through a ConnectionHandler. The constructor is given the first packet's opcode, reads its
 * length and header records into requestHeaders, checks authentication, and puts any body bytes
 * into bodyInput. flushPacket encodes replyHeaders and a chunk of bodyOutput into one outgoing
 * packet, and for opcode 144 reads and decodes the next request packet. The flags finalBitSet,
 * finalReceived, finished and errorMessage are shared by all methods: checkState throws once
 * finished or an error is set, and openOutput needs finalReceived first.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PacketStream implements PacketTransport, StreamOwner {
    /**
     * Message table filled once by the static initializer; entries serve as exception texts and as
     * the log tag and message in flushPacket.
     */
    private static final String[] strings;
    private ConnectionHandler handler;
    private InputStream input;
    private int maxPacketSize;
    private final ByteQueueInputStream bodyInput;
    private ChunkedOutputStream bodyOutput;
    private SessionState session;
    /**
     * Set by a request opcode of 130, a response of 130, or a get reply sent with opcode 160; it
     * ends the put-side wait loops and marks outgoing body chunks as last.
     */
    public boolean finalBitSet;
    /**
     * Becomes true only when the peer answers with code 255 in flushPacket.
     */
    public boolean aborted = false;
    private boolean finished;
    /**
     * When set, checkState throws this message ahead of the generic finished message.
     */
    private String errorMessage;
    public Packet requestHeaders;
    private boolean received;
    /**
     * Set for opcode 131, for opcode 130 in the constructor, and for a later response of 131;
     * openOutput refuses to run until it is true.
     */
    private boolean finalReceived;
    private boolean isGet;
    private boolean outputOpened;
    /**
     * Reset to 3, the size of an empty packet header, after every send; poll treats 3 or less as
     * nothing pending.
     */
    private int pendingLength;
    public Packet replyHeaders;

    /**
     * The caller has already read the opcode byte, so input must sit at the two length bytes of
     * the first packet.
     */
    public PacketStream(ConnectionHandler handler, InputStream input, int opcode, int maxPacketSize, SessionState session) throws IOException {
        String sessionId = SessionState.getSessionId();
        this.handler = handler;
        this.input = input;
        this.maxPacketSize = maxPacketSize;
        this.finished = false;
        this.requestHeaders = new Packet();
        this.replyHeaders = new Packet();
        this.bodyInput = new ByteQueueInputStream(this);
        this.pendingLength = 3;
        this.session = session;
        this.finalReceived = false;
        this.outputOpened = false;
        this.received = false;
        checkOpcode:
        {
            // 130 is 2 with the 128 bit set; 2 and 130 are the put-type codes, 3 and 131 the
            // get-type codes.
            if (opcode == 2 || opcode == 130) {
                this.isGet = false;
                if ((opcode & 128) == 0) {
                    this.finalBitSet = false;
                    if (sessionId != null) {
                        break checkOpcode;
                    }
                    Registry.init(new Registry[3]);
                }
                this.finalBitSet = true;
                this.finalReceived = true;
                if (sessionId != null) {
                    break checkOpcode;
                }
            }
            if (opcode == 3 || opcode == 131) {
                this.isGet = true;
                this.finalBitSet = false;
                if (opcode != 131) {
                    break checkOpcode;
                }
                this.finalReceived = true;
                if (sessionId != null) {
                    break checkOpcode;
                }
            }
            // Any other opcode stops construction with an IOException.
            throw new IOException(strings[13]);
        }
        // Big-endian 16-bit length that counts the 3 header bytes too; bytes 0x00 0x10 give 16,
        // leaving 13 bytes of records to read.
        int length = (this.input.read() << 8) + this.input.read();
        // Two bytes can give at most 65535, so only that value is refused here, with code 206 sent
        // before the throw.
        if (length > 65534) {
            this.handler.sendResponse(206, null);
            throw new IOException(strings[8]);
        }
        if (length > 3) {
            length -= 3;
            byte[] data = new byte[length];
            int count = 0;
            // read may return fewer bytes than asked, so the loop keeps reading until the array is
            // full; a negative count means the stream ended early.
            while (count != data.length) {
                int read = this.input.read(data, count, data.length - count);
                if (read < 0) {
                    throw new EOFException();
                }
                count += read;
                if (sessionId == null) {
                    break;
                }
            }
            // Header records go into requestHeaders; the return value holds body bytes, or null
            // when the packet had none.
            byte[] body = TagCodec.decodeRecords(this.requestHeaders, data);
            if (body != null) {
                this.received = true;
            }
            // If the session has no id yet (-1) or the packet carries none, the id becomes 1;
            // otherwise the packet's value is taken.
            if (this.session.getConnectionId() == -1 || this.requestHeaders.connectionId == null) {
                this.session.setConnectionId(1L);
            } else {
                this.session.setConnectionId(TagCodec.bytesToLong(this.requestHeaders.connectionId));
                if (sessionId == null) {
                    this.session.setConnectionId(1L);
                }
            }
            // A failed check sets errorMessage, answers 193 and returns early, so no body is fed
            // and no wait loop runs; later calls fail in checkState.
            if (this.requestHeaders.authResponse != null && !this.handler.verifyAuth(this.requestHeaders.authResponse)) {
                this.errorMessage = strings[4];
                this.handler.sendResponse(193, null);
                this.finished = true;
                this.requestHeaders.authResponse = null;
                return;
            }
            // handleChallenge must leave requestHeaders.authResponse non-null, because its length
            // is read next; the copy in replyHeaders goes out with the next flushPacket.
            if (this.requestHeaders.authChallenge != null) {
                this.handler.handleChallenge(this.requestHeaders);
                this.replyHeaders.authResponse = new byte[this.requestHeaders.authResponse.length];
                System.arraycopy(this.requestHeaders.authResponse, 0, this.replyHeaders.authResponse, 0, this.replyHeaders.authResponse.length);
                this.requestHeaders.authResponse = null;
                this.requestHeaders.authChallenge = null;
            }
            if (body != null) {
                this.bodyInput.feed(body, 1);
            }
            if (body == null || sessionId == null) {
                // A put whose final packet has not come yet is answered with 144 until body bytes
                // show up in bodyInput.
                while (!this.isGet && !this.finalBitSet) {
                    flushPacket(144);
                    if (this.bodyInput.available() > 0) {
                        break;
                    }
                }
            }
        }
        // Covers the same wait when the first packet had 3 or fewer bytes of length and so skipped
        // the block above.
        while (!this.isGet && !this.finalBitSet && this.bodyInput.available() == 0) {
            flushPacket(144);
            if (this.bodyInput.available() > 0) {
                break;
            }
        }
        // A get is answered with 144 until its final request packet arrives, which is what lets
        // openOutput pass its finalReceived check.
        while (this.isGet && !this.finalReceived) {
            flushPacket(144);
            if (sessionId == null) {
                break;
            }
        }
    }

    @Override
    public final Packet readPacket() throws IOException {
        checkState();
        return this.requestHeaders;
    }

    @Override
    public final void checkState() throws IOException {
        if (this.errorMessage != null) {
            throw new IOException(this.errorMessage);
        }
        if (this.finished) {
            throw new IOException(strings[1]);
        }
    }

    @Override
    public final void writePacket(Packet packet) throws IOException {
        String sessionId = SessionState.getSessionId();
        checkState();
        if (packet == null) {
            throw new IOException(strings[11]);
        }
        int[] ids = packet.getHeaderIds();
        if (ids == null) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            this.replyHeaders.setHeader(ids[i], packet.getHeader(ids[i]));
            if (sessionId == null) {
                return;
            }
        }
    }

    @Override
    public final void streamClosed(boolean flag) throws IOException {
    }

    public final boolean isReceived() {
        return this.received;
    }

    /**
     * Synchronized like poll, so one send-and-receive round trip on this object is not interleaved
     * with another. Returns true when a request packet was read, or when split headers left body
     * bytes still waiting.
     */
    public final synchronized boolean flushPacket(int opcode) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long connectionId = this.session.getConnectionId();
        String sessionId = SessionState.getSessionId();
        if (connectionId != -1) {
            this.replyHeaders.connectionId = TagCodec.encodeLong(connectionId);
        } else {
            this.replyHeaders.connectionId = null;
            if (sessionId == null) {
                this.replyHeaders.connectionId = TagCodec.encodeLong(connectionId);
            }
        }
        // The same connection-id rule as getHeaderLength is applied first, so the encoded headers
        // match what getMaxBodyLength measured.
        byte[] headers = TagCodec.encodeRecords(this.replyHeaders, true);
        int bodyLength;
        int pendingBody;
        // -1 means openOutput has not created a body stream yet, which keeps the body branch below
        // from running.
        if (this.bodyOutput != null) {
            bodyLength = this.bodyOutput.size();
            pendingBody = bodyLength;
        } else {
            pendingBody = -1;
            bodyLength = -1;
        }
        // Headers that do not fit in one packet are split at record ends into parts of at most
        // maxPacketSize - 3 bytes; with a max of 255 and 300 header bytes, the first part is at
        // most 252 bytes. No body goes out and no reply is read on this path.
        if (headers.length + 3 > this.maxPacketSize) {
            int start = 0;
            int end = 0;
            while (end != headers.length) {
                end = TagCodec.findRecordEnd(headers, start, this.maxPacketSize - 3);
                // -1 means a single record cannot fit in one packet: both streams are closed, the
                // error is logged, 208 is sent and the call throws.
                if (end == -1) {
                    this.finished = true;
                    if (this.bodyInput != null) {
                        this.bodyInput.close();
                    }
                    if (this.bodyOutput != null) {
                        this.bodyOutput.close();
                    }
                    Log.e(strings[5], strings[12]);
                    this.handler.sendResponse(208, null);
                    throw new IOException(strings[9]);
                }
                byte[] part = new byte[end - start];
                System.arraycopy(headers, start, part, 0, part.length);
                this.handler.sendResponse(opcode, part);
                if (sessionId == null) {
                    break;
                }
                start = end;
            }
            if (bodyLength <= 0) {
                return false;
            }
            return true;
        } else {
            byteArrayOutputStream.write(headers);
            // Sending 160 for a get marks the reply as final, so the body chunk below is tagged
            // 73.
            if (this.isGet && opcode == 160) {
                this.finalBitSet = true;
            }
            // Body goes out only when the reply is final or the headers leave more than 20 bytes
            // free. The chunk is capped at maxPacketSize - headers - 6 (3 packet header bytes plus
            // 3 record header bytes); a max of 255 with 40 header bytes gives 209.
            if ((this.finalBitSet || headers.length < this.maxPacketSize - 20) && bodyLength > 0) {
                bodyLength = bodyLength > (this.maxPacketSize - headers.length) - 6 ? (this.maxPacketSize - headers.length) - 6 : bodyLength;
                byte[] chunk = this.bodyOutput.take(bodyLength);
                if (this.finalBitSet || this.bodyOutput.isClosed()) {
                    // Tag 73 marks the last body chunk and 72 an earlier one.
                    byteArrayOutputStream.write(73);
                    if (sessionId == null) {
                        byteArrayOutputStream.write(72);
                    }
                } else {
                    byteArrayOutputStream.write(72);
                }
                // The record length counts its 3-byte prefix: a 209-byte chunk is written as 212,
                // the bytes 0x00 and 0xD4.
                int total = bodyLength + 3;
                byteArrayOutputStream.write((byte) (total >> 8));
                byteArrayOutputStream.write((byte) total);
                byteArrayOutputStream.write(chunk);
            }
            // A final 160 reply with no body bytes at entry still ends with an empty 73 record of
            // length 3.
            if (this.finalBitSet && opcode == 160 && pendingBody <= 0) {
                byteArrayOutputStream.write(73);
                byteArrayOutputStream.write((byte) 0);
                byteArrayOutputStream.write((byte) 3);
            }
        }
        this.pendingLength = 3;
        this.handler.sendResponse(opcode, byteArrayOutputStream.toByteArray());
        // Only 144 waits for another request packet; any other opcode returns false right after
        // sending.
        if (opcode != 144) {
            return false;
        }
        int response = this.input.read();
        int length = (this.input.read() << 8) + this.input.read();
        // Request codes are accepted here and return true even when the packet carries no records.
        if (response == 2 || response == 130 || response == 3 || response == 131) {
            if (response == 130) {
                this.finalBitSet = true;
            }
            if (response == 131) {
                this.finalReceived = true;
            }
            if (length > 65534) {
                this.handler.sendResponse(206, null);
                throw new IOException(strings[15]);
            }
            if (length > 3) {
                byte[] data = new byte[length - 3];
                int count = 0;
                while (count != data.length) {
                    int read = this.input.read(data, count, data.length - count);
                    if (read < 0) {
                        throw new EOFException();
                    }
                    count += read;
                    if (sessionId == null) {
                        break;
                    }
                }
                byte[] body = TagCodec.decodeRecords(this.requestHeaders, data);
                if (body != null) {
                    this.received = true;
                }
                if (this.session.getConnectionId() == -1 || this.requestHeaders.connectionId == null) {
                    this.session.setConnectionId(1L);
                } else {
                    this.session.setConnectionId(TagCodec.bytesToLong(this.requestHeaders.connectionId));
                    if (sessionId == null) {
                        this.session.setConnectionId(1L);
                    }
                }
                // Unlike the constructor, a successful check also clears authResponse, so it is
                // not checked again.
                if (this.requestHeaders.authResponse != null) {
                    if (!this.handler.verifyAuth(this.requestHeaders.authResponse)) {
                        this.errorMessage = strings[0];
                        this.handler.sendResponse(193, null);
                        this.finished = true;
                        this.requestHeaders.authResponse = null;
                        return false;
                    }
                    this.requestHeaders.authResponse = null;
                }
                if (this.requestHeaders.authChallenge != null) {
                    this.handler.handleChallenge(this.requestHeaders);
                    this.replyHeaders.authResponse = new byte[this.requestHeaders.authResponse.length];
                    System.arraycopy(this.requestHeaders.authResponse, 0, this.replyHeaders.authResponse, 0, this.replyHeaders.authResponse.length);
                    this.requestHeaders.authResponse = null;
                    this.requestHeaders.authChallenge = null;
                }
                if (body != null) {
                    this.bodyInput.feed(body, 1);
                }
            }
            return true;
        }
        // Any other code has its payload read and thrown away to keep the stream aligned before
        // the exception.
        if (length > 3) {
            byte[] skipped = new byte[length - 3];
            int count = 0;
            while (count != skipped.length) {
                int read = this.input.read(skipped, count, skipped.length - count);
                if (read < 0) {
                    throw new EOFException();
                }
                count += read;
                if (sessionId == null) {
                    break;
                }
            }
        }
        // 255 is answered with 160, flags the exchange as aborted and throws; all other codes get
        // 192 and throw.
        if (response == 255) {
            this.handler.sendResponse(160, null);
            this.finished = true;
            this.aborted = true;
            this.errorMessage = strings[3];
            throw new IOException(strings[7]);
        }
        this.handler.sendResponse(192, null);
        this.finished = true;
        this.errorMessage = strings[2];
        throw new IOException(strings[6]);
    }

    @Override
    public final synchronized boolean poll(boolean force, boolean flag) throws IOException {
        if (this.isGet) {
            flushPacket(144);
            return true;
        }
        if (this.finalBitSet) {
            return false;
        }
        if (!force) {
            if (this.pendingLength <= 3 && this.bodyOutput.size() <= 0) {
                return false;
            }
            flushPacket(144);
            return true;
        }
        flushPacket(144);
        return true;
    }

    @Override
    public final int getHeaderLength() {
        String sessionId = SessionState.getSessionId();
        long connectionId = this.session.getConnectionId();
        if (connectionId != -1) {
            this.replyHeaders.connectionId = TagCodec.encodeLong(connectionId);
        } else {
            this.replyHeaders.connectionId = null;
            if (sessionId == null) {
                this.replyHeaders.connectionId = TagCodec.encodeLong(connectionId);
            }
        }
        return TagCodec.encodeRecords(this.replyHeaders, false).length;
    }

    @Override
    public final void ensureNotDone() throws IOException {
    }

    @Override
    public final void flush() throws IOException {
        checkState();
        this.finished = true;
    }

    @Override
    public final int getMaxBodyLength() {
        // With a max of 255 and 40 header bytes this gives 209, the same cap flushPacket applies
        // to a chunk.
        return (this.maxPacketSize - 6) - getHeaderLength();
    }

    @Override
    public final OutputStream openOutput() throws IOException {
        // Only one opening is allowed. The stream is sized from the reply headers set at that
        // moment, so headers added later do not shrink its chunk limit.
        checkState();
        if (this.outputOpened) {
            throw new IOException(strings[10]);
        }
        if (!this.finalReceived) {
            throw new IOException(strings[14]);
        }
        if (this.bodyOutput == null) {
            this.bodyOutput = new ChunkedOutputStream(this, getMaxBodyLength());
        }
        this.outputOpened = true;
        return this.bodyOutput;
    }

    @Override
    public final InputStream openInputStream() throws IOException {
        checkState();
        // Each call returns the same bodyInput instance that the constructor and flushPacket feed.
        return this.bodyInput;
    }

    @Override
    public final OutputStream openOutputStream() throws IOException {
        return openOutput();
    }

    @Override
    public final void close() throws IOException {
        flush();
    }

    static {
        // Sized 16, and the methods above read indexes 0 through 15.
        String[] decoded = new String[16];
        int index = 0;
        // The first chunk's length comes from chunkLength; each later chunk is preceded by one
        // character whose code gives its length.
        String packed = "1\r6\036JL|\031\033#\002FMfP\036#\037CGl\023?\010'\004NVa\037\026b\036NQ(\025\026&\023K\0272\031&V]Gy\005\0351\002\017Dz\037\025b\025CKm\036\014\0251\032-\004[GlP\032;V[JmP\033.\037JL|\0251\r6\036JL|\031\033#\002FMfP\036#\037CGl\004?:\007.\0132\031&V]Gy\005\0351\002\021?\010'\004NVa\037\026b\027MMz\004\035&\033\"\0353\003JQ|P\010#\025DG|P\0211V[MgP\024#\004HG\0228\035#\022JP{P\034-VAM|P\036+\002\023?\r6\006ZV(\021\0240\023NFqP\0272\023A\0278\035#\022JP{P\025#\017\017Lg\004X \023\017L}\034\024";
        int packedLength = packed.length();
        int chunkLength = 21;
        int offset = -1;
        int key = 82;
        boolean secondBlock = false;
        // Two packed blocks, each a run of length-prefixed chunks XOR-ed with a rolling key.
        while (true) {
            int start = offset + 1;
            char[] chars = packed.substring(start, start + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 42;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 125;
                        break;
                    case 5:
                        mask = 112;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                // Each character is XOR-ed with the block's key and one of seven masks, chosen by
                // its position modulo 7.
                chars[pos] = (char) (key ^ mask ^ chars[pos]);
                pos++;
            } while (pos < chars.length);
            // Entries are stored in decoding order, so their positions must match the indexes read
            // above.
            decoded[index++] = new String(chars).intern();
            offset = start + chunkLength;
            if (offset < packedLength) {
                // The character at offset is taken as a number, the length of the next chunk, and
                // is skipped by the next start of offset + 1.
                chunkLength = packed.charAt(offset);
                continue;
            }
            // The loop ends only after the second block runs out.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            // The second block starts again from offset -1 with its own first chunk length and
            // key, and keeps filling decoded from the current index.
            packed = "vIfN\002V4AMrG\t\005|E^s\002\017\0313\004@wP\034\023|BCd\002\017\0369\004MqP\036\0238\004\\wA\020\023(W\030jCb\002\032V\014qx6M\tV\033ax6P\036\007)A_b\030vIgW\036\005(\004Ee\002\025\031(\004J\u007fL\032\032|]Ib\033vIgW\036\005(\004\\wA\020\023(\004Ee\002\017\0313\004@wP\034\023";
            packedLength = packed.length();
            chunkLength = 50;
            offset = -1;
            key = 6;
        }
        strings = decoded;
    }
}
