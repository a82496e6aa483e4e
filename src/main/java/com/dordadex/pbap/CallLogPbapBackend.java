/*
 * A PbapBackend whose entry count is the row count of the call log, or -1 when it can't be read.
 */
package com.dordadex.pbap;

import android.provider.CallLog;

/** Serves the call history alone, where the contacts can't be read. */
class CallLogPbapBackend extends PbapBackend {

    CallLogPbapBackend(BluetoothPbapService service) {
        super(service);
    }

    @Override
    int count() {
        return count(CallLog.Calls.CONTENT_URI);
    }
}
