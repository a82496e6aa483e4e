/*
 * Serves the local phonebook to a PBAP client. It counts entries, streams vCards through a packet
 * transport, and returns lists of names and numbers. Index 0 of the phonebook is a vCard composed
 * from the service's own names, and index n is the contact at list position n-1, so queryContacts,
 * loadFilteredIds and pullPhonebook all use the same offset. Phonebook types other than 1 go to
 * PhonebookListing. A TransliteratorHelper opened in the constructor is shared with the listing
 * and the name composers, and filterContacts closes it. When BluetoothPbapService.getCachedState
 * returns non-null, several loops stop after their first item.
 */
package com.dordadex.pbap;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dordadex.icu.ITransliterator;
import com.dordadex.icu.TransliteratorHelper;
import com.dordadex.vcard.ContactEntry;
import com.dordadex.vcard.ContactLoader;
import com.dordadex.vcard.EntryReader;
import com.dordadex.vcard.VCardBuilder;
import com.dordadex.vcard.VCardWriter;
import com.dordadex.vcard.VcardComposer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.ArrayHelper;
import unnamed.PacketStream;
import unnamed.PacketTransport;

public class PbapContacts extends ContactLoader {

    /**
     * Field initializers run after the ContactLoader constructor returns, so the inherited context
     * is already set here. The helper is opened in the constructor and closed by filterContacts.
     */
    private final TransliteratorHelper transliteratorHelper = new TransliteratorHelper(context);
    private final PhonebookListing listing;

    /**
     * Starts from one of two base masks and then ORs in one builder flag for each boolean
     * preference that is enabled. Each preference defaults to false. If getCachedState is
     * non-null, both vcard21 branches give the same base.
     */
    private int buildPbapFlags(final boolean vcard21) {
        final int[] cachedState = BluetoothPbapService.getCachedState();
        int flags;
        if (vcard21) {
            flags = -1073741824;
            if (cachedState != null) {
                flags = -1073741823;
            }
        } else {
            flags = -1073741823;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (prefs.getBoolean(
                PbapContacts.strings[2], false)) {
            // Because & binds tighter than |, this clears the family-first bit and then sets it
            // again, so the net result equals flags | NAME_ORDER_FAMILY_FIRST.
            flags = flags & ~VCardBuilder.NAME_ORDER_FAMILY_FIRST | VCardBuilder.NAME_ORDER_FAMILY_FIRST;
        }
        if (prefs.getBoolean(PbapContacts.strings[0], false)) {
            flags |= VCardBuilder.FLAG_ASCII;
        }
        if (prefs.getBoolean(
                PbapContacts.strings[1], false)) {
            flags |= VCardBuilder.FLAG_NO_QUOTED_PRINTABLE;
        }
        if (prefs.getBoolean(
                PbapContacts.strings[11], false)) {
            flags |= VCardBuilder.FLAG_EMAIL;
        }
        if (prefs.getBoolean(PbapContacts.strings[10], false)) {
            flags |= VCardBuilder.FLAG_ADDRESS;
        }

        return flags;
    }

    public PbapContacts(final Context context) {
        super(context);
        // The helper must be open before PhonebookListing receives it.
        this.transliteratorHelper.open();
        this.listing = new PhonebookListing(this.resolver, context, this.transliteratorHelper);
    }

    /**
     * Adds one for the index-0 vCard, so 4 loaded contacts give 5.
     */
    public final int queryContacts() {
        final List<ContactEntry> contacts = this.getContacts();
        return 1 + contacts.size();
    }

    /**
     * Every branch logs the count with the phonebook's mode name before it returns. Phonebook 1 is
     * counted from the loaded contacts, phonebook 6 gives 0, and every other type is counted by
     * the listing.
     */
    public final int getEntryCountFor(final int obexAppParamPhonebook) {
        int entryCountFor;
        final int[] cachedState = BluetoothPbapService.getCachedState();
        switch (obexAppParamPhonebook) {
            case 1:
                entryCountFor = this.queryContacts();
                // A non-null cached state drops to the code after the switch, so the count then
                // comes from the listing instead of queryContacts.
                if (cachedState != null) {
                    break;
                }
                Log.v(PbapContacts.strings[9], String.format(PbapContacts.strings[13], entryCountFor,
                        ModeNames.nameOf(obexAppParamPhonebook)));
                return entryCountFor;
            case 6:
                break;
            default:
                entryCountFor = this.getListingCount(obexAppParamPhonebook);
                Log.v(PbapContacts.strings[9], String.format(PbapContacts.strings[13], entryCountFor,
                        ModeNames.nameOf(obexAppParamPhonebook)));
                return entryCountFor;
        }
        // Both phonebook 6 and phonebook 1 with a cached state reach this point. Only a null state
        // gives 0.
        if (cachedState == null) {
            entryCountFor = 0;
            Log.v(PbapContacts.strings[9], String.format(PbapContacts.strings[13], entryCountFor,
                    ModeNames.nameOf(obexAppParamPhonebook)));
            return entryCountFor;
        }
        entryCountFor = this.getListingCount(obexAppParamPhonebook);
        Log.v(PbapContacts.strings[9], String.format(PbapContacts.strings[13], entryCountFor,
                ModeNames.nameOf(obexAppParamPhonebook)));
        return entryCountFor;
    }

    /**
     * The whole request, including paging and the time offset, is handled by PhonebookListing.
     */
    public final int pullPhonebookEntry(final int phonebook, final PacketTransport packetTransport, final int listStartOffset,
                                        final int maxListCount, final boolean vcard21,
                                        final long timeOffset) {
        return this.listing.pullEntry(phonebook, packetTransport, listStartOffset, maxListCount, vcard21, timeOffset);
    }

    /**
     * Sends phonebook indices startIndex to endIndex, both inclusive, through the transport. It
     * returns 160 when the loop finishes, and 208 if the writer cannot open, the reader query
     * fails, an entry cannot be built or a write fails. endIndex must not exceed the contact
     * count, or subList throws IndexOutOfBoundsException.
     */
    public final int pullPhonebook(final PacketTransport packetTransport, int startIndex, int endIndex, final boolean vcard21,
                                   final long timeOffset) {
        final int[] cachedState = BluetoothPbapService.getCachedState();
        VCardWriter writer = null;
        EntryReader reader = null;
        Object subList;
        try {
            // The flags are built on every call, so a preference change takes effect on the next
            // pull.
            final int flags = this.buildPbapFlags(vcard21);
            reader = new PhonebookEntryReader(this.context, flags, timeOffset, true);
            writer = new VCardWriter(this.context, packetTransport, null);
            // Failing here returns before any contact is read. The finally block still closes the
            // reader and finishes the writer.
            if (!writer.open(this.context)) {
                Log.e(PbapContacts.strings[5], PbapContacts.strings[14]);
                return 208;
            }
            select:
            {
                // Index 0 is the service's own vCard, written before any contact. Example:
                // startIndex 0 and endIndex 3 send the own card plus contacts 0 to 2, four entries
                // in all.
                if (startIndex == 0) {
                    writer.write(this.buildPhonebookVcard(vcard21));
                    if (endIndex > 0) {
                        subList = this.getContacts().subList(0, endIndex);
                        // Leaving the labelled block keeps subList(0, endIndex) as the list to
                        // send.
                        if (cachedState == null) {
                            break select;
                        }
                        ArrayHelper.reset(new ArrayHelper[2]);
                    }
                    // With no cached state this line is reached only when endIndex is 0 or less,
                    // so only the own vCard is sent.
                    subList = new ArrayList<ContactEntry>();
                    if (cachedState != null) {
                        subList = this.getContacts().subList(startIndex - 1, endIndex);
                    }
                } else {
                    // Maps 1-based phonebook indices to list positions. startIndex 2 and endIndex
                    // 5 take subList(1, 5), which is contacts 1 to 4, the phonebook entries 2 to
                    // 5.
                    subList = this.getContacts().subList(startIndex - 1, endIndex);
                }
            }
            // The reader must be queried over the contacts URI before readEntry can build entries.
            if (!reader.query(ContactLoader.getContactsUri(this.context), null, null, PbapContacts.strings[3])) {
                Log.e(PbapContacts.strings[9], PbapContacts.strings[8]);
                return 208;
            }
            final Iterator<ContactEntry> iterator = ((List<ContactEntry>) subList).iterator();
            while (iterator.hasNext()) {
                final ContactEntry contactEntry = iterator.next();
                // On an abort request, the transport is marked aborted and the shared flag is
                // cleared so the next pull starts fresh. With no cached state, sending stops;
                // entries already written stay sent and the method returns 160.
                if (PbapSessionHandler.abortRequested) {
                    ((PacketStream) packetTransport).aborted = true;
                    PbapSessionHandler.abortRequested = false;
                    if (cachedState == null) {
                        break;
                    }
                }
                // A null entry ends the pull with the reader's error logged, and the remaining
                // contacts are not sent.
                final String entry = reader.readEntry(contactEntry);
                if (entry == null) {
                    Log.e(PbapContacts.strings[9], PbapContacts.strings[12] + reader.getError());
                    return 208;
                }
                if (!writer.write(entry)) {
                    return 208;
                }
                if (cachedState != null) {
                    break;
                }
            }
            return 160;
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.finishWriting();
            }
        }
    }

    /**
     * Composes the index-0 vCard as entry type 2 from the service's device name and name. The
     * composer's cursor is closed before the text is returned.
     */
    public final String buildPhonebookVcard(final boolean vcard21) {
        final PhonebookVcardComposer phonebookVcardComposer = new PhonebookVcardComposer(this.context, this.transliteratorHelper);
        final String composeEntry = phonebookVcardComposer.composeEntry(2, BluetoothPbapService.getEmptyDeviceName(), BluetoothPbapService.getEmptyName(), vcard21);
        phonebookVcardComposer.closeCursor();
        return composeEntry;
    }

    /**
     * Returns a display name for each row found, and an empty list if the query gives no cursor.
     */
    public final ArrayList<String> lookupContactNames(final String phoneNumber) {
        final int[] cachedState = BluetoothPbapService.getCachedState();
        Cursor cursor = null;
        final ArrayList<String> list = new ArrayList<String>();
        Uri uri;
        // An empty string lists the whole contacts URI. Any other value, null included, goes
        // through the PhoneLookup filter with the number URI-encoded.
        if (phoneNumber != null && phoneNumber.length() == 0) {
            uri = ContactLoader.getContactsUri(this.context);
        } else {
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        }
        try {
            // Column 1 of each row supplies the name.
            cursor = this.query(uri, keyColumns, PbapContacts.strings[6]);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(1);
                    cursor.getLong(0);
                    // A null or empty name is replaced by the platform's localized unknown-name
                    // string, so the list never holds an empty entry.
                    if (TextUtils.isEmpty(name)) {
                        name = this.context.getString(android.R.string.unknownName);
                    }
                    list.add(name);
                    cursor.moveToNext();
                    if (cachedState != null) {
                        break;
                    }
                }
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }

        }
        return list;
    }

    public final int getListingCount(final int phonebook) {
        return this.listing.countListing(phonebook);
    }

    /**
     * Builds the handle list in phonebook order: the service's device name first for index 0, then
     * each contact's display name, so position n matches phonebook index n.
     */
    public final ArrayList<String> loadFilteredIds() {
        final ArrayList<String> list = new ArrayList<String>();
        final int[] cachedState = BluetoothPbapService.getCachedState();
        final List<ContactEntry> contacts = this.getContacts();
        list.add(BluetoothPbapService.getEmptyDeviceName());
        final Iterator<ContactEntry> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next().displayName);
            if (cachedState != null) {
                break;
            }
        }
        return list;
    }

    /**
     * Does nothing once the contacts are marked loaded. Otherwise it gives each contact a display
     * name composed from its raw-contact entity rows, then sorts in place when sortByName is true.
     */
    public void loadDisplayNames(final boolean sortByName) {
        final int[] cachedState = BluetoothPbapService.getCachedState();
        if (!this.isContactsLoaded()) {
            final List<ContactEntry> contacts = this.getContacts();
            final Map<Long, Map<String, List<ContentValues>>> valuesByContact = ContactLoader.loadEntityValuesByContact(this.resolver, ContactsContract.RawContactsEntity.CONTENT_URI, new String[]{PbapContacts.strings[15], PbapContacts.strings[4]});
            // Decides whether the composed names put the family name first.
            final boolean familyFirst = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(PbapContacts.strings[7], false);
            final Iterator<ContactEntry> iterator = contacts.iterator();
            while (iterator.hasNext()) {
                final ContactEntry contactEntry = iterator.next();
                Map<String, List<ContentValues>> values;
                // Entity values are keyed by contact id.
                if (valuesByContact.containsKey(contactEntry.id)) {
                    values = valuesByContact.get(contactEntry.id);
                } else {
                    values = null;
                }
                // A contact with no entity rows keeps whatever displayName it already had.
                if (values != null) {
                    VcardComposer composer = VcardComposer.create(values, familyFirst);
                    ITransliterator transliterator = this.transliteratorHelper.getTransliterator();
                    // Transliteration is used only when the helper can supply a transliterator.
                    if (transliterator != null) {
                        composer = composer.withTransliterator(transliterator);
                    }
                    contactEntry.displayName = composer.toString();
                }
                if (cachedState != null) {
                    break;
                }
            }
            // Sorting waits until every name has been composed, so the order follows the new
            // names. The phonebook indices used by pullPhonebook and loadFilteredIds then follow
            // this order.
            if (sortByName) {
                Collections.sort(contacts, new DisplayNameComparator(this));
            }
        }
    }

    public final ArrayList<String> getListingNames(final int phonebook) {
        return this.listing.listNames(phonebook);
    }

    public final ArrayList<String> getListingNumbers(final int phonebook) {
        return this.listing.listNumbers(phonebook);
    }

    public final List<ContactEntry> getContactEntries() {
        return this.getContacts();
    }

    /**
     * Releases the transliterator helper that the constructor opened. This instance and its
     * PhonebookListing share that helper.
     */
    public void filterContacts() {
        if ((this.transliteratorHelper != null)) {
            this.transliteratorHelper.close();
        }
    }

    /**
     * The sixteen strings built by the static initializer. They supply log tags, log messages,
     * preference keys and query arguments.
     */
    private static final String[] strings;

    static {
        // Decodes the obfuscated string table.
        String[] decoded = new String[16];
        int count = 0;
        // Encoded text split into chunks. Each chunk's length is stored in the character right
        // after the previous chunk.
        String source = "\035\037+x\024^\032\030\037#c/b\023\n\016+i\004d\t\030\031\035\037+x\024^\025\004#;\u007f\037u\036\017#:x\031o\017\n\036&o\027\035\037+x\024^\035\n\021#f\t^\025\n\021/U\026h\t\030\010\0034\025.$\035\022.$\021o\037\031\023#n^b\016\031\017%x^h\017\016\021ee\002f\032\005\0250k\004h\024\005\014;\036+z3n\025\037\035)~\003\014\017\0259z\034`\0024\022+g\025\027\035\037+x\024^\035\n\021#f\t^\025\n\021/U\026h\t\030\010\025\010\023$~\021b\017\030\\;\u007f\025s\002K\032+c\034d\037\014;\036+z3n\025\037\035)~\003\024\035\037+x\024^\036\023\014%x\004^\032\017\0308o\003r\022\035\037+x\024^\036\023\014%x\004^\036\006\035#f\020\035?+x\024!\025\004\010jg\021e\036Q\\\020N\030jo\036u\t\002\0319*\031o[N\017";
        int sourceLength = "\035\037+x\024^\032\030\037#c/b\023\n\016+i\004d\t\030\031\035\037+x\024^\025\004#;\u007f\037u\036\017#:x\031o\017\n\036&o\027\035\037+x\024^\035\n\021#f\t^\025\n\021/U\026h\t\030\010\0034\025.$\035\022.$\021o\037\031\023#n^b\016\031\017%x^h\017\016\021ee\002f\032\005\0250k\004h\024\005\014;\036+z3n\025\037\035)~\003\014\017\0259z\034`\0024\022+g\025\027\035\037+x\024^\035\n\021#f\t^\025\n\021/U\026h\t\030\010\025\010\023$~\021b\017\030\\;\u007f\025s\002K\032+c\034d\037\014;\036+z3n\025\037\035)~\003\024\035\037+x\024^\036\023\014%x\004^\032\017\0308o\003r\022\035\037+x\024^\036\023\014%x\004^\036\006\035#f\020\035?+x\024!\025\004\010jg\021e\036Q\\\020N\030jo\036u\t\002\0319*\031o[N\017"
                .length();
        // The first chunk has a fixed length. Each later chunk's length is read from the source.
        char chunkLength = '\u0016';
        int offset = -1;
        chunks: while (true) {
            int start = offset + 1;
            String chunk = source.substring(start, start + chunkLength);
            int phase = -1;
            // The XOR key for the first source; the second source uses its own key.
            int key = 38;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int scanning;
                if (charCount <= 1) {
                    scanning = 0;
                } else {
                    scanning = 1;
                }
                while (true) {
                    if (scanning != 0) {
                        if (charCount <= pos) {
                            String text = new String(chars).intern();
                            int nextCount;
                            int nextOffset;
                            // A phase of -1 means the first source is being read, and 0 means the
                            // second source. Each finished chunk fills the next slot of the table.
                            switch (phase) {
                                case 0:
                                    nextCount = count + 1;
                                    decoded[count] = text;
                                    nextOffset = start + chunkLength;
                                    // When the second source is used up, the table is published
                                    // and decoding stops.
                                    if (nextOffset < sourceLength) {
                                        chunkLength = source.charAt(nextOffset);
                                        break;
                                    }
                                    strings = decoded;
                                    break chunks;
                                default:
                                    nextCount = count + 1;
                                    decoded[count] = text;
                                    offset = start + chunkLength;
                                    if (offset < sourceLength) {
                                        chunkLength = source.charAt(offset);
                                        count = nextCount;
                                        continue chunks;
                                    }
                                    // Once the first source is used up, decoding carries on with a
                                    // second encoded string from offset 0.
                                    source = "mxA\001z\020>aiJ\0015\013kziZ\033\034xwKAt\nz|vF\013;\007k|j@\035;\rjkt\000\001t\t{";
                                    sourceLength = "mxA\001z\020>aiJ\0015\013kziZ\033\034xwKAt\nz|vF\013;\007k|j@\035;\rjkt\000\001t\t{"
                                            .length();
                                    chunkLength = '\u0012';
                                    nextOffset = -1;
                                    break;
                            }
                            start = nextOffset + 1;
                            chunk = source.substring(start, start + chunkLength);
                            key = 67;
                            count = nextCount;
                            phase = 0;
                            break;
                        }
                        scanning = 0;
                        continue;
                    }
                    int index = pos;
                    int savedKey = key;
                    char[] buffer = chars;
                    while (true) {
                        char ch = buffer[pos];
                        int mask;
                        // The mask cycles through seven values by character position within the
                        // chunk.
                        switch (index % 7) {
                            case 0:
                                mask = 77;
                                break;
                            case 1:
                                mask = 90;
                                break;
                            case 2:
                                mask = 108;
                                break;
                            case 3:
                                mask = 44;
                                break;
                            case 4:
                                mask = 86;
                                break;
                            case 5:
                                mask = 39;
                                break;
                            default:
                                mask = 93;
                                break;
                        }
                        // Each character is XORed with both the current key and the position mask.
                        buffer[pos] = (char) (key ^ mask ^ ch);
                        pos = index + 1;
                        // The key is nonzero for both sources, so control returns after each
                        // character to the length check.
                        if (savedKey != 0) {
                            key = savedKey;
                            scanning = 1;
                            break;
                        }
                        buffer = chars;
                        key = savedKey;
                        index = pos;
                        pos = savedKey;
                    }
                }
            }
        }
    }
}
