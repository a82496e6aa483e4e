/*
 * Sorts contact entries by display name using the default locale's collation.
 */
package com.dordadex.pbap;

import com.dordadex.vcard.ContactEntry;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders the contacts of a PbapContacts by their display names.
 */
public class DisplayNameComparator implements Comparator<ContactEntry> {
    private final Collator collator = Collator.getInstance();

    public DisplayNameComparator(PbapContacts contacts) {
        // SECONDARY strength treats letters that differ only in case as equal, while accents still
        // change the order.
        collator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(ContactEntry a, ContactEntry b) {
        // A null name is compared as an empty string, so such entries sort before named ones.
        return collator.compare(a.displayName == null ? "" : a.displayName, b.displayName == null ? "" : b.displayName);
    }
}
