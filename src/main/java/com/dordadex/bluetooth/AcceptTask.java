/*
 * Runs a Bluetooth server accept loop on a background thread for BluetoothServerService.
 * doInBackground prepares the service and opens a server socket with up to five attempts. It then
 * blocks in accept, passes each connected socket to the service's handleConnection, and closes
 * that socket afterwards, holding a wake lock during the connection when the service enables it.
 * Each step is reported through publishProgress, and onProgressUpdate forwards it on the main
 * thread to the matching service callback. stop may be called from another thread: it clears
 * running and closes both sockets, so a blocked accept fails and the loop exits.
 */
package com.dordadex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

class AcceptTask extends AsyncTask<Void, ProgressEvent, Void> {

    /**
     * Log tags, log messages and the arguments passed to getSystemService and newWakeLock, filled
     * once by the static block below and read only by index.
     */
    private static final String[] messages;

    static {
        // Decodes the message table from two XOR-masked parts whose entries are separated by their lengths
        String[] decoded = new String[10];
        // Next free slot in decoded; ten entries are produced in total, matching the highest index
        // used, 9.
        int count = 0;
        String encoded = "b\016\006\035zl>x\017\002\021.l\034h\020\004\r)q<+\017\016\0146z)+\017\004\035+z/+\032\n\027,z?\025h\020\004\r)q<+\017\004\035+z/+\032\n\027,z?\013b\022\037\0332m.{\010\016\032\rj\037\010\0330k{m\035\002\022%{\005{\023\034\0332\025h\020\004\r)q<+\017\004\035+z/+\032\n\027,z?";
        int encodedLength = encoded.length();
        // The first part of the first string is 13 chars long and is unmasked with key 87.
        int partLength = 13;
        int key = 87;
        // Set once the second string is being read, so running out of that string ends the loop
        // instead of switching again.
        boolean lastPart = false;
        int end = -1;
        while (true) {
            int start = end + 1;
            char[] chars = encoded.substring(start, start + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats every seven chars, so index 0 and index 7 both use 92; each
                // char is XORed with both the key and the mask.
                switch (index % 7) {
                    case 0:
                        mask = 92;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 23;
                        break;
                    case 5:
                        mask = 72;
                        break;
                    default:
                        mask = 12;
                        break;
                }
                chars[index] = (char) (key ^ mask ^ chars[index]);
                index++;
            } while (index < chars.length);
            // Interned so equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            end = start + partLength;
            // The char right after each part is not decoded; its code value is the length of the
            // next part, and start = end + 1 skips over it.
            if (end < encodedLength) {
                partLength = encoded.charAt(end);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            // When the first string runs out, decoding moves to this second string with its own
            // first length of 22 and key 52; end is reset so the next start is 0.
            encoded = "\013mm|W\025V\017?{r@\027]\034?n|J\020]\014\n)|kxS\010l\tlc\n)|kxS\010l\tlc";
            encodedLength = encoded.length();
            partLength = 22;
            key = 52;
            end = -1;
        }
        messages = decoded;
    }

    /**
     * Owner of the shared state: adapter, wake lock, flags and the current task reference are all
     * read and written through its static accessors.
     */
    final BluetoothServerService service;
    /**
     * Shared with stop so a concurrent stop can close it and unblock accept.
     */
    private BluetoothServerSocket serverSocket;

    /**
     * Volatile because stop runs on another thread and may close this socket while
     * handleConnection is using it.
     */
    private volatile BluetoothSocket socket;

    /**
     * Cleared by stop; checked before each socket-creation attempt and each accept.
     */
    volatile boolean running = true;

    AcceptTask(BluetoothServerService service) {
        this.service = service;
    }

    /**
     * Returns the first server socket that opens, trying up to five times with three seconds
     * between attempts. After each failure it publishes ERROR_CREATE_SOCKET with the zero-based
     * attempt number. It returns null when stopped, when the sleep is interrupted, when all
     * attempts fail, or after the first failed wait if the retry flag is nonzero.
     */
    private BluetoothServerSocket createServerSocket() {
        int i;
        i = BluetoothServerService.getRetryFlag();
        this.serverSocket = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            if (!this.running) {
                return null;
            }
            try {
                this.serverSocket = this.service.openServerSocket(BluetoothServerService.getAdapter(this.service));
                return this.serverSocket;
            } catch (IOException e) {
                Log.e(messages[8], messages[7], e);
            }
            publishProgress(new ProgressEvent[]{new ProgressEvent(
                    ProgressState.ERROR_CREATE_SOCKET, attempt)});
            try {
                Thread.sleep(3000);
                if (i != 0) {
                    return null;
                }
            } catch (InterruptedException e2) {
                Log.e(messages[9], messages[3], e2);
                return null;
            }
        }
        return null;
    }

    /**
     * Creates a lock only when the service enables it and none is held, so repeated connections
     * never stack locks; setReferenceCounted(false) means one release frees it however many times
     * it was acquired.
     */
    private void acquireWakeLock() {
        if (BluetoothServerService.isWakeLockEnabled(this.service)
                && BluetoothServerService.getWakeLock(this.service) == null) {
            PowerManager powerManager = (PowerManager) this.service.getSystemService(messages[5]);
            // Level 1 is the value of PowerManager.PARTIAL_WAKE_LOCK.
            BluetoothServerService.setWakeLock(this.service, powerManager.newWakeLock(1,
                    messages[0]));
            BluetoothServerService.getWakeLock(this.service).setReferenceCounted(false);
            BluetoothServerService.getWakeLock(this.service).acquire();
        }
    }

    /**
     * Clearing the reference after release lets the next connection create a fresh lock.
     */
    private void releaseWakeLock() {
        if (BluetoothServerService.getWakeLock(this.service) != null) {
            BluetoothServerService.getWakeLock(this.service).release();
            BluetoothServerService.setWakeLock(this.service, null);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        BluetoothDevice remoteDevice;
        BluetoothServerSocket server;
        BluetoothSocket accepted;
        int i;
        publishProgress(new ProgressEvent[]{new ProgressEvent(
                ProgressState.INIT)});
        // Read once per run; when it is zero the loop ends after the first handled connection.
        i = BluetoothServerService.getLoopFlag();
        this.service.prepare();
        server = this.serverSocket = createServerSocket();
        // No server socket: returns without an OFF event, though onPostExecute still runs.
        if (server == null) {
            return null;
        }
        // The loop also ends when the Bluetooth adapter is switched off.
        while (this.running && BluetoothServerService.getAdapter(this.service).isEnabled()) {
            try {
                publishProgress(new ProgressEvent[]{new ProgressEvent(
                        ProgressState.ACCEPTING)});
                // Stored in the field so stop can close it while the connection is being handled.
                accepted = this.socket = server.accept();
            } catch (IOException e) {
                // An IOException while running is a real accept failure; after stop it is the
                // expected result of closing the server socket, and only OFF is reported.
                if (this.running) {
                    Log.e(messages[9], messages[4], e);
                    publishProgress(new ProgressEvent[]{new ProgressEvent(
                            ProgressState.ERROR_ACCEPT)});
                    if (i != 0) {
                        return null;
                    }
                }
                publishProgress(new ProgressEvent[]{new ProgressEvent(
                        ProgressState.OFF)});
                return null;
            }
            acquireWakeLock();
            remoteDevice = accepted.getRemoteDevice();
            publishProgress(new ProgressEvent[]{new ProgressEvent(
                    ProgressState.CONNECTED, accepted)});
            // Blocks the background thread until the connection ends; DISCONNECTED is reported
            // only after it returns.
            this.service.handleConnection(accepted, remoteDevice);
            publishProgress(new ProgressEvent[]{new ProgressEvent(
                    ProgressState.DISCONNECTED)});
            releaseWakeLock();
            try {
                // stop may already have closed and cleared the socket, hence the null check.
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (IOException e2) {
                Log.e(messages[9], messages[2], e2);
            }
            this.socket = null;
            if (i == 0) {
                break;
            }
        }
        publishProgress(new ProgressEvent[]{new ProgressEvent(
                ProgressState.OFF)});
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread and clears the service's reference only if it still points to
        // this task, so a newer task that replaced it is left alone.
        if (BluetoothServerService.getAcceptTask(this.service) == this) {
            BluetoothServerService.setAcceptTask(this.service, null);
            this.service.onAcceptTaskFinished();
        }
    }

    @Override
    protected void onProgressUpdate(ProgressEvent... values) {
        int flag;
        flag = BluetoothServerService.getLoopFlag();
        // Only the first event of each batch is read. ordinalMap turns the state into a case
        // number from 1 to 7, and an unmapped state gives 0 and hits default.
        switch (ProgressStateMap.ordinalMap[values[0].state.ordinal()]) {
            case 1:
                this.service.onInit();
                if (flag != 0) {
                    break;
                }
            case 2:
                this.service.onOff();
                if (flag != 0) {
                    break;
                }
            case 3:
                this.service.onCreateSocketError(values[0].arg);
                if (flag != 0) {
                    break;
                }
            case 4:
                this.service.onAcceptError();
                if (flag != 0) {
                    break;
                }
            case 5:
                this.service.onAccepting();
                if (flag != 0) {
                    break;
                }
            case 6:
                this.service.onConnected(values[0].socket);
                if (flag != 0) {
                    break;
                }
            case 7:
                this.service.onDisconnected();
                break;
            default:
                break;
        }
    }

    public void stop() {
        this.running = false;
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                Log.e(messages[9], messages[6], e);
            }
            this.socket = null;
        }
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException e2) {
                Log.e(messages[9], messages[1], e2);
            }
            this.serverSocket = null;
        }
    }
}
