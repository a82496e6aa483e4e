/*
 * Enumerates the accept stages: setup, Bluetooth off, socket and accept errors, accepting,
 * connected, disconnected.
 */
package com.dordadex.bluetooth;

/** What an AcceptTask reports. */
enum ProgressState {
    INIT, OFF, ERROR_CREATE_SOCKET, ERROR_ACCEPT, ACCEPTING, CONNECTED, DISCONNECTED
}
