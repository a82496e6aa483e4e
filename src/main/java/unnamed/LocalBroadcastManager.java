/*
 * Delivers intents to the receivers registered with one process-wide instance, without going
 * through the system. Registration keeps one filter per receiver in registration order.
 * sendBroadcast matches receivers under the lock and posts each delivery to the main looper, so
 * onReceive always runs later, on the main thread.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends broadcasts to the receivers registered inside this process only. */
public final class LocalBroadcastManager {
    /**
     * One instance per process, created from the application context on the first getInstance
     * call.
     */
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<BroadcastReceiver, IntentFilter>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null)
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering the same receiver again replaces its filter.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Delivers the intent on the main thread to each receiver whose filter matches it. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<BroadcastReceiver>();
        synchronized (this) {
            // IntentFilter.match returns a negative value when there is no match; the intent's
            // type is resolved through the content resolver for the comparison.
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet())
                if (entry.getValue().match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
                    matching.add(entry.getKey());
        }
        // Posting happens outside the lock, so a receiver unregistered after matching still gets
        // this intent.
        for (final BroadcastReceiver receiver : matching)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceive(context, intent);
                }
            });
        // True means at least one receiver matched, not that any receiver has run yet.
        return !matching.isEmpty();
    }
}
