/*
 * Gives an IrMC session its phonebook view, backed by the PBAP contacts. It counts the entries
 * without the owner's card and streams a 1-based inclusive range of contacts as vCards through
 * PbapContacts.
 */
package com.dordadex.irmc;

import android.content.Context;

import com.dordadex.pbap.PbapContacts;

import unnamed.PacketTransport;

/**
 * The phonebook of an IrMC session: the contacts PBAP serves, without the owner's card.
 */
public class IrmcSession {
    private final PbapContacts contacts;

    public IrmcSession(Context context) {
        contacts = new PbapContacts(context);
    }

    /** Number of contacts. */
    public int getCount() {
        // Subtracts one from the PbapContacts total to leave out the owner's card.
        return contacts.queryContacts() - 1;
    }

    /** Sends the contacts start..end (1-based, inclusive) as vCards. */
    public int send(PacketTransport transport, int start, int end, boolean vcard21, long timeOffset) {
        // Passes start and end straight through; vcard21 selects the vCard version and timeOffset
        // is forwarded unchanged.
        return contacts.pullPhonebook(transport, start, end, vcard21, timeOffset);
    }
}
