/*
 * Holds at most one ProcessOutputThread at a time, and every access to that field takes the
 * runner's lock, including the static setOutputThread.
 */
package com.dordadex.pbmain;

import java.util.regex.Pattern;

/**
 * Runs a process and writes its (filtered) output into a file, in a ProcessOutputThread, until
 * it is stopped.
 *
 */
class ProcessRunner {
    private ProcessOutputThread outputThread;

    synchronized boolean isActive() {
        return outputThread != null;
    }

    /**
     * starts the command, stopping the one running before
     *
     * @return true if the output file could be opened and the command was started
     */
    synchronized boolean start(String[] command, String outputFileName, Pattern filter) {
        // Stopping first drops the earlier thread, so only one is ever held.
        stop();
        ProcessOutputThread thread = new ProcessOutputThread(this);
        // On failure the field stays null, because stop has already cleared it, and isActive
        // reports false.
        if (!thread.open(command, outputFileName, filter))
            return false;
        outputThread = thread;
        thread.start();
        return true;
    }

    synchronized void stop() {
        if (outputThread != null) {
            outputThread.stopProcess();
            outputThread = null;
        }
    }

    static void setOutputThread(ProcessRunner runner, ProcessOutputThread thread) {
        synchronized (runner) {
            runner.outputThread = thread;
        }
    }
}
