/*
 * Runs a started service that keeps an accept task running while the Bluetooth adapter is enabled.
 * Adapter state broadcasts and contact changes are turned into intents carrying EXTRA_ACTION and
 * passed to handleIntent, the same entry that onStartCommand uses. That entry starts listening
 * when the adapter is on and no task exists. Leaving the stateReceiver or onDestroy stops the
 * task. The package-private hooks, called from the accept side, forward to the abstract callbacks
 * the subclass implements. acceptTask and wakeLock are shared with code in this package through
 * static accessors.
 */
package com.dordadex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.dordadex.pbmain.ServiceHolder;
import com.dordadex.pbmain.ServiceUtils;

import java.io.IOException;

/**
 * A Bluetooth server: listens while Bluetooth is on, hands each connection to the subclass and
 * reports its progress through the subclass's hooks.
 */
public abstract class BluetoothServerService extends Service {
    /** Extra of the intents this service hands itself: what happened (an intent action). */
    public static final String EXTRA_ACTION = "com.dordadex.irmc.extra.ACTION";

    /**
     * Non-null while listening: isListening tests it, startListening sets it and stopListening
     * clears it.
     */
    private AcceptTask acceptTask;
    private PowerManager.WakeLock wakeLock;

    /**
     * On STATE_TURNING_OFF or STATE_OFF the task is stopped first. Every state change is then
     * forwarded, which starts listening again only once the adapter reports enabled.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF)
                stopListening();
            // A copy is forwarded, so adding EXTRA_ACTION does not change the broadcast's own
            // intent.
            forward(new Intent(intent));
        }
    };

    /**
     * The handler on the main looper makes onChange run on the main thread. A contacts change is
     * passed on as ACTION_PROVIDER_CHANGED.
     */
    private final ContentObserver contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            forward(new Intent(Intent.ACTION_PROVIDER_CHANGED));
        }
    };

    public static void initialize(Context context) {
        ServiceHolder.init(context.getApplicationContext());
    }

    public static void launch(Context context, Class<?> cls) {
        context.startService(new Intent(context, cls));
    }

    public static boolean stopServiceIfRunning(Context context, Class<?> cls) {
        ComponentName running = ServiceUtils.findRunningService(context, cls.getName());
        return ServiceUtils.stopRunningService(context, running);
    }

    public static BluetoothAdapter getAdapter(BluetoothServerService service) {
        BluetoothManager manager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no BluetoothManager; isSupported and onAcceptTaskFinished treat
        // a null adapter as Bluetooth being off.
        return manager == null ? null : manager.getAdapter();
    }

    static boolean isWakeLockEnabled(BluetoothServerService service) {
        // Reads the "wake_lock" preference, which is false when unset.
        return PreferenceManager.getDefaultSharedPreferences(service).getBoolean("wake_lock", false);
    }

    /**
     * These static accessors let code in this package read and replace the private task and wake
     * lock.
     */
    static PowerManager.WakeLock getWakeLock(BluetoothServerService service) {
        return service.wakeLock;
    }

    static void setWakeLock(BluetoothServerService service, PowerManager.WakeLock lock) {
        service.wakeLock = lock;
    }

    static AcceptTask getAcceptTask(BluetoothServerService service) {
        return service.acceptTask;
    }

    static void setAcceptTask(BluetoothServerService service, AcceptTask task) {
        service.acceptTask = task;
    }

    /** Flow value: non-zero keeps the accept loop going. */
    static int getLoopFlag() {
        return 1;
    }

    /** Flow value: zero lets socket creation retry. */
    static int getRetryFlag() {
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        try {
            // Passing true watches descendant URIs too. Without contacts permission the
            // SecurityException is swallowed and only the Bluetooth receiver is active.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    contactsObserver);
        } catch (SecurityException e) {
            // no contacts to watch
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service. An empty intent is
        // used instead so that handleIntent can still start listening. START_STICKY asks for that
        // restart.
        handleIntent(intent != null ? intent : new Intent());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stateReceiver);
        getContentResolver().unregisterContentObserver(contactsObserver);
        // Runs after both unregister calls, so no later broadcast or contact change can start a
        // new task. The wake lock is released last, if one was set.
        stopListening();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    private void forward(Intent intent) {
        // Copies the action into EXTRA_ACTION for handleIntent overrides to read.
        intent.putExtra(EXTRA_ACTION, intent.getAction());
        handleIntent(intent);
    }

    /** Starts listening when not yet listening and the server can run. */
    protected void handleIntent(Intent intent) {
        if (isSupported() && !isListening())
            startListening();
    }

    protected boolean checkReady() {
        return true;
    }

    protected boolean isSupported() {
        BluetoothAdapter adapter = getAdapter(this);
        return adapter != null && adapter.isEnabled();
    }

    protected boolean isListening() {
        return acceptTask != null;
    }

    protected void startListening() {
        // When checkReady fails, no task is made, so isListening stays false and the next intent
        // tries again.
        if (!checkReady()) {
            onError();
            return;
        }
        acceptTask = new AcceptTask(this);
        // THREAD_POOL_EXECUTOR runs the blocking accept work beside other AsyncTasks instead of
        // queuing it on the serial default executor.
        acceptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopListening() {
        AcceptTask task = acceptTask;
        if (task == null)
            return;
        // The field is cleared before stopping, so a second call returns at the null check and
        // isListening is already false when onStopped runs.
        acceptTask = null;
        task.stop();
        task.cancel(true);
        onStopped();
    }

    BluetoothServerSocket openServerSocket(BluetoothAdapter adapter) throws IOException {
        return listen(adapter);
    }

    /** Runs on the accept thread before the server socket is made. */
    void prepare() {
        // A pool thread has no looper. Preparing one lets code on it create Handlers, and the
        // check avoids preparing twice, which would throw.
        if (Looper.myLooper() == null)
            Looper.prepare();
    }

    void onInit() {
        onIdle();
    }

    void onOff() {
        onStopped();
    }

    void onCreateSocketError(int attempt) {
        // The shown count is one more than attempt, so attempt 0 shows 1.
        showRetry(attempt + 1);
    }

    void onAcceptError() {
        onError();
    }

    void onAccepting() {
        onListening();
    }

    void onConnected(BluetoothSocket socket) {
        onSocketConnected(socket);
    }

    void onAcceptTaskFinished() {
        // A task that ends while the adapter is still enabled is reported as an error. With the
        // adapter off or missing, it is a normal stop.
        BluetoothAdapter adapter = getAdapter(this);
        if (adapter != null && adapter.isEnabled())
            onError();
        else
            onStopped();
    }

    /**
     * Makes the server socket to accept on; openServerSocket delegates here.
     */
    protected abstract BluetoothServerSocket listen(BluetoothAdapter adapter) throws IOException;

    /** Serves one connection; runs on the accept thread. */
    protected abstract void handleConnection(BluetoothSocket socket, BluetoothDevice device);

    protected abstract void showRetry(int retryCount);

    protected abstract void onSocketConnected(BluetoothSocket socket);

    protected abstract void onListening();

    protected abstract void onIdle();

    protected abstract void onStopped();

    protected abstract void onError();

    protected abstract void onDisconnected();
}
