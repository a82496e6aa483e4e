/*
 * A TimerTask that calls the service backend's refresh up to three times, sleeping 3.3 seconds
 * after each call. A non-null cached state stops it after the first call, and any exception, such
 * as an interrupted sleep, silently ends the run.
 */
package com.dordadex.pbap;

import java.util.TimerTask;

class RefreshTask extends TimerTask {
    final BluetoothPbapService service;

    RefreshTask(final BluetoothPbapService service) {
        this.service = service;
    }

    @Override
    public void run() {
        final int[] cachedState = BluetoothPbapService.getCachedState();
        int i = 0;
        try {
            while (i < 3) {
                BluetoothPbapService.getBackend(this.service).refresh();
                Thread.sleep(3300L);
                if (cachedState != null) {
                    break;
                }
                ++i;
            }
        } catch (Exception ignored) {
        }
    }
}
