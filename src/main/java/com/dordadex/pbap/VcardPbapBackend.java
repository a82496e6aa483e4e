/*
 * Backend that is usable only when the contacts provider reports the vCard MIME type for its vCard
 * export URI. Its count covers contacts alone, without call history.
 */
package com.dordadex.pbap;

import android.provider.ContactsContract;

/** Serves the phonebook from the contacts provider's vCard export, where its tables can't be read. */
class VcardPbapBackend extends PbapBackend {

    VcardPbapBackend(BluetoothPbapService service) {
        super(service);
    }

    @Override
    boolean isAvailable() {
        try {
            return ContactsContract.Contacts.CONTENT_VCARD_TYPE.equals(
                    service.getContentResolver().getType(ContactsContract.Contacts.CONTENT_VCARD_URI));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    int count() {
        return count(ContactsContract.Contacts.CONTENT_URI);
    }
}
