/*
 * Binds to the plugin app's service and keeps the connection state under the object's lock. open
 * starts an asynchronous bind; onServiceConnected later stores the plugin and wakes waiters.
 * getPlugin blocks briefly off the main thread until that happens. getTransliterator asks the
 * plugin once for a transliterator and caches it until the connection changes. close unbinds and
 * drops both references.
 */
package com.dordadex.icu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

/**
 * Connects to the service of the transliteration plugin app and gives its transliterator.
 */
public class TransliteratorHelper implements TransliteratorPluginProvider, ServiceConnection {
    /** the plugin app */
    public static final String PLUGIN_PACKAGE = "com.dordadex.translit";
    /** the action its service answers */
    public static final String PLUGIN_ACTION = ITransliteratorPlugin.Stub.DESCRIPTOR;

    private static final String TAG = "Translit";
    /**
     * At most this many milliseconds (one second) getPlugin waits for onServiceConnected.
     */
    private static final long CONNECT_WAIT = 1000;

    private final Context context;
    private ITransliteratorPlugin plugin;
    private ITransliterator transliterator;
    private boolean bound;
    /**
     * True from a successful bind until the connection arrives or getPlugin has waited once;
     * getPlugin waits only while it is set.
     */
    private boolean connecting;

    public TransliteratorHelper(Context context) {
        this.context = context;
    }

    /**
     * binds to the plugin's service; it connects later, on the main thread
     */
    public synchronized void open() {
        if (bound)
            return;
        Intent intent = new Intent(PLUGIN_ACTION).setPackage(PLUGIN_PACKAGE);
        try {
            // bindService returns false when no service matches. bound stays false, and getPlugin
            // then returns null at once.
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "bind", e);
        }
        connecting = bound;
    }

    public synchronized void close() {
        if (bound)
            context.unbindService(this);
        bound = false;
        connecting = false;
        plugin = null;
        transliterator = null;
    }

    /**
     * @return the plugin's service; off the main thread it waits a moment for the connection
     */
    @Override
    public synchronized ITransliteratorPlugin getPlugin() {
        // The main thread never waits, because onServiceConnected runs there and could not run
        // while that thread is blocked. Elsewhere, wait releases the lock so that the callback can
        // enter.
        if (connecting && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                wait(CONNECT_WAIT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Cleared after one wait, even on timeout, so later calls do not wait again.
            connecting = false;
        }
        return plugin;
    }

    /**
     * @return the plugin's transliterator, null without the plugin
     */
    public synchronized ITransliterator getTransliterator() {
        if (transliterator == null) {
            ITransliteratorPlugin p = getPlugin();
            if (p != null) {
                try {
                    // Made once and cached until a new connection, a disconnect or close clears
                    // it.
                    transliterator = p.createTransliterator();
                } catch (RemoteException e) {
                    Log.e(TAG, "create", e);
                }
            }
        }
        return transliterator;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        plugin = ITransliteratorPlugin.Stub.asInterface(service);
        // A new connection drops the cached transliterator, which came from the previous service.
        transliterator = null;
        connecting = false;
        notifyAll();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // bound stays true because the binding remains, and onServiceConnected runs again if the
        // service comes back.
        plugin = null;
        transliterator = null;
    }
}
