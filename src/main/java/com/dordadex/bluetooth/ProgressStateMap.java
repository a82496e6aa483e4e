/*
 * Maps each ProgressState ordinal to a fixed case number from 1 to 7, so the switch in
 * AcceptTask.onProgressUpdate does not depend on the enum's declaration order. Entries left unset
 * stay 0 and reach that switch's default, and each NoSuchFieldError catch lets the class load even
 * if a constant is absent at runtime.
 */
package com.dordadex.bluetooth;

class ProgressStateMap {
    static final int[] ordinalMap = new int[ProgressState.values().length];

    static {
        try {
            ordinalMap[ProgressState.INIT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ProgressState.OFF.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ProgressState.ERROR_CREATE_SOCKET.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ProgressState.ERROR_ACCEPT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ProgressState.ACCEPTING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ProgressState.CONNECTED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ProgressState.DISCONNECTED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
    }
}
