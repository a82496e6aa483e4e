package com.dordadex.icu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PatternMatcher;

/**
 * Watches the transliteration plugin app being installed or removed and lets the
 * activity show it (see {@link #update(boolean)}).
 */
public abstract class Updater extends BroadcastReceiver {
    protected final Activity activity;
    private final Context context;
    /**
     * Guards start and stop, so the receiver is registered at most once and never unregistered
     * twice, which would throw.
     */
    private boolean started;

    public Updater(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void start() {
        if (started)
            return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // The scheme-specific part of a package URI is the package name, so only the plugin app's
        // add and remove broadcasts match.
        filter.addDataSchemeSpecificPart(TransliteratorHelper.PLUGIN_PACKAGE, PatternMatcher.PATTERN_LITERAL);
        context.registerReceiver(this, filter);
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void stop() {
        if (!started)
            return;
        context.unregisterReceiver(this);
        started = false;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The install state is looked up fresh instead of taken from the action, so an update that
        // sends REMOVED then ADDED ends on installed.
        update(isInstalled());
    }

    /**
     * @return whether the plugin app is installed
     */
    public boolean isInstalled() {
        try {
            // Flag 0 asks for no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(TransliteratorHelper.PLUGIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * called on the main thread when the plugin app was installed or removed
     */
    protected abstract void update(boolean installed);
}
