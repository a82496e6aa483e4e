/*
 * Base of the PBAP data sources: each subclass only defines count(), and availability, readiness
 * and the refresh log all derive from it. count(Uri) queries only the _ID column of a provider
 * table and turns a null cursor or a runtime failure into -1, which makes the backend unavailable.
 * createServerSocket opens the PBAP RFCOMM listener through the base server's adapter.
 */
package com.dordadex.pbap;

import android.bluetooth.BluetoothServerSocket;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.dordadex.bluetooth.BluetoothServerService;

import java.io.IOException;

/** What the PBAP server serves from: the data this device offers, and the server socket. */
abstract class PbapBackend {
    final BluetoothPbapService service;

    PbapBackend(BluetoothPbapService service) {
        this.service = service;
    }

    /** Whether this device offers what the backend serves from: its entries can be counted. */
    boolean isAvailable() {
        // Any count of zero or more counts as available, so an empty table still qualifies.
        return count() >= 0;
    }

    /** Counts the entries served; -1 when they can't be read. */
    abstract int count();

    boolean isReady() {
        return isAvailable();
    }

    void refresh() {
        // Each refresh runs a fresh count() and logs it with the subclass name.
        Log.i("PbapBackend", getClass().getSimpleName() + ": " + count());
    }

    BluetoothServerSocket createServerSocket() throws IOException {
        return BluetoothServerService.getAdapter(service).listenUsingRfcommWithServiceRecord(
                "OBEX Phonebook Access Server", BluetoothPbapService.serviceUuid);
    }

    /** The rows of a provider's table, -1 when it can't be read. */
    int count(Uri uri) {
        // A RuntimeException, such as a SecurityException when the provider is not readable, is
        // reported as -1 like a null cursor.
        try {
            Cursor cursor = service.getContentResolver().query(uri, new String[]{BaseColumns._ID}, null, null, null);
            if (cursor == null)
                return -1;
            try {
                return cursor.getCount();
            } finally {
                // The finally block closes the cursor even if getCount throws.
                cursor.close();
            }
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
