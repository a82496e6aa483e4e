/*
 * Serves one PBAP session on top of the OBEX session state machine, whose callbacks arrive in
 * protocol order: onConnect checks the target and resets the session, onSetPath moves the current
 * path between the virtual folders, onGet answers phonebook, listing and single-vCard requests,
 * onAbort flags the running transfer and onClose releases the contacts. Folder paths map to
 * phonebook numbers through the FOLDERS index, which PbapContacts and PhonebookListing share.
 * abortRequested and logEnabled are static, so every handler in the process reads and writes the
 * same values.
 */
package com.dordadex.pbap;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dordadex.irmc.IrmcCommandHandler;
import com.dordadex.vcard.VCardUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.Packet;
import unnamed.PacketTransport;
import unnamed.SessionState;

/**
 * Answers the PBAP requests of a session: CONNECT, SETPATH through the virtual folders, GET of
 * phonebooks, vCard listings and single vCards, ABORT and DISCONNECT.
 */
public class PbapSessionHandler extends SessionState {
    private static final String TAG = "PbapSession";
    /**
     * Compared byte for byte with the CONNECT target header; a client sending any other target is
     * refused.
     */
    private static final byte[] PBAP_TARGET = {0x79, 0x61, 0x35, (byte) 0xf0, (byte) 0xf0, (byte) 0xc5, 0x11, (byte) 0xd8,
            0x09, 0x66, 0x08, 0x00, 0x20, 0x0c, (byte) 0x9a, 0x66};
    /**
     * The list index is the phonebook number (1 pb to 5 cch); index 0 is the root path, which
     * names no phonebook.
     */
    private static final List<String> FOLDERS = Arrays.asList("", "telecom/pb", "telecom/ich", "telecom/och",
            "telecom/mch", "telecom/cch");
    /**
     * OBEX header ids read from requests and written to replies.
     */
    private static final int HEADER_NAME = 0x01;
    private static final int HEADER_TYPE = 0x42;
    private static final int HEADER_TARGET = 0x46;
    private static final int HEADER_WHO = 0x4a;
    private static final int HEADER_APP_PARAMS = 0x4c;
    /**
     * OBEX response codes returned by the callbacks.
     */
    private static final int OK = 160;
    private static final int BAD_REQUEST = 192;
    private static final int NOT_FOUND = 196;
    private static final int NOT_ACCEPTABLE = 198;
    private static final int INTERNAL_ERROR = 208;

    /** set by ABORT: the running transfer stops */
    public static boolean abortRequested = false;
    /** log the requests and the vCards sent */
    public static boolean logEnabled = false;

    private final Context context;
    /**
     * Built on first use by contacts(), and cleared on connect and close so that each session
     * reads fresh data.
     */
    private PbapContacts contacts;
    /**
     * The current folder, kept without a leading slash, e.g. "telecom/pb"; an empty path is the
     * root.
     */
    private String path = "";

    public PbapSessionHandler(Handler handler, BluetoothPbapService service) {
        this.context = service;
        // A static flag read from preferences, so the most recently built handler decides logging
        // for all sessions.
        logEnabled = PreferenceManager.getDefaultSharedPreferences(service).getBoolean("verbose_log", false);
    }

    /** The contacts of this session, their handles in the order of their names. */
    private PbapContacts contacts() {
        // The first call loads the contacts and their display names; later calls in the session
        // reuse them.
        if (contacts == null) {
            contacts = new PbapContacts(context);
            contacts.loadDisplayNames(true);
        }
        return contacts;
    }

    public static boolean closeStream(OutputStream output, PacketTransport transport) {
        // The returned boolean is the success value that sendListing maps to OK or INTERNAL_ERROR.
        return IrmcCommandHandler.closeStreams(output, transport);
    }

    @Override
    public int onConnect(Packet request, Packet reply) {
        try {
            byte[] target = (byte[]) request.getHeader(HEADER_TARGET);
            if (!Arrays.equals(target, PBAP_TARGET)) {
                Log.w(TAG, "not the PBAP target");
                return NOT_ACCEPTABLE;
            }
            // The accepted target is sent back as the WHO header.
            reply.setHeader(HEADER_WHO, target);
        } catch (IOException e) {
            Log.e(TAG, "connect: " + e);
            return INTERNAL_ERROR;
        }
        // A new connection starts at the root with no contacts loaded.
        path = "";
        contacts = null;
        return OK;
    }

    @Override
    public int onSetPath(Packet request, Packet reply, boolean backup, boolean create) {
        String name;
        try {
            name = (String) request.getHeader(HEADER_NAME);
        } catch (IOException e) {
            return INTERNAL_ERROR;
        }
        String next;
        // Going up drops the last path segment: "telecom/pb" becomes "telecom" and "telecom"
        // becomes the root; going up from the root fails.
        if (backup) {
            if (path.length() == 0) {
                return NOT_FOUND;
            }
            next = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        } else if (name == null || name.length() == 0) {
            next = "";
        } else {
            next = resolve(name);
        }
        // Only "telecom" and the FOLDERS entries exist; e.g. "telecom/sim1" gives NOT_FOUND and
        // the path stays unchanged.
        if (!next.equals("telecom") && !FOLDERS.contains(next)) {
            return NOT_FOUND;
        }
        if (logEnabled) {
            Log.v(TAG, "path /" + next);
        }
        path = next;
        return OK;
    }

    private String resolve(String name) {
        // A leading slash makes the name absolute, otherwise it is joined to the path: in
        // "telecom", "pb" resolves to "telecom/pb".
        if (name.startsWith("/")) {
            return name.substring(1);
        }
        return path.length() == 0 ? name : path + "/" + name;
    }

    /** Number of the phonebook of a folder (1 pb, 2 ich, 3 och, 4 mch, 5 cch), 0 for none. */
    private static int phonebookOf(String folder) {
        int index = FOLDERS.indexOf(folder);
        // Unknown folders map to 0, and the root does too because its index is 0.
        return index < 0 ? 0 : index;
    }

    /** The application parameters, null when malformed. */
    private ContactFields readParameters(byte[] params) {
        ContactFields fields = new ContactFields(this, null);
        int i = 0;
        // Walks tag-length-value triplets; a null array yields fields with no parameters set.
        while (params != null && i < params.length) {
            // Rejects a triplet whose header or value runs past the array end, so a truncated
            // parameter block gives BAD_REQUEST.
            if (i + 2 > params.length || i + 2 + (params[i + 1] & 0xff) > params.length) {
                return null;
            }
            int tag = params[i];
            int length = params[i + 1] & 0xff;
            long value = 0;
            // Reads the value big-endian over at most 8 bytes: tag 0x04, length 2, bytes 0x01 0xF4
            // gives 500.
            for (int k = 0; k < length && k < 8; k++) {
                value = (value << 8) | (params[i + 2 + k] & 0xff);
            }
            switch (tag) {
                case 0x01:
                    ContactFields.setTypeCode(fields, (byte) value);
                    break;
                case 0x02:
                    // The value is taken as UTF-8 text with NUL characters removed.
                    fields.description = new String(params, i + 2, length, StandardCharsets.UTF_8).replace("\0", "");
                    break;
                case 0x03:
                    ContactFields.setKindCode(fields, (byte) value);
                    break;
                case 0x04:
                    ContactFields.setLimit(fields, (int) value);
                    break;
                case 0x05:
                    ContactFields.setOffset(fields, (int) value);
                    break;
                case 0x06:
                    ContactFields.setFlagsRaw(fields, value);
                    break;
                case 0x07:
                    ContactFields.setModeCode(fields, (byte) value);
                    break;
                default:
                    break;
            }
            // Steps over header and value; unknown tags are skipped the same way.
            i += 2 + length;
        }
        return fields;
    }

    /** Answers with the size of a phonebook (and the new missed calls for mch), no body. */
    private int sendSize(PacketTransport operation, int phonebook, int size) throws IOException {
        // Tag 0x08 with the size as two big-endian bytes: 300 becomes 0x01 0x2C, and only the low
        // 16 bits are sent.
        byte[] params = {0x08, 2, (byte) (size >> 8), (byte) size};
        // Phonebook 4 (mch) also reports how many missed calls are still marked new.
        if (phonebook == 4) {
            int fresh = 0;
            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID},
                    CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=?",
                    new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"}, null);
            if (cursor != null) {
                fresh = cursor.getCount();
                cursor.close();
            }
            // Grows the array to 7 bytes to append a 1-byte triplet with tag 0x09.
            params = Arrays.copyOf(params, 7);
            params[4] = 0x09;
            params[5] = 1;
            // The count must fit one unsigned byte, so anything above 255 is sent as 255.
            params[6] = (byte) Math.min(fresh, 255);
        }
        Packet reply = new Packet();
        reply.setHeader(HEADER_APP_PARAMS, params);
        operation.writePacket(reply);
        return OK;
    }

    @Override
    public int onGet(PacketTransport operation) {
        // Clears any ABORT left over from an earlier transfer before this GET starts.
        abortRequested = false;
        try {
            Packet request = operation.readPacket();
            String type = (String) request.getHeader(HEADER_TYPE);
            String name = (String) request.getHeader(HEADER_NAME);
            ContactFields fields = readParameters((byte[]) request.getHeader(HEADER_APP_PARAMS));
            // Malformed parameters or a missing type header are refused, while a missing name is
            // treated as empty.
            if (fields == null || type == null) {
                return BAD_REQUEST;
            }
            if (name == null) {
                name = "";
            }
            if (logEnabled) {
                Log.v(TAG, "GET " + type + " " + name + " in /" + path + ", order " + fields.getTypeLabel() + ", search "
                        + fields.getKindLabel() + ", format " + fields.getModeLabel() + ", filter "
                        + Long.toHexString(fields.getFlags()));
            }
            // A format value of 0 selects vCard 2.1; any other value selects the other version.
            boolean vcard21 = fields.getModeValue() == 0;
            if (type.equals("x-bt/phonebook")) {
                // "telecom/pb.vcf" becomes "telecom/pb"; a name without "telecom/" is resolved
                // against the current path.
                String folder = name.endsWith(".vcf") ? name.substring(0, name.length() - 4) : name;
                int phonebook = phonebookOf(folder.startsWith("telecom/") ? folder : resolve(folder));
                if (phonebook == 0) {
                    return NOT_FOUND;
                }
                int total = contacts().getEntryCountFor(phonebook);
                // A limit of exactly 0 asks only for the size: the reply carries the count and no
                // vCards.
                if (ContactFields.getLimit(fields) != null && ContactFields.getLimit(fields) == 0) {
                    return sendSize(operation, phonebook, total);
                }
                // Limits the number of entries to send against the total.
                int count = fields.clampLimit(total);
                if (count <= 0) {
                    // Nothing to send still gets a successful, empty body.
                    closeStream(operation.openOutput(), operation);
                    return OK;
                }
                if (phonebook == 1) {
                    // The main phonebook takes an inclusive range: offset 10 with count 5 sends
                    // entries 10 to 14.
                    return contacts().pullPhonebook(operation, fields.getOffset(), fields.getOffset() + count - 1, vcard21, -1L);
                }
                // Call histories take a start offset and a count instead of an end.
                return contacts().pullPhonebookEntry(phonebook, operation, fields.getOffset(), count, vcard21, -1L);
            }
            if (type.equals("x-bt/vcard-listing")) {
                // With no name, the listing is for the current folder.
                int phonebook = phonebookOf(name.length() == 0 ? path : resolve(name));
                if (phonebook == 0) {
                    return NOT_FOUND;
                }
                return sendListing(operation, phonebook, fields);
            }
            if (type.equals("x-bt/vcard")) {
                // The handle is resolved against the path: "3.vcf" in "telecom/ich" gives
                // "telecom/ich/3.vcf", phonebook 2, index 3.
                String full = resolve(name);
                int slash = full.lastIndexOf('/');
                int phonebook = phonebookOf(slash < 0 ? "" : full.substring(0, slash));
                int index;
                try {
                    index = Integer.parseInt(full.substring(slash + 1).replace(".vcf", ""));
                } catch (NumberFormatException e) {
                    return BAD_REQUEST;
                }
                // pb handles run from 0 to count-1, while history handles run from 1 to count;
                // anything outside gives NOT_FOUND.
                if (phonebook == 0 || index < (phonebook == 1 ? 0 : 1) || index >= contacts().getEntryCountFor(phonebook) + (phonebook == 1 ? 0 : 1)) {
                    return NOT_FOUND;
                }
                if (phonebook == 1) {
                    return contacts().pullPhonebook(operation, index, index, vcard21, -1L);
                }
                // History handles are 1-based, so handle 3 is sent from offset 2.
                return contacts().pullPhonebookEntry(phonebook, operation, index - 1, 1, vcard21, -1L);
            }
            // Any other object type is refused.
            return NOT_ACCEPTABLE;
        } catch (IOException e) {
            Log.e(TAG, "GET: " + e);
            return INTERNAL_ERROR;
        }
    }

    private static String escapeXml(String text) {
        // The ampersand is replaced first so that the entities added afterwards are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /** The ids of the contacts that the phone lookup finds for a number. */
    private List<Long> lookupContactIds(String number) {
        List<Long> ids = new ArrayList<Long>();
        // Matches the number through the contacts provider's phone lookup; a null cursor gives an
        // empty list.
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            cursor.close();
        }
        return ids;
    }

    private int sendListing(PacketTransport operation, int phonebook, ContactFields fields) throws IOException {
        List<String> names;
        int first;
        if (phonebook == 1) {
            // For pb, list position 0 is the owner's card and position i is contact entry i-1.
            names = contacts().loadFilteredIds();
            // Position 0 is shown under the owner's name.
            names.set(0, VCardUtils.getOwnerName(context));
            first = 0;
        } else {
            names = contacts().getListingNames(phonebook);
            // History handles start at 1, so position i gets handle i+1.
            first = 1;
        }
        String search = fields.description;
        List<Long> matching = null;
        List<String> numbers = null;
        // A search kind of 1 searches by number; any other kind searches the names.
        if (search != null && search.length() > 0 && fields.getKindValue() == 1) {
            if (phonebook == 1) {
                matching = lookupContactIds(search);
            } else {
                numbers = contacts().getListingNumbers(phonebook);
            }
        }
        List<Integer> handles = new ArrayList<Integer>();
        for (int i = 0; i < names.size(); i++) {
            boolean found = search == null || search.length() == 0;
            if (!found && matching != null) {
                // Matches by contact id through the lookup; position 0, the owner's card, never
                // matches.
                found = i > 0 && matching.contains(contacts().getContactEntries().get(i - 1).id);
            } else if (!found && numbers != null) {
                // The numbers list is in the same order as names, so index i refers to the same
                // call.
                found = PhoneNumberUtils.compare(numbers.get(i), search);
            } else if (!found) {
                // Case-insensitive substring match on the shown name; the pb owner's card is
                // excluded.
                found = (phonebook != 1 || i > 0)
                        && names.get(i).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
            }
            if (found) {
                handles.add(i);
            }
        }
        // A limit of 0 reports only the number of matching handles.
        if (ContactFields.getLimit(fields) != null && ContactFields.getLimit(fields) == 0) {
            return sendSize(operation, phonebook, handles.size());
        }
        // k indexes the matching handles, not the phonebook, so offset and limit apply after the
        // search.
        int end = fields.getOffset() + Math.max(0, fields.clampLimit(handles.size()));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\r\n"
                + "<!DOCTYPE vcard-listing SYSTEM \"vcard-listing.dtd\">\r\n<vCard-listing version=\"1.0\">\r\n");
        for (int k = fields.getOffset(); k < end; k++) {
            int i = handles.get(k);
            // The handle is the phonebook position plus the base: pb position 0 is "0.vcf", and
            // the first call in a history is "1.vcf".
            xml.append("<card handle=\"").append(i + first).append(".vcf\" name=\"").append(escapeXml(names.get(i)))
                    .append("\"/>\r\n");
        }
        xml.append("</vCard-listing>\r\n");
        OutputStream output = operation.openOutput();
        output.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        if (logEnabled) {
            Log.v(TAG, xml.toString());
        }
        // The result depends on whether the stream closed successfully, not only on the write.
        return closeStream(output, operation) ? OK : INTERNAL_ERROR;
    }

    @Override
    public int onAbort(Packet request, Packet reply) {
        // Only sets the static flag; PhonebookListing.pullEntry checks it between vCards and stops
        // the transfer.
        abortRequested = true;
        return OK;
    }

    @Override
    public void onClose() {
        // Releases the loaded contacts and returns to the root, so a later session starts over.
        if (contacts != null) {
            contacts.filterContacts();
            contacts = null;
        }
        path = "";
    }
}
