/*
 * A PbapBackend that counts rows of the contacts table; a -1 count makes it unavailable.
 */
package com.dordadex.pbap;

import android.provider.ContactsContract;

/** Serves the phonebook from the contacts provider alone (no call history to read). */
class ContactsPbapBackend extends PbapBackend {

    ContactsPbapBackend(BluetoothPbapService service) {
        super(service);
    }

    @Override
    int count() {
        return count(ContactsContract.Contacts.CONTENT_URI);
    }
}
