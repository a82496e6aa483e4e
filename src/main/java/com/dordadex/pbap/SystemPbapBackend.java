/*
 * Gives the PBAP backend's entry count as call-log rows plus contacts, both read through the
 * inherited count helper.
 */
package com.dordadex.pbap;

import android.provider.CallLog;
import android.provider.ContactsContract;

/** Serves the phone's contacts and call history from the system's providers. */
class SystemPbapBackend extends PbapBackend {

    SystemPbapBackend(BluetoothPbapService service) {
        super(service);
    }

    @Override
    int count() {
        int calls = count(CallLog.Calls.CONTENT_URI);
        int contacts = count(ContactsContract.Contacts.CONTENT_URI);
        // Either negative count yields -1, so 12 calls and -1 contacts give -1, not 11.
        return calls < 0 || contacts < 0 ? -1 : calls + contacts;
    }
}
