/*
 * Adapts a connected BluetoothSocket to StreamOwner. The stream methods return the socket's own
 * streams, so closing the transport closes the socket and with it both streams.
 */
package com.dordadex.pbmain;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StreamOwner;

/**
 * The streams of a connected Bluetooth socket, for an OBEX session.
 */
public class SocketTransport implements StreamOwner {
    private final BluetoothSocket socket;

    public SocketTransport(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
