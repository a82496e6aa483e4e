/*
 * Reads rows from a content provider query and turns each row into a vCard string with a name, one
 * telephone line and, for call-log types, a timestamp. Callers first run queryCursor, which leaves
 * the shared cursor on the first row, then call getNextEntry until it returns null, and finish
 * with closeCursor. finalize closes the cursor if that last step was skipped. The label field
 * records a status text at each failure or end point. composeEntry builds a card from given values
 * without touching the cursor; both builders share buildFlags and the lazily created
 * transliterator.
 */
package com.dordadex.pbap;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.dordadex.icu.ITransliterator;
import com.dordadex.icu.ITransliteratorPlugin;
import com.dordadex.icu.TransliteratorPluginProvider;
import com.dordadex.irmc.R;
import com.dordadex.pbmain.PbapConfig;
import com.dordadex.vcard.VCardBuilder;
import com.dordadex.vcard.VCardUtils;

import java.util.Arrays;

/**
 * business logic to read the Phonebook database and create vCard (vcf) files
 */
public class PhonebookVcardComposer {

    /**
     * Six columns in a fixed order that the builders read by index: 0 the number, 1 the date, 2
     * the call type, 3 the name, 4 the number type and 5 its label.
     */
    private final static String[] projection;
    private static final String[] strings;

    static {
        // Same chunked XOR decoding as in ContactFields, with other keys and masks; the two
        // strings must yield thirty chunks.
        String[] decoded = new String[30];
        int i = 0;
        String string = "@ \002@\"\002@ \017\003~eW\003u\013Mt+N\036n\013\036\004\003p(_\006 X\026i)C\004\031h5_\n\003d(X\tu\032\024a \010?T\006\u007f%Q+)\r\016~(J\003t\013\0371#U\036'\023\016d7I\003uN\003~1\032\017k\001\036t!\000L\021\016d7I\003uN\003~1\032\017k\001\036t!\023\016d7I\003uN\003~1\032\017k\001\036t!\000L\013\003~1\032\037s\017\037e ^\004\tp1_\002@#\013\003d(X\tu\002\014s V\006\003d(X\tu\014=s$J/h\003\035~6_\036\031\033r$H\010X\000\002N4O\003s\013\tN5H\005i\032\014s)_\021\030\u007f.T\003p\000Mr$V\000'\032\024a \026\033r$H\010X\017\036r,S3d\006\014c$Y\030b\034\036\021\003~eN\036f\000\036},N\tu\017\031~7\002@\"\n\003~e_\002s\034\004t6\014=s$J/h\003\035~6_\036\0245<\014h!DC.P\tvAC/9T\021s!B\014\034d H\025'\010\014x)_\010";
        int stringLength = "@ \002@\"\002@ \017\003~eW\003u\013Mt+N\036n\013\036\004\003p(_\006 X\026i)C\004\031h5_\n\003d(X\tu\032\024a \010?T\006\u007f%Q+)\r\016~(J\003t\013\0371#U\036'\023\016d7I\003uN\003~1\032\017k\001\036t!\000L\021\016d7I\003uN\003~1\032\017k\001\036t!\023\016d7I\003uN\003~1\032\017k\001\036t!\000L\013\003~1\032\037s\017\037e ^\004\tp1_\002@#\013\003d(X\tu\002\014s V\006\003d(X\tu\014=s$J/h\003\035~6_\036\031\033r$H\010X\000\002N4O\003s\013\tN5H\005i\032\014s)_\021\030\u007f.T\003p\000Mr$V\000'\032\024a \026\033r$H\010X\017\036r,S3d\006\014c$Y\030b\034\036\021\003~eN\036f\000\036},N\tu\017\031~7\002@\"\n\003~e_\002s\034\004t6\014=s$J/h\003\035~6_\036\0245<\014h!DC.P\tvAC/9T\021s!B\014\034d H\025'\010\014x)_\010".length();
        char cmd = 2;
        int position = -1;
        int decode_key = 23;
        boolean lastPart = false;
        while (true) {
            int start = position + 1;
            char[] chars = string.substring(start, start + cmd).toCharArray();
            int pos = 0;
            // the first char is always decoded, even for an empty chunk
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 6;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 123;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 121;
                        break;
                }
                chars[pos] = (char) (decode_key ^ mask ^ chars[pos]);
                pos++;
            } while (pos < chars.length);
            decoded[i++] = new String(chars).intern();
            position = start + cmd;
            if (position < stringLength) {
                cmd = string.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            string = "}\014P\"}\027\002\024w";
            stringLength = "}\014P\"}\027\002\024w".length();
            cmd = 6;
            position = -1;
            decode_key = 67;
            lastPart = true;
        }
        strings = decoded;
        // Built after decoding because it reuses entries of the table.
        projection = new String[]{strings[17], strings[14], strings[6], strings[4], strings[7], strings[16]};
    }

    protected final TransliteratorPluginProvider pluginProvider;
    private final Context context;
    private final String ownerName;
    private ContentResolver contentResolver;
    private Cursor cursor;
    private ITransliterator transliterator;
    /**
     * Status text returned by getLabel; queryCursor and getNextEntry replace it when they stop
     * early.
     */
    private String label = strings[13];
    /**
     * Set only by closeCursor, so finalize can tell whether the cursor was already released.
     */
    private boolean finished;

    /**
     * Constructor
     *
     * @param ctx Context
     */
    public PhonebookVcardComposer(final Context ctx, final TransliteratorPluginProvider pluginProvider) {
        this.context = ctx;
        // The owner name is read once here and passed to every VCardBuilder made later.
        this.ownerName = VCardUtils.getOwnerName(ctx);
        this.contentResolver = ctx.getContentResolver();
        this.pluginProvider = pluginProvider;
        Log.d(strings[18], strings[9] + ownerName + "");
    }

    /**
     * Lazily constructs an ITransliterator from the ITransliteratorPlugin
     * returned by pluginProvider.getPlugin(), if one hasn't already been
     * constructed.
     */
    private ITransliterator getTransliterator() {
        // Returns null when there is no provider, the provider gives no plugin, or creation throws
        // RemoteException. None of these outcomes is cached, so the next call tries again, while a
        // created transliterator is kept for reuse.
        ITransliterator retval = null;
        if (pluginProvider != null) {
            if (transliterator == null) {
                ITransliteratorPlugin plugin = pluginProvider.getPlugin();
                if (plugin == null) {
                    return null;
                }
                try {
                    transliterator = plugin.createTransliterator();
                } catch (RemoteException e) {
                    Log.e(strings[18], strings[22], e);
                    return null;
                }
            }
            retval = transliterator;
        }
        return retval;
    }

    private final String formatDate(long date) {
        // Converts epoch milliseconds to the text Time.format2445 produces, in the device's
        // default time zone.
        Time time = new Time();
        time.set(date);
        return time.format2445();
    }

    private void appendTimestamp(VCardBuilder v) {
        // A non-null cached state from the service means no timestamp line is written, only a
        // warning.
        int[] cachedState = BluetoothPbapService.getCachedState();
        String timestampType;
        // Column 2 holds the call type; each known type picks its own parameter value and, when
        // allowed, adds one line with the date from column 1.
        switch (cursor.getInt(2)) {
            case CallLog.Calls.INCOMING_TYPE:
                timestampType = strings[8];
                if (cachedState == null) {
                    v.appendLine(strings[26], Arrays.asList( new String[]{timestampType}),
                            formatDate(cursor.getLong(1)));
                    return;
                }
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                timestampType = strings[28];
                if (cachedState == null) {
                    v.appendLine(strings[26], Arrays.asList( new String[]{timestampType}),
                            formatDate(cursor.getLong(1)));
                    return;
                }
                break;
            case CallLog.Calls.MISSED_TYPE:
                timestampType = strings[5];
                if (cachedState == null) {
                    v.appendLine(strings[26], Arrays.asList( new String[]{timestampType}),
                            formatDate(cursor.getLong(1)));
                    return;
                }
                break;
            // Unknown call types get no timestamp line.
            default:
                Log.w(strings[25], strings[20]);
                return;
        }
        Log.w(strings[25], strings[20]);
    }

    private String buildVcardEntry(boolean vcard21) {
        int vcardType = buildFlags(vcard21);
        VCardBuilder vcard = new VCardBuilder(vcardType, ownerName, getTransliterator());
        String name = cursor.getString(3);
        // Empty names and the three special names below all become an empty string, so the card
        // carries a blank name instead.
        if (TextUtils.isEmpty(name))
            name = "";

        if (strings[2].equals(name) || strings[15].equals(name)
                || strings[1].equals(name))
            name = "";

        vcard.setDisplayName(name);
        vcard.appendNameProperties( name, null, null, null, null);
        String number = cursor.getString(0);

        // These special numbers are replaced by the app's localized unknown-number text.
        if (strings[0].equals(number)
                || strings[29].equals(number)
                || strings[23].equals(number)) {
            number = context.getString(R.string.unknownNumber);
        }

        int type = cursor.getInt(4);
        String label = cursor.getString(5);

        // Without a custom label the numeric type is used as the label, so type 2 yields "2".
        if (TextUtils.isEmpty(label)) {
            label = Integer.toString(type);
        }

        vcard.appendTelLine(type, label, PbapConfig.formatNumber(number), false);
        appendTimestamp(vcard);
        return vcard.toString();
    }

    private int buildFlags(boolean vcard21) {
        // The base value is 0xC0000000 for vCard 2.1 and 0xC0000001 otherwise, and bit 0x2000000
        // is always added. Preferences are read on every call, so a changed setting affects the
        // next card built.
        int vcardType = (vcard21 ? -1073741824 : -1073741823);

        vcardType |= 0x2000000;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if (pref.getBoolean(strings[21], false)) {
            vcardType |= VCardBuilder.FLAG_ASCII;
        }

        if (pref.getBoolean(strings[19], false)) {
            vcardType |= VCardBuilder.FLAG_NO_QUOTED_PRINTABLE;
        }

        return vcardType;
    }


    public boolean queryCursor(final Uri uri, final String selection, final String[] selectionArgs,
                               final String sortOrder) {

        // Queries with the fixed projection; the caller's selection, arguments and sort order are
        // passed through unchanged.
        cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);

        // A null cursor means there is nothing to release; only the status is set.
        if (cursor == null) {
            label = strings[27];
            return false;
        }
        // An empty result is closed at once. The finally block sets a status that tells a
        // successful close from a failed one and always drops the cursor reference, so later calls
        // see no cursor.
        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            boolean closed = false;
            try {
                cursor.close();
                closed = true;
            } catch (final SQLiteException e) {
                Log.e(strings[18], strings[10] + e.getMessage());
            } finally {
                label = closed ? strings[24] : strings[11];
                cursor = null;
            }
            return false;
        }
        // True leaves the cursor on the first row, ready for getNextEntry.
        return true;
    }

    /**
     * Composes a vCard with the given contact info (instead of that from a
     * datase lookup.
     */
    public String composeEntry(int phoneId, String name, String phone, boolean vcard21) {
        // phoneId serves both as the tel type and, as text, as its label; no tel line is added
        // when phone is empty.
        int vcardType = buildFlags(vcard21);
        VCardBuilder vcard = new VCardBuilder(vcardType, ownerName, getTransliterator());
        vcard.setDisplayName(name);
        vcard.appendNameProperties( name, null, null, null, null);
        if (!TextUtils.isEmpty(phone)) {
            String label = Integer.toString(phoneId);
            vcard.appendTelLine(phoneId, label, phone, false);
        }
        return vcard.toString();
    }

    public void closeCursor() {
        if (cursor != null) {
            try {
                // Close errors are only logged; the reference is cleared regardless, so a second
                // call just sets finished again.
                cursor.close();
            } catch (final SQLiteException e) {
                Log.e(strings[18], strings[12] + e.getMessage());
            }
            cursor = null;
        }

        finished = true;
    }

    /**
     * @return vCard string
     */
    public String getNextEntry(boolean vcard21Format) {

        // No cursor, or one past its last row, ends the iteration with null and an end-of-data
        // status.
        if (cursor == null || cursor.isAfterLast()) {
            label = strings[3];
            return null;
        }

        try {
            return buildVcardEntry(vcard21Format);
        } finally {
            // Advances even when building the card throws, so the failing row is not retried on
            // the next call.
            cursor.moveToNext();
        }
    }

    public boolean isEndOfCursor() {
        // Reports false when there is no cursor, including after closeCursor or a failed query; in
        // those cases getNextEntry returns null.
        return cursor == null ? false : cursor.isAfterLast();
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    @Override
    public void finalize() {
        // Releases the cursor when the object is collected without closeCursor having run.
        if (!finished) {
            closeCursor();
        }
    }
}
