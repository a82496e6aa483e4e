/*
 * Plays a car kit against the PBAP session handler over an in-memory OBEX link and checks the
 * vCards and listings it returns. Client is both the StreamOwner and the input stream: it serves
 * scripted request packets one at a time and, while the server's last response is Continue, sends
 * another GET or, if asked, a single ABORT. Everything the server writes is split back into
 * responses by their length fields. request, connect, setPath and get build OBEX packets, talk
 * runs one ConnectionHandler until the script is used up, and body joins the body headers of the
 * responses. Before each test a contacts stub holds three contacts and four calls.
 */
package com.dordadex.pbap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.RuntimeEnvironment;

import com.dordadex.irmc.IrmcCommandHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ContactsProviderStub;
import stubs.TransliterationPluginStub;
import unnamed.ConnectionHandler;
import unnamed.Packet;
import unnamed.SessionState;
import unnamed.StreamOwner;
import unnamed.TagCodec;

/** A car kit talking PBAP (and IrMC) to the session handlers over a byte stream. */
@RunWith(RobolectricTestRunner.class)
public class PbapSessionTest {
    /**
     * These target bytes are sent on connect, and the server must echo them in its Who header.
     */
    static final byte[] PBAP = {0x79, 0x61, 0x35, (byte) 0xf0, (byte) 0xf0, (byte) 0xc5, 0x11, (byte) 0xd8, 0x09, 0x66,
            0x08, 0x00, 0x20, 0x0c, (byte) 0x9a, 0x66};
    /**
     * Base time in milliseconds for the call log; the four calls follow at one-minute steps.
     */
    static final long DAY = 1700000000000L;
    /**
     * Contact ids returned by the stub, used later for group membership.
     */
    long anna, petra;

    /** Sends its requests in turn: a GET again while the server answers CONTINUE, or ABORT once when asked. */
    public static final class Client extends InputStream implements StreamOwner {
        public final ArrayDeque<byte[]> script = new ArrayDeque<>();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * current is the request being served, and pos is the next byte of it to hand out.
         */
        byte[] current = new byte[0];
        int pos;
        /**
         * When set, the next Continue is answered once with ABORT instead of GET.
         */
        boolean abort;

        @Override
        public int read() {
            // Only at the end of a request does the client choose what to send next, based on the
            // server's responses so far.
            if (pos == current.length) {
                List<byte[]> r = responses();
                boolean more = !r.isEmpty() && (r.get(r.size() - 1)[0] & 0xFF) == 0x90;
                // A Continue (0x90) gets either ABORT (0xFF) or a bare final GET 0x83 of length 3;
                // otherwise the next scripted request is sent. For example, with abort set and a
                // 0x40 max packet, the first phonebook part gets ABORT and the script then
                // resumes.
                current = more ? (abort ? new byte[]{(byte) 0xFF, 0, 3} : new byte[]{(byte) 0x83, 0, 3}) : script.poll();
                // abort stays set until it has been spent on a Continue.
                abort &= !more;
                pos = 0;
                // When the script is used up, -1 ends the stream, and the empty current makes
                // later reads check again and return -1 again.
                if (current == null) {
                    current = new byte[0];
                    return -1;
                }
            }
            return current[pos++] & 0xFF;
        }

        public List<byte[]> responses() {
            byte[] all = out.toByteArray();
            List<byte[]> list = new ArrayList<>();
            // Steps through the output by each response's big-endian length in bytes 1 and 2,
            // ignoring a trailing fragment shorter than 3 bytes. For example, A0 00 03 followed by
            // 90 00 10 and 13 more bytes gives a 3-byte response and a 16-byte response.
            for (int i = 0; i + 3 <= all.length; i += ((all[i + 1] & 0xFF) << 8) | (all[i + 2] & 0xFF)) {
                list.add(Arrays.copyOfRange(all, i, i + (((all[i + 1] & 0xFF) << 8) | (all[i + 2] & 0xFF))));
            }
            return list;
        }

        public InputStream openInputStream() { return this; }

        public OutputStream openOutputStream() { return out; }

        public void close() { }
    }

    /**
     * Builds an OBEX packet: opcode, big-endian total length of 3 plus prefix plus headers, then
     * the prefix and the encoded headers. For example, a CONNECT with a 4-byte prefix and a
     * 19-byte target header has length 26.
     */
    public static byte[] request(int opcode, byte[] prefix, Packet headers) {
        byte[] h = TagCodec.encodeRecords(headers, false);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int length = 3 + prefix.length + h.length;
        b.write(opcode);
        // write keeps only the low 8 bits, so these two lines emit the high byte and then the low
        // byte.
        b.write(length >> 8);
        b.write(length);
        b.write(prefix, 0, prefix.length);
        b.write(h, 0, h.length);
        return b.toByteArray();
    }

    public static byte[] connect(int maxPacket, byte[] target) {
        Packet p = new Packet();
        p.set(0x46, target);
        // The CONNECT prefix is version 0x10, flags 0, then the max packet length in two bytes.
        return request(0x80, new byte[]{0x10, 0, (byte) (maxPacket >> 8), (byte) maxPacket}, p);
    }

    static byte[] setPath(int flags, String name) {
        Packet p = new Packet();
        p.set(1, name);
        // The SETPATH prefix is the flags byte followed by a constants byte of 0.
        return request(0x85, new byte[]{(byte) flags, 0}, p);
    }

    /** GET of a name and type with application parameters: tag, value pairs (max count, offset: 2 bytes). */
    static byte[] get(String name, String type, Object... params) {
        Packet p = new Packet();
        p.set(1, name);
        p.set(0x42, type);
        ByteArrayOutputStream ap = new ByteArrayOutputStream();
        for (int i = 0; i < params.length; i += 2) {
            int tag = (Integer) params[i];
            // Strings go as UTF-8; tags 4 and 5 take two bytes with a zero high byte, so their
            // values are limited to 255; every other tag takes one byte. For example, the pair 4,
            // 0 becomes 04 02 00 00.
            byte[] v = params[i + 1] instanceof String ? ((String) params[i + 1]).getBytes(StandardCharsets.UTF_8)
                    : tag == 4 || tag == 5 ? new byte[]{0, (byte) (int) (Integer) params[i + 1]} : new byte[]{(byte) (int) (Integer) params[i + 1]};
            ap.write(tag);
            ap.write(v.length);
            ap.write(v, 0, v.length);
        }
        // Without parameters, no 0x4C header is sent at all.
        if (params.length > 0) p.set(0x4C, ap.toByteArray());
        return request(0x83, new byte[0], p);
    }

    static List<byte[]> talk(SessionState handler, Client client, byte[]... requests) throws IOException {
        client.script.addAll(Arrays.asList(requests));
        ConnectionHandler connection = new ConnectionHandler(client, handler, null);
        connection.run();
        connection.close();
        return client.responses();
    }

    static List<byte[]> pbap(byte[]... requests) throws IOException {
        // Every PBAP session opens with a CONNECT to the PBAP target using max packet 0x2000.
        List<byte[]> all = new ArrayList<>(Arrays.asList(connect(0x2000, PBAP)));
        all.addAll(Arrays.asList(requests));
        return talk(session(), new Client(), all.toArray(new byte[0][]));
    }

    static PbapSessionHandler session() {
        // Each call makes a new handler, tied to a service that has been built but not created.
        return new PbapSessionHandler(new Handler(Looper.getMainLooper()), Robolectric.buildService(BluetoothPbapService.class).get());
    }

    static Packet headers(byte[] response) throws IOException {
        Packet p = new Packet();
        // Only the opcode and length are skipped; for a connect response the caller first cuts off
        // the fixed fields.
        TagCodec.decodeRecords(p, Arrays.copyOfRange(response, 3, response.length));
        return p;
    }

    /** The body of the responses from index from on. */
    public static String body(List<byte[]> responses, int from) throws IOException {
        StringBuilder text = new StringBuilder();
        for (byte[] r : responses.subList(from, responses.size())) {
            byte[] b = TagCodec.decodeRecords(new Packet(), Arrays.copyOfRange(r, 3, r.length));
            // Responses without a body add nothing; for the others the first body byte is dropped
            // and the rest decoded as UTF-8.
            if (b != null) text.append(new String(b, 1, b.length - 1, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    @Before
    public void contacts() {
        // Each test gets a fresh stub. Petra has two numbers, Anna one and Jürgen none; the calls
        // fall at DAY plus 0, 1, 2 and 3 minutes, and only the first missed call has its flag set.
        ContactsProviderStub.install(RuntimeEnvironment.getApplication());
        petra = ContactsProviderStub.addContact("Petra", "Zimmer");
        ContactsProviderStub.addPhone(petra, "+49 30 1234567", Phone.TYPE_MOBILE);
        ContactsProviderStub.addPhone(petra, "030 7654321", Phone.TYPE_HOME);
        anna = ContactsProviderStub.addContact("Anna", "Berg");
        ContactsProviderStub.addPhone(anna, "+49 171 5550001", Phone.TYPE_WORK);
        ContactsProviderStub.addContact("Jürgen", "Öster");
        ContactsProviderStub.addCall("+49 171 5550001", CallLog.Calls.INCOMING_TYPE, DAY, false, "Anna Berg");
        ContactsProviderStub.addCall("+49 89 999", CallLog.Calls.OUTGOING_TYPE, DAY + 60000, false, null);
        ContactsProviderStub.addCall("+49 40 111", CallLog.Calls.MISSED_TYPE, DAY + 120000, true, null);
        ContactsProviderStub.addCall("+49 40 222", CallLog.Calls.MISSED_TYPE, DAY + 180000, false, null);
    }

    @Test
    public void carKitPullsThePhonebookIn21And30() throws IOException {
        List<byte[]> r = pbap(get("telecom/pb.vcf", "x-bt/phonebook"));
        assertEquals(0xA0, r.get(0)[0] & 0xFF);
        // Connect headers start at byte 7: the copy from byte 4 plus the 3 bytes that headers
        // skips reach them.
        assertArrayEquals(PBAP, (byte[]) headers(Arrays.copyOfRange(r.get(0), 4, r.get(0).length)).get(0x4A));
        String v21 = body(r, 1);
        String[] cards = v21.split("END:VCARD\r\n");
        // split drops the trailing empty piece, leaving four cards: one without TEL, then Anna,
        // Jürgen and Petra.
        assertEquals(4, cards.length);
        assertFalse(cards[0], cards[0].contains("TEL"));
        assertTrue(cards[1], cards[1].contains("VERSION:2.1\r\nN:Berg;Anna;;;\r\nFN:Anna Berg\r\nTEL;WORK:+49 171 5550001\r\n"));
        // In vCard 2.1 non-ASCII names are written as quoted-printable UTF-8.
        assertTrue(cards[2], cards[2].contains("N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=C3=96ster;J=C3=BCrgen;;;"));
        assertTrue(cards[3], cards[3].contains("TEL;CELL:+49 30 1234567\r\nTEL;HOME:030 7654321\r\n"));

        // Parameter 7 set to 1 asks for vCard 3.0, which uses plain UTF-8 and TYPE= parameters.
        String v30 = body(pbap(get("telecom/pb.vcf", "x-bt/phonebook", 7, 1)), 1);
        assertTrue(v30, v30.contains("VERSION:3.0\r\nN:Öster;Jürgen;;;\r\nFN:Jürgen Öster\r\n"));
        assertTrue(v30, v30.contains("TEL;TYPE=CELL:+49 30 1234567\r\n"));
        // The PBAP handler refuses the IrMC target with 0xC6.
        assertEquals(0xC6, talk(session(), new Client(), connect(0x2000, "IRMC-SYNC".getBytes())).get(0)[0] & 0xFF);
    }

    @Test
    public void sizesAreAnsweredWithoutBody() throws IOException {
        // Parameter 4, the max list count, set to 0 asks only for sizes.
        List<byte[]> r = pbap(get("telecom/pb.vcf", "x-bt/phonebook", 4, 0),
                get("telecom/mch.vcf", "x-bt/phonebook", 4, 0));
        // Tag 8 of length 2 gives 4: the card without numbers plus the three contacts.
        assertArrayEquals(new byte[]{8, 2, 0, 4}, (byte[]) headers(r.get(1)).get(0x4C));
        // mch gives size 2, and tag 9 of length 1 gives 1.
        assertArrayEquals(new byte[]{8, 2, 0, 2, 9, 1, 1}, (byte[]) headers(r.get(2)).get(0x4C));
        // Neither size answer carries a body.
        assertEquals("", body(r, 1));
    }

    @Test
    public void listingIsSortedByNameAndSearched() throws IOException {
        // The relative name pb is resolved after SETPATH into telecom; parameter 1, the order, is
        // set to 1.
        List<byte[]> r = pbap(setPath(2, "telecom"), get("pb", "x-bt/vcard-listing", 1, 1));
        String listing = body(r, 2);
        assertTrue(listing, listing.matches("(?s).*handle=\"0.vcf\".*"
                + "<card handle=\"1.vcf\" name=\"Anna Berg\"/>\r\n<card handle=\"2.vcf\" name=\"Jürgen Öster\"/>\r\n"
                + "<card handle=\"3.vcf\" name=\"Petra Zimmer\"/>\r\n</vCard-listing>\r\n"));
        // Parameter 2 is the search value and parameter 3 the attribute, 0 for name and 1 for
        // number; lower-case berg still finds Anna Berg.
        String byName = body(pbap(get("telecom/pb", "x-bt/vcard-listing", 2, "berg", 3, 0)), 1);
        assertTrue(byName, byName.contains("<card handle=\"1.vcf\" name=\"Anna Berg\"/>\r\n</vCard-listing>"));
        assertFalse(byName, byName.contains("0.vcf"));
        // The search 030 1234567 finds Petra, whose stored number is +49 30 1234567, so number
        // search matches beyond the exact stored text.
        String byNumber = body(pbap(get("telecom/pb", "x-bt/vcard-listing", 2, "030 1234567", 3, 1)), 1);
        assertTrue(byNumber, byNumber.contains("<vCard-listing version=\"1.0\">\r\n<card handle=\"3.vcf\" name=\"Petra Zimmer\"/>\r\n</"));
        // found by the contact, whatever name the listing shows, and in a call history by the call's number
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("vcard_family_name_first", true).commit();
        byNumber = body(pbap(get("telecom/pb", "x-bt/vcard-listing", 2, "030 1234567", 3, 1)), 1);
        // With family name first the handle is not pinned, but the card is still found through the
        // contact and shows the name Zimmer, Petra.
        assertTrue(byNumber, byNumber.matches("(?s).*version=\"1.0\">\r\n<card handle=\"\\d.vcf\" name=\"Zimmer, Petra\"/>\r\n</.*"));
        // In a call history the listing name is the call's number, and the search matches it;
        // handle 2 is the older missed call.
        String missed = body(pbap(get("telecom/mch", "x-bt/vcard-listing", 2, "+49 40 111", 3, 1)), 1);
        assertTrue(missed, missed.contains("version=\"1.0\">\r\n<card handle=\"2.vcf\" name=\"+49 40 111\"/>\r\n</"));
    }

    @Test
    public void oneEntryByItsHandle() throws IOException {
        // Responses are shifted by one for the connect: index 3 is GET 3.vcf, 4 is GET 9.vcf, 5 is
        // the SETPATH up (flags 3, no name), 6 is SETPATH ich, 7 is GET 1.vcf and 8 is SETPATH
        // nowhere.
        List<byte[]> r = pbap(setPath(2, "telecom"), setPath(2, "pb"), get("3.vcf", "x-bt/vcard"),
                get("9.vcf", "x-bt/vcard"), setPath(3, null), setPath(2, "ich"), get("1.vcf", "x-bt/vcard"),
                setPath(2, "nowhere"));
        assertEquals(0xA0, r.get(2)[0] & 0xFF);
        assertTrue(body(r.subList(3, 4), 0).contains("FN:Petra Zimmer\r\n"));
        // The unknown handle 9 is answered 0xC4 (Not Found).
        assertEquals(0xC4, r.get(4)[0] & 0xFF);
        assertEquals(0xA0, r.get(6)[0] & 0xFF);
        assertTrue(body(r.subList(7, 8), 0).contains("FN:Anna Berg\r\n"));
        // A folder that does not exist is answered 0xC4 as well.
        assertEquals(0xC4, r.get(8)[0] & 0xFF);
    }

    @Test
    public void callHistoriesCarryTheirTimestamps() throws IOException {
        // The format uses the default time zone, matching the server's timestamps in these
        // assertions.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        String ich = body(pbap(get("telecom/ich.vcf", "x-bt/phonebook")), 1);
        assertTrue(ich, ich.contains("FN:Anna Berg\r\nTEL;CELL:+49 171 5550001\r\nX-IRMC-CALL-DATETIME;RECEIVED:" + f.format(new Date(DAY))));
        String och = body(pbap(get("telecom/och.vcf", "x-bt/phonebook")), 1);
        assertTrue(och, och.contains("TEL;CELL:+49 89 999\r\nX-IRMC-CALL-DATETIME;DIALED:" + f.format(new Date(DAY + 60000))));
        // Parameter 5, the start offset, set to 1 skips the newest of the four calls, leaving
        // three that start with +49 40 111.
        String cch = body(pbap(get("telecom/cch.vcf", "x-bt/phonebook", 5, 1)), 1);
        assertEquals(3, cch.split("BEGIN:VCARD").length - 1);
        // The missed caller has no name, so N and FN are empty.
        assertTrue(cch, cch.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\nN:;;;;\r\nFN:\r\nTEL;CELL:+49 40 111\r\nX-IRMC-CALL-DATETIME;MISSED:"
                + f.format(new Date(DAY + 120000))));
        String listing = body(pbap(get("telecom/mch", "x-bt/vcard-listing")), 1);
        // Missed calls are listed newest first: +49 40 222 at handle 1 and +49 40 111 at handle 2.
        assertTrue(listing, listing.contains("<card handle=\"1.vcf\" name=\"+49 40 222\"/>\r\n<card handle=\"2.vcf\" name=\"+49 40 111\"/>"));
    }

    @Test
    public void groupSelectionLimitsThePhonebook() throws IOException {
        long family = ContactsProviderStub.addGroup("Family", "phone", "local");
        ContactsProviderStub.addToGroup(anna, family);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("all_groups", false)
                .putString("selected_groups", String.valueOf(family)).commit();
        String cards = body(pbap(get("telecom/pb.vcf", "x-bt/phonebook")), 1);
        // With only Family selected, the phonebook holds the card without numbers plus Anna: two
        // cards.
        assertEquals(2, cards.split("BEGIN:VCARD").length - 1);
        assertTrue(cards, cards.contains("FN:Anna Berg"));
    }

    @Test
    public void vcardOptionsFilterAndOrderTheNames() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("vcard_only_with_numbers", true).putBoolean("vcard_family_name_first", true).commit();
        String listing = body(pbap(get("telecom/pb", "x-bt/vcard-listing")), 1);
        // Handles are renumbered without Jürgen: Anna is 1 and Petra is 2.
        assertTrue(listing, listing.contains("\"1.vcf\" name=\"Berg, Anna\"/>\r\n<card handle=\"2.vcf\" name=\"Zimmer, Petra\"/>\r\n</"));
        String cards = body(pbap(get("telecom/pb.vcf", "x-bt/phonebook")), 1);
        // Three cards remain: the card without numbers, Anna and Petra.
        assertEquals(3, cards.split("BEGIN:VCARD").length - 1);
        assertTrue(cards, cards.contains("N:Berg;Anna;;;\r\nFN:Berg, Anna\r\n"));
    }

    @Test
    public void pluginWritesNamesInLatinLetters() throws Exception {
        TransliterationPluginStub.install(RuntimeEnvironment.getApplication());
        ContactsProviderStub.addContact("Иван", "Петров");
        // the session runs off the main thread, as on the accept thread, while the plugin connects
        List<List<byte[]>> r = new ArrayList<>();
        PbapSessionHandler first = session(), second = session();
        Thread session = new Thread(() -> {
            try {
                r.add(talk(first, new Client(), connect(0x2000, PBAP), get("telecom/pb", "x-bt/vcard-listing")));
                r.add(talk(second, new Client(), connect(0x2000, PBAP), get("telecom/pb.vcf", "x-bt/phonebook")));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        session.start();
        // The main looper keeps running while the session thread lives, so work the session posts
        // there can complete.
        while (session.isAlive())
            shadowOf(Looper.getMainLooper()).idle();
        String listing = body(r.get(0), 1);
        // Transliteration also drops diacritics, turning Jürgen Öster into Jurgen Oster.
        assertTrue(listing, listing.contains("name=\"Ivan Petrov\"/>") && listing.contains("name=\"Jurgen Oster\"/>"));
        String cards = body(r.get(1), 1);
        assertTrue(cards, cards.contains("N:Petrov;Ivan;;;\r\nFN:Ivan Petrov\r\n"));
    }

    @Test
    public void abortStopsATransfer() throws IOException {
        Client client = new Client();
        client.abort = true;
        // A max packet of 0x40 forces Continue parts; the client aborts at the first one, then
        // sends the scripted size query.
        List<byte[]> r = talk(session(), client, connect(0x40, PBAP), get("telecom/pb.vcf", "x-bt/phonebook"), get("telecom/pb.vcf", "x-bt/phonebook", 4, 0));
        assertEquals(0x90, r.get(1)[0] & 0xFF);
        // r.get(2) is the answer to ABORT.
        assertEquals(0xA0, r.get(2)[0] & 0xFF);
        // The size query after the abort still reports 4.
        assertArrayEquals(new byte[]{8, 2, 0, 4}, (byte[]) headers(r.get(r.size() - 1)).get(0x4C));
    }

    @Test
    public void irmcGetsEveryContactAndTheInformationLog() throws IOException {
        Packet name = new Packet();
        name.set(1, "telecom/pb.vcf");
        Packet info = new Packet();
        info.set(1, "telecom/pb/info.log");
        Packet target = new Packet();
        target.set(0x46, "IRMC-SYNC".getBytes());
        List<byte[]> r = talk(new IrmcCommandHandler(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication()),
                new Client(), request(0x80, new byte[]{0x10, 0, 0x20, 0}, target), request(0x83, new byte[0], name));
        String cards = body(r, 1);
        // IrMC returns the three contacts, without the card that has no numbers.
        assertEquals(3, cards.split("BEGIN:VCARD").length - 1);
        assertTrue(cards, cards.contains("FN:Petra Zimmer"));
        String log = body(talk(new IrmcCommandHandler(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication()),
                new Client(), request(0x80, new byte[]{0x10, 0, 0x20, 0}, target), request(0x83, new byte[0], info)), 1);
        // The information log reports a count of 3.
        assertTrue(log, log.contains(":3\r\n"));
    }

    @Test
    public void stoppingTheResponderEndsItsWaitForAPassword() throws Exception {
        PbapResponder responder = new PbapResponder(new Handler(Looper.getMainLooper()));
        Packet p = new Packet();
        p.set(0x46, PBAP);
        p.authChallenge = new byte[18];
        // A challenge of tag 0 and length 16 makes the handler wait on the responder for a
        // password.
        p.authChallenge[1] = 16;
        Client client = new Client();
        client.script.add(request(0x80, new byte[]{0x10, 0, 0x20, 0}, p));
        Thread kit = new Thread(new ConnectionHandler(client, session(), responder)::run);
        kit.start();
        while (kit.getState() != Thread.State.WAITING) Thread.sleep(10);
        // Stopping the responder ends the wait; the thread finishes having written only the
        // connect response.
        responder.setStopped(true);
        kit.join(5000);

        assertFalse(kit.isAlive());
        assertEquals(1, client.responses().size());
    }
}
