/*
 * Keeps one pbap status and one irmc service for the whole process, both built and reset together
 * on the first init call. The getters throw NullPointerException until init has run.
 */
package com.dordadex.pbmain;

import android.content.Context;

import com.dordadex.irmc.IrmcService;
import com.dordadex.pbap.PbapStatus;

/**
 * Holds the pbap and irmc state objects, created once on first initialization.
 *
 */
public class ServiceHolder {
    private static PbapStatus pbapService;
    private static IrmcService irmcService;
    private static boolean initialized = false;

    /**
     * Synchronized so that concurrent first calls create only one pair; later calls ignore their
     * context.
     */
    public synchronized static void init(Context context) {
        if (!initialized) {
            pbapService = new PbapStatus(context);
            pbapService.reset(context);
            irmcService = new IrmcService(context);
            irmcService.reset(context);
            initialized = true;
        }
    }

    public static PbapStatus getPbapService() {
        if (pbapService == null) throw new NullPointerException();
        return pbapService;
    }

    /**
     * Returns the irmc object through its ServiceState base type.
     */
    public static ServiceState getIrmcService() {
        if (irmcService == null) throw new NullPointerException();
        return irmcService;
    }
}
