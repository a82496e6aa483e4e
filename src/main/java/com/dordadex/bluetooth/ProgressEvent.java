/*
 * Carries one progress report from AcceptTask's background thread to onProgressUpdate: a state
 * plus either the failed attempt number for ERROR_CREATE_SOCKET or the connected socket for
 * CONNECTED; unused fields stay 0 or null.
 */
package com.dordadex.bluetooth;

import android.bluetooth.BluetoothSocket;

final class ProgressEvent {
    public int arg;
    public ProgressState state;
    public BluetoothSocket socket;

    public ProgressEvent(ProgressState state) {
        this(state, 0, null);
    }

    public ProgressEvent(ProgressState state, int arg) {
        this(state, arg, null);
    }

    private ProgressEvent(ProgressState state, int arg, BluetoothSocket socket) {
        this.state = state;
        this.arg = arg;
        this.socket = socket;
    }

    public ProgressEvent(ProgressState state, BluetoothSocket socket) {
        this(state, 0, socket);
    }
}
