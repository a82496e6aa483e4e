/*
 * Runs the PBAP and IrMC Bluetooth server services on Robolectric's Bluetooth shadows and follows
 * them through the messages their ServiceState reports. setUp enables the adapter and resets both
 * states, and record collects every message. serverSocket and idleUntil poll by idling the main
 * looper and sleeping, and serverSocket reads private fields by reflection to find the accept
 * task's socket. connect simulates a car kit and checks that the status names it, stores it with a
 * date and ends disconnected without any byte sent back. Other tests cover Bluetooth turning off
 * and on, a shutdown broadcast stopping both services, and the stored backend choice being remade
 * after an app version change.
 */
package com.dordadex.pbap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dordadex.bluetooth.BluetoothServerService;
import com.dordadex.irmc.BluetoothIrMCService;
import com.dordadex.irmc.R;
import com.dordadex.pbmain.ServiceHolder;
import com.dordadex.pbmain.ServiceState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContactsProviderStub;

/** The PBAP and IrMC servers on Robolectric's Bluetooth shadows (licence refused: no session is served). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServicesTest {
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Filled by listener callbacks and read by the polling loops below.
     */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ServiceHolder.init(app);
        ServiceHolder.getPbapService().reset(app);
        ServiceHolder.getIrmcService().reset(app);
    }

    private void record(ServiceState state) {
        // Records the message text at the moment of each state change, so a poll can find a
        // message that has already been replaced.
        state.addListener("state", e -> messages.add(state.getMessage(app)));
    }

    /**
     * getDeclaredField sees only fields declared on c itself, so callers pass the declaring class
     * rather than a subclass.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Idles the main looper until the service's accept task has its server socket. */
    private BluetoothServerSocket serverSocket(BluetoothServerService service) throws Exception {
        // Polls up to 500 rounds of 10 ms, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The accept task's class is taken from the object itself, since its type is not named
            // here.
            Object task = field(service, BluetoothServerService.class, "acceptTask");
            Object socket = task == null ? null : field(task, task.getClass(), "serverSocket");
            // The loop requires both the socket and the listen message, so the state has caught up
            // before the socket is returned.
            if (socket != null && messages.stream().anyMatch(m -> m.startsWith(app.getString(R.string.state_listen))))
                return (BluetoothServerSocket) socket;
            Thread.sleep(10);
        }
        throw new AssertionError("not listening: " + messages);
    }

    /** Idles the main looper until a status message starts with the prefix; returns that message. */
    private String idleUntil(String prefix) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every message recorded so far is scanned, so an older match also counts; tests clear
            // messages when they need a fresh one.
            for (String m : messages)
                if (m.startsWith(prefix))
                    return m;
            Thread.sleep(10);
        }
        throw new AssertionError(prefix + " not in " + messages);
    }

    /** A car kit connects: the status names it, stores it with the date, then tells the last connection. */
    private void connect(BluetoothServerService service, ServiceState state) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Car Kit");
        BluetoothSocket socket = shadowOf(serverSocket(service)).deviceConnected(device);
        // an OBEX CONNECT, unanswered while the licence is refused
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {(byte) 0x80, 0, 7, 0x10, 0, 0x10, 0});
        String disconnected = idleUntil(app.getString(R.string.state_disconnected));
        // No byte was written back to the kit.
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
        assertTrue(messages.toString(), messages.contains(app.getString(R.string.state_connected, "Car Kit")));
        assertEquals("Car Kit", state.getValue());
        assertTrue(disconnected.contains("Car Kit"));
        // The stored date lies within the last minute.
        assertTrue(System.currentTimeMillis() - state.getDate().getTime() < 60000);
    }

    @Test
    public void pbapServerListensTakesConnectionAndFollowsBluetooth() throws Exception {
        PbapStatus state = ServiceHolder.getPbapService();
        record(state);
        BluetoothPbapService service = Robolectric.buildService(BluetoothPbapService.class).create().startCommand(0, 1).get();
        serverSocket(service);
        // Once the service listens, the current message is exactly the listen text.
        assertEquals(app.getString(R.string.state_listen), state.getMessage(app));
        connect(service, state);

        // Messages are cleared so that idleUntil waits for the messages caused by this state
        // change, not older ones.
        messages.clear();
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idleUntil(app.getString(R.string.state_none));
        // After STATE_OFF the service holds no accept task.
        assertNull(field(service, BluetoothServerService.class, "acceptTask"));

        messages.clear();
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Turning Bluetooth back on makes the service listen again.
        serverSocket(service);
        service.onDestroy();
    }

    @Test
    public void irmcServerTakesConnection() throws Exception {
        ServiceState state = ServiceHolder.getIrmcService();
        record(state);
        BluetoothIrMCService service = Robolectric.buildService(BluetoothIrMCService.class).create().startCommand(0, 1).get();
        // connect waits for the IrMC service's server socket itself.
        connect(service, state);
        service.onDestroy();
    }

    @Test
    public void shutdownStopsBothRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> c : Arrays.asList(BluetoothPbapService.class, BluetoothIrMCService.class)) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            running.add(info);
        }
        // Both services are reported as running; after the shutdown broadcast each must have been
        // stopped, in list order.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(running.get(0).service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(running.get(1).service, shadowOf(app).getNextStoppedService().getComponent());
    }

    /**
     * Stores a fallback choice with the current build fingerprint and the given app version,
     * builds the service with create only, and returns the backend that checkReady settled on.
     */
    private PbapBackend backendWithStoredChoice(int version) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        prefs.putString("pbap_backend", "fallback").putString("pbap_fingerprint", Build.FINGERPRINT)
                .putInt("pbap_version", version).commit();
        BluetoothPbapService service = Robolectric.buildService(BluetoothPbapService.class).create().get();
        assertTrue(service.checkReady());
        return BluetoothPbapService.getBackend(service);
    }

    @Test
    public void changedAppVersionMakesEnsureBackendChooseAnew() throws Exception {
        ContactsProviderStub.install(app);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        assertTrue(backendWithStoredChoice(version) instanceof FallbackPbapBackend);
        // With the same fingerprint but version plus one, the stored choice no longer applies: the
        // system backend is chosen and stored together with the current version.
        assertTrue(backendWithStoredChoice(version + 1) instanceof SystemPbapBackend);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("system", prefs.getString("pbap_backend", null));
        assertEquals(version, prefs.getInt("pbap_version", -1));
    }
}
