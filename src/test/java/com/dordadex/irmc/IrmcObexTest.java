/*
 * Drives the IrMC OBEX server end to end. Scripted request packets are fed through the PBAP test
 * Client into a ConnectionHandler running an IrmcCommandHandler, and the bytes written back are
 * split into responses. Each response is read as an opcode byte with its final bit, a two-byte
 * length, any fixed fields and then headers decoded by TagCodec. The tests cover connecting with
 * the IRMC-SYNC target, device information, bodies split over small packets, Not Implemented
 * answers, digest authentication and how PacketStream reads request bodies.
 */
package com.dordadex.irmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.dordadex.pbap.PbapSessionTest.body;
import static com.dordadex.pbap.PbapSessionTest.connect;
import static com.dordadex.pbap.PbapSessionTest.request;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dordadex.pbap.PbapSessionTest.Client;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ConnectionCallback;
import unnamed.ConnectionHandler;
import unnamed.PasswordAuthentication;
import unnamed.Packet;
import unnamed.PacketStream;
import unnamed.TagCodec;

/** An IrMC client talking to ConnectionHandler and IrmcCommandHandler over a byte stream. */
@RunWith(RobolectricTestRunner.class)
public class IrmcObexTest {
    private static final byte[] IRMC = "IRMC-SYNC".getBytes();

    private static byte[] get(String name) {
        Packet p = new Packet();
        // This is the connection id the server hands out in its connect response, as the first
        // test asserts.
        p.connectionId = new byte[] {0, 0, 0, 1};
        p.set(1, name);
        // 0x83 is a final GET with no prefix bytes before the headers.
        return request(0x83, new byte[0], p);
    }

    private static List<byte[]> talk(ConnectionCallback callback, byte[]... requests) throws IOException {
        Client client = new Client();
        client.script.addAll(Arrays.asList(requests));
        IrmcCommandHandler irmc = new IrmcCommandHandler(new Handler(Looper.getMainLooper()),
                RuntimeEnvironment.getApplication());
        // run returns once the Client's script is used up and its read gives -1, or once a
        // DISCONNECT has been answered.
        new ConnectionHandler(client, irmc, callback).run();
        return client.responses();
    }

    /**
     * offset skips the bytes before the headers: 7 for a connect response (opcode, length,
     * version, flags, max packet) and 3 for other responses.
     */
    private static Packet headers(byte[] response, int offset) throws IOException {
        Packet p = new Packet();
        TagCodec.decodeRecords(p, Arrays.copyOfRange(response, offset, response.length));
        return p;
    }

    @Test
    public void clientConnectsReadsDeviceInformationAndDisconnects() throws IOException {
        // A final DISCONNECT of length 3 with no headers.
        byte[] disconnect = {(byte) 0x81, 0, 3};
        List<byte[]> r = talk(null, connect(0x2000, IRMC), get("telecom/devinfo.txt"),
                get("telecom/unknown.txt"), disconnect, get("telecom/devinfo.txt"));

        // Five requests produce four responses, because the GET that follows DISCONNECT is never
        // read.
        assertEquals(4, r.size()); // nothing read after DISCONNECT
        assertEquals(0xA0, r.get(0)[0] & 0xFF);
        // Byte 3 is the OBEX version 0x10, and bytes 5 and 6 hold the server's max packet length,
        // 0x2000 here.
        assertEquals(0x10, r.get(0)[3]);
        assertEquals(0x2000, ((r.get(0)[5] & 0xFF) << 8) | (r.get(0)[6] & 0xFF));
        Packet connected = headers(r.get(0), 7);
        // The Who header 0x4A returns the IRMC-SYNC target.
        assertArrayEquals(IRMC, (byte[]) connected.get(0x4A));
        assertArrayEquals(new byte[] {0, 0, 0, 1}, connected.connectionId);

        assertEquals(0xA0, r.get(1)[0] & 0xFF);
        String text = body(r.subList(1, 2), 0);
        assertTrue(text, text.contains("MANU:" + Build.MANUFACTURER + "\r\n"));
        assertTrue(text, text.contains("MOD:" + Build.MODEL + "\r\n"));
        // The unknown file is answered 0xC0 (Bad Request), and DISCONNECT is answered 0xA0
        // (success).
        assertEquals(0xC0, r.get(2)[0] & 0xFF);
        assertEquals(0xA0, r.get(3)[0] & 0xFF);
    }

    @Test
    public void connectWithoutIrmcTargetIsNotAcceptable() throws IOException {
        // The target must match IRMC-SYNC exactly: a different last letter, a shorter prefix and a
        // connect with no target header all get 0xC6 (Not Acceptable).
        assertEquals(0xC6, talk(null, connect(0x2000, "IRMC-SYNX".getBytes())).get(0)[0] & 0xFF);
        assertEquals(0xC6, talk(null, connect(0x2000, "IRMC".getBytes())).get(0)[0] & 0xFF);
        // A 7-byte CONNECT with version 0x10, flags 0, max packet 0x2000 and no headers.
        byte[] bare = {(byte) 0x80, 0, 7, 0x10, 0, 0x20, 0};
        assertEquals(0xC6, talk(null, bare).get(0)[0] & 0xFF);
    }

    @Test
    public void smallPacketsCarryTheBodyInContinueParts() throws IOException {
        String whole = body(talk(null, connect(0x2000, IRMC), get("telecom/devinfo.txt")), 1);
        // With a 40-byte limit the same body has to spread over several responses.
        List<byte[]> r = talk(null, connect(40, IRMC), get("telecom/devinfo.txt"));

        assertTrue(r.size() > 3);
        for (int i = 1; i < r.size(); i++) {
            assertTrue(r.get(i).length <= 40);
            // Every part but the last is 0x90 (Continue), which the Client answers with another
            // GET; the last part is 0xA0.
            assertEquals(i < r.size() - 1 ? 0x90 : 0xA0, r.get(i)[0] & 0xFF);
        }
        // Joined together, the parts equal the body sent in a single packet.
        assertEquals(whole, body(r, 1));
    }

    @Test
    public void requestsWithoutHandlerAnswerNotImplemented() throws IOException {
        Packet name = new Packet();
        name.set(1, "telecom");
        // A SETPATH with flags 2 and a constants byte of 0.
        byte[] setPath = request(0x85, new byte[] {2, 0}, name);
        Packet put = new Packet();
        put.set(1, "telecom/pb.vcf");
        // A final PUT whose prefix is an End-of-Body header 0x49 of length 4 carrying the one byte
        // 'x'.
        byte[] putFinal = request(0x82, new byte[] {0x49, 0, 4, 'x'}, put);
        // The last request is a bare four-byte packet with opcode 0x86.
        List<byte[]> r = talk(null, connect(0x2000, IRMC), setPath, putFinal, new byte[] {(byte) 0x86, 0, 4, 0});

        assertEquals(4, r.size());
        // SETPATH, PUT and the 0x86 request are each answered 0xD1 (Not Implemented).
        for (int i = 1; i < 4; i++) assertEquals(0xD1, r.get(i)[0] & 0xFF);
    }

    @Test
    public void challengeIsAnsweredWithDigestOfNonceAndPassword() throws Exception {
        byte[] nonce = "0123456789abcdef".getBytes();
        // The challenge is a tag-length-value record: tag 0, length 16, then the 16-byte nonce.
        byte[] challenge = new byte[18];
        challenge[1] = 16;
        System.arraycopy(nonce, 0, challenge, 2, 16);
        Packet p = new Packet();
        p.set(0x46, IRMC);
        p.authChallenge = challenge;
        // The CONNECT prefix holds version 0x10, flags 0 and max packet 0x2000.
        byte[] request = request(0x80, new byte[] {0x10, 0, 0x20, 0}, p);
        ConnectionCallback callback = new ConnectionCallback() {
            public PasswordAuthentication onAuthenticationChallenge(String description, boolean userIdRequired, boolean fullAccess) {
                return new PasswordAuthentication("car", "1234".getBytes());
            }

            public byte[] onAuthenticationResponse(byte[] userName) { return null; }
        };

        byte[] answer = headers(talk(callback, request).get(0), 7).authResponse;
        // The expected digest is MD5 of the nonce, a colon and the password, as OBEX
        // authentication defines it.
        byte[] digest = MessageDigest.getInstance("MD5").digest("0123456789abcdef:1234".getBytes());
        // The response records are tag 0 for the digest, tag 2 for the nonce echoed back, and tag
        // 1 for the user name from the callback.
        assertArrayEquals(digest, TagCodec.getRecordValue((byte) 0, answer));
        assertArrayEquals(nonce, TagCodec.getRecordValue((byte) 2, answer));
        assertArrayEquals("car".getBytes(), TagCodec.getRecordValue((byte) 1, answer));
    }

    /** A request read by PacketStream from bytes that follow its opcode. */
    private static PacketStream operation(int opcode, int... bytes) throws IOException {
        // The bytes are given as ints so that values above 127, such as 0x83, need no casts at the
        // call site.
        byte[] in = new byte[bytes.length];
        for (int i = 0; i < in.length; i++) in[i] = (byte) bytes[i];
        IrmcCommandHandler irmc = new IrmcCommandHandler(new Handler(Looper.getMainLooper()),
                RuntimeEnvironment.getApplication());
        return new PacketStream(new ConnectionHandler(new Client(), irmc, null), new ByteArrayInputStream(in),
                opcode, 255, irmc);
    }

    @Test
    public void requestBodiesAreReadWholeAndCutRequestsEndTheStream() throws IOException {
        byte[] b = new byte[2];
        // A non-final PUT of length 8 holding one Body header 0x48 of length 5, that is 3 header
        // bytes plus 'x' and 'y'. The two body bytes are read whole.
        assertEquals(2, operation(0x02, 0, 8, 0x48, 0, 5, 'x', 'y').openInputStream().read(b));
        assertArrayEquals("xy".getBytes(), b);

        // The packet claims length 10 but only two bytes follow, so building the PacketStream
        // already fails with EOFException.
        assertThrows(EOFException.class, () -> operation(0x83, 0, 10, 1, 2));
        // A non-final GET makes PacketStream go on to read the next packet; that packet is a final
        // GET cut short, so EOF still surfaces.
        assertThrows(EOFException.class, () -> operation(0x03, 0, 3, 0x83, 0, 10, 1, 2));
    }
}
