/*
 * Reads the call histories from the call log for PBAP: incoming, outgoing and missed calls are
 * filtered by call type, while cch takes every call. It counts a history, lists each call's name
 * or number in most-recent-first order for vCard listings, and streams a range of calls as vCards
 * through PhonebookVcardComposer and VCardWriter. During the stream it polls
 * PbapSessionHandler.abortRequested and stops the transfer when an ABORT arrives.
 */
package com.dordadex.pbap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.dordadex.icu.TransliteratorHelper;
import com.dordadex.irmc.R;
import com.dordadex.vcard.VCardWriter;

import java.util.ArrayList;

import unnamed.PacketStream;
import unnamed.PacketTransport;

/**
 * The call histories (ich, och, mch, cch) from the call log, most recent call first.
 */
public class PhonebookListing {
    /**
     * Every list and stream uses this order, so list positions line up with vCard offsets.
     */
    private static final String ORDER = CallLog.Calls.DATE + " DESC";
    private final ContentResolver resolver;
    private final Context context;
    private final TransliteratorHelper transliteratorHelper;

    public PhonebookListing(ContentResolver resolver, Context context, TransliteratorHelper transliteratorHelper) {
        this.resolver = resolver;
        this.context = context;
        this.transliteratorHelper = transliteratorHelper;
    }

    private static int callType(int phonebook) {
        switch (phonebook) {
            case 2: return CallLog.Calls.INCOMING_TYPE;
            case 3: return CallLog.Calls.OUTGOING_TYPE;
            case 4: return CallLog.Calls.MISSED_TYPE;
            // Phonebook 5 (cch) and anything else map to 0, which means no type filter.
            default: return 0;
        }
    }

    private static String selection(int phonebook) {
        // A type of 0 gives a null selection, so the query returns the whole call log.
        return callType(phonebook) == 0 ? null : CallLog.Calls.TYPE + "=?";
    }

    private static String[] selectionArgs(int phonebook) {
        return callType(phonebook) == 0 ? null : new String[]{String.valueOf(callType(phonebook))};
    }

    /** Number of calls in the history, -1 without call log. */
    public int countListing(int phonebook) {
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID},
                selection(phonebook), selectionArgs(phonebook), null);
        if (cursor == null) {
            return -1;
        }
        try {
            // The cursor is closed even when getCount throws.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Name (else number) of each call, as the listing shows them. */
    public ArrayList<String> listNames(int phonebook) {
        // CACHED_NAME is used when present; otherwise the call's number.
        return list(phonebook, CallLog.Calls.CACHED_NAME);
    }

    /** Number of each call, in the listing's order. */
    public ArrayList<String> listNumbers(int phonebook) {
        // Uses the same order as listNames, so index i in both lists is the same call.
        return list(phonebook, CallLog.Calls.NUMBER);
    }

    /** The column (else the number) of each call, most recent first. */
    private ArrayList<String> list(int phonebook, String column) {
        ArrayList<String> names = new ArrayList<String>();
        // The number is always queried second as the fallback for an empty first column.
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                new String[]{column, CallLog.Calls.NUMBER},
                selection(phonebook), selectionArgs(phonebook), ORDER);
        if (cursor == null) {
            return names;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // An empty name falls back to the number, and an empty number to the unknownNumber
                // string.
                if (TextUtils.isEmpty(name)) {
                    name = cursor.getString(1);
                }
                names.add(TextUtils.isEmpty(name) ? context.getString(R.string.unknownNumber) : name);
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /** Sends maxListCount vCards of the history from listStartOffset on. */
    public int pullEntry(int phonebook, PacketTransport transport, int listStartOffset, int maxListCount,
                         boolean vcard21, long timeOffset) {
        // 208 and 160 are the same response codes as INTERNAL_ERROR and OK in PbapSessionHandler.
        if (countListing(phonebook) < 0) {
            return 208;
        }
        PhonebookVcardComposer composer = new PhonebookVcardComposer(context, transliteratorHelper);
        VCardWriter writer = new VCardWriter(context, transport, null);
        try {
            if (!writer.open(context)) {
                return 208;
            }
            if (!composer.queryCursor(CallLog.Calls.CONTENT_URI, selection(phonebook), selectionArgs(phonebook), ORDER)) {
                // A failed cursor query still answers 160, after the finally block has finished
                // the writer.
                return 160;
            }
            // Skips the offset by composing and discarding entries; the loop ends early if the
            // cursor runs out.
            for (int i = 0; i < listStartOffset && !composer.isEndOfCursor(); i++) {
                composer.getNextEntry(vcard21);
            }
            for (int i = 0; i < maxListCount && !composer.isEndOfCursor(); i++) {
                // Checked before each vCard: the transport is marked aborted, the shared flag is
                // cleared for the next GET, and the method still returns 160.
                if (PbapSessionHandler.abortRequested) {
                    ((PacketStream) transport).aborted = true;
                    PbapSessionHandler.abortRequested = false;
                    break;
                }
                // A failed write stops the transfer with 208.
                if (!writer.write(composer.getNextEntry(vcard21))) {
                    return 208;
                }
            }
            return 160;
        } finally {
            // Runs on every path, so the cursor is closed and the writer finished even after an
            // error or an abort.
            composer.closeCursor();
            writer.finishWriting();
        }
    }
}
