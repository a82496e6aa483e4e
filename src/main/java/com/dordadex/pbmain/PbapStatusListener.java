/*
 * Bridges property change events from the PBAP server, which need not arrive on the UI thread, to
 * the UI thread by posting itself as the Runnable that refreshes the summary.
 */
package com.dordadex.pbmain;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Receives changes of the PBAP server's state and refreshes its summary on the UI thread.
 *
 */
class PbapStatusListener implements PropertyChangeListener, Runnable {
    final MainActivity activity;

    PbapStatusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        activity.runOnUiThread(this);
    }

    @Override
    public void run() {
        MainActivity.refreshPbapSummary(activity);
    }
}
