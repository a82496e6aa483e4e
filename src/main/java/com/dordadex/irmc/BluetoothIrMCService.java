/*
 * Runs the IrMC Sync server as a Bluetooth RFCOMM service and mirrors its lifecycle into the
 * shared IrMC status object. The base server service drives the flow: it checks isSupported, opens
 * the listening socket through listen, reports each connection through onSocketConnected and then
 * hands it to handleConnection, and reports listening, retries, errors and disconnects through the
 * callbacks. Each connection runs one blocking session of IrmcCommandHandler over a
 * SocketTransport. onSocketConnected records the device name and time, and notifyStatus later
 * appends them to the listening and disconnected messages.
 */
package com.dordadex.irmc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.dordadex.bluetooth.BluetoothServerService;
import com.dordadex.pbmain.PbapConfig;
import com.dordadex.pbmain.ServiceHolder;
import com.dordadex.pbmain.ServiceState;
import com.dordadex.pbmain.SocketTransport;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import unnamed.ConnectionHandler;

/** The IrMC Sync server: serves the phonebook to IrMC clients, one session per connection. */
public class BluetoothIrMCService extends BluetoothServerService {
    /**
     * Service record UUID registered with the RFCOMM listener in listen.
     */
    public static final UUID serviceUuid = UUID.fromString("00001104-0000-1000-8000-00805f9b34fb");
    /**
     * Created when the service object is built, so it is bound to that thread's Looper; every
     * session's IrmcCommandHandler gets this same handler.
     */
    private final Handler uiHandler = new Handler();

    /** Flow value read by IrmcCommandHandler. */
    public static String getState() {
        return "";
    }

    /**
     * Every status call goes through ServiceHolder, so ServiceHolder must be initialised before
     * any of these callbacks run.
     */
    private static ServiceState status() {
        return ServiceHolder.getIrmcService();
    }

    @Override
    public void onCreate() {
        // ServiceHolder is initialised before the base class starts, because the callbacks it
        // triggers read status().
        ServiceHolder.init(getApplicationContext());
        super.onCreate();
        PbapConfig.get(this);
    }

    @Override
    protected boolean isSupported() {
        // Both conditions are required: the base class must support the platform and the IrMC
        // status must be enabled.
        return super.isSupported() && status().isEnabled();
    }

    @Override
    protected BluetoothServerSocket listen(BluetoothAdapter adapter) throws IOException {
        return adapter.listenUsingRfcommWithServiceRecord("IrMC Sync", serviceUuid);
    }

    @Override
    protected void handleConnection(BluetoothSocket socket, BluetoothDevice device) {
        // When the configuration is disabled the connection is dropped without a session.
        if (!PbapConfig.get(this).isEnabled())
            return;
        try {
            ConnectionHandler session = new ConnectionHandler(new SocketTransport(socket),
                    new IrmcCommandHandler(uiHandler, this), null);
            // Blocks until the session ends; close runs only after a normal return, and an
            // IOException is logged instead.
            session.run();
            session.close();
        } catch (IOException e) {
            Log.e("BluetoothIrMCService", "session failed", e);
        }
    }

    private void notifyStatus(String text) {
        // The value holds the last connected device's name, as set in onSocketConnected; while
        // none is recorded the message stays unchanged.
        String last = status().getValue();
        if (last != null)
            text += getString(R.string.state_last_connected, last,
                    DateFormat.getDateTimeInstance().format(status().getDate()));
        status().updateMessage(text);
    }

    @Override
    protected void showRetry(int retryCount) {
        status().updateMessage(getString(R.string.state_retrying, retryCount, 5));
    }

    @Override
    protected void onSocketConnected(BluetoothSocket socket) {
        BluetoothDevice device = socket.getRemoteDevice();
        // Falls back to the hardware address when the remote device reports no name.
        String name = device.getName();
        if (name == null)
            name = device.getAddress();
        status().updateMessage(getString(R.string.state_connected, name));
        // The name and time recorded here feed the "last connected" suffix that notifyStatus adds
        // later.
        status().setValue(name);
        status().setDate(new Date());
    }

    @Override
    protected void onListening() {
        notifyStatus(getString(R.string.state_listen));
    }

    @Override
    protected void onIdle() {
        status().updateMessage(getString(R.string.state_none));
    }

    @Override
    protected void onStopped() {
        status().updateMessage(getString(R.string.state_none));
    }

    @Override
    protected void onError() {
        status().updateMessage(getString(R.string.state_error));
    }

    @Override
    protected void onDisconnected() {
        notifyStatus(getString(R.string.state_disconnected));
    }
}
