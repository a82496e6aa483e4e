/*
 * Reader contract: query selects contacts, readEntry yields their vCards one by one, getError
 * explains a null, and close releases the reader.
 */
package com.dordadex.vcard;

import android.net.Uri;

/**
 * Reads contacts one vCard at a time.
 */
public interface EntryReader {

    boolean query(Uri uri, String selection, String[] selectionArgs, String sortOrder);

    /** The vCard of the contact, null on failure (see getError). */
    String readEntry(ContactEntry entry);

    String getError();

    void close();
}
