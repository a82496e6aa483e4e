/*
 * Runs a Bluetooth server that picks a PBAP backend, opens that backend's server socket and runs
 * one ConnectionHandler session per accepted socket, reporting every state change through
 * ServiceHolder. A static initializer decodes 28 strings from two literals and parses the first as
 * the service UUID. checkReady lazily chooses the backend through ensureBackend, which either
 * reuses a name saved in default SharedPreferences or probes the candidates in selectBackend.
 * listen, and each session's responder and handler, then rely on the backend field and the shared
 * uiHandler.
 */
package com.dordadex.pbap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dordadex.bluetooth.BluetoothServerService;
import com.dordadex.irmc.R;
import com.dordadex.pbmain.PbapConfig;
import com.dordadex.pbmain.ServiceHolder;
import com.dordadex.pbmain.SocketTransport;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.UUID;

import unnamed.ConnectionHandler;

public class BluetoothPbapService extends BluetoothServerService {
     private static final String[] STRINGS;
     public static final UUID serviceUuid;
     /**
      * Handler() binds to the Looper of the thread that constructs the service; the same instance
      * is given to every session handler and responder.
      */
     private final Handler uiHandler = new Handler();
     /**
      * Null until ensureBackend runs; listen dereferences it, so listen depends on checkReady
      * having been called first.
      */
     private PbapBackend backend;
     private PbapSessionHandler sessionHandler;
     /**
      * Holds only the most recent session; runSession replaces it for every connection.
      */
     private ConnectionHandler session = null;

     static {

          String[] items = new String[28];

          int count = 0;

          String b = "DyNV5r\032\022dNV4s\005EyNV){\030DySV4{\030A/G\0047wN\026$\025'\032\024k*LZ \020\022a-\\Z(\035\022m,FZ\0131)P\034k;\004.*A\027m0\007\027(\022\nh,O\014\004+\037\026[5M\006:\027\tj\010\022(\022\nf\"K\037\036\027&\023H`,Z\020(\032\003|mA\006$\035Ha;\\\006(P'G\027a;\007\020\004+\037\026[%A\032.\033\024t1A\032=\005\002*\037\024`\010\022(\022\nf\"K\037.\025'\032\024k*LZ+\022\023a7G\033=\026He'I\004=\033\024*\"K\000 \021\010*\020|5\035;9G\013i:\016;\"\0246%\013\003p,G\000!.\004e3{\021;\010\017g&&\025'\032\024k*LZ \020\022a-\\Z(\035\022m,FZ\031,)R\nl1\033!%L\002f3\014:%\025'\032\024k*LZ+\022\023a7G\033=\026He'I\004=\033\024*&P\000;\037HW\027i \014\014\004+\037\026[!I\027\"\033\010`\014\004+\037\026[!I\027\"\033\010`\n\032&^\020a1[\035&\020\036\027&\023H`,Z\020(\032\003|mA\006$\035Ha;\\\006(P'G\027a;\007\006\0070\r\022a.\014\004+\037\026[5M\006:\027\tj\007\027(\022\nh,O\010\027&\020\022e \\\007\020\007,\r\025m,FT/\037\017h&LNi\006\0070\r\022a.\t\026(\035\ra-LNi\005\002*\037\024`";

          // cachedState starts out null; the early returns in ensureBackend, notifyStatus and
          // handleIntent are taken only while it stays null.
          setCachedState(null);

          // The mask is XORed in addition to the positional key; the first literal uses 42 and the
          // second 121.
          int mask = 42;
          int start = 0;
          int chunkLength = 36;
          // Ensures the second literal is loaded only once; after its last chunk the loop breaks.
          boolean secondPart = false;

          while (true) {
               char[] iChar = b.substring(start, start + chunkLength).toCharArray();

               int pos = 0;
               do {
                    int key;
                    switch (pos % 7)
                    {
                         case 0: key = 94; break;
                         case 1: key = 99; break;
                         case 2: key = 84; break;
                         case 3: key = 76; break;
                         case 4: key = 46; break;
                         case 5: key = 105; break;
                         default: key = 2; break;
                    }
                    iChar[pos] = (char) (mask ^ key ^ iChar[pos]);
                    pos++;
               } while (pos < iChar.length);

               items[count++] = (new String(iChar)).intern();

               start += chunkLength;
               if (start < b.length())
               {
                    // every further chunk is preceded by its length
                    chunkLength = b.charAt(start);
                    start++;
               }
               else if (!secondPart)
               {
                    // go on with the second encoded block
                    b = "evXP#\u007f\024Sr}W6`(Bh[\\4u\010DuCA6s\017T\020WxLE\010v\022I}HG'b\022In";
                    // The second literal restarts the chunk scheme with its own fixed first length
                    // of 20, after which lengths again come from the literal.
                    chunkLength = 20;
                    start = 0;
                    mask = 121;
                    secondPart = true;
               }
               else
               {
                    break;
               }
          }

          STRINGS = items;
          // UUID.fromString throws IllegalArgumentException on a malformed value, which would make
          // class initialization fail.
          serviceUuid = UUID.fromString(STRINGS[0]);
     }

     /**
      * Probes System, Contacts, Vcard and CallLog backends in that fixed order and keeps the first
      * whose isAvailable is true; FallbackPbapBackend is used without a check when none is
      * available. The chosen name is only put into the editor, and the caller commits it. The
      * first branch writes under STRINGS[13], the other branches under STRINGS[14].
      */
     private PbapBackend selectBackend(SharedPreferences.Editor editor) {
          PbapBackend candidate;
          candidate = new SystemPbapBackend(this);

          if (candidate.isAvailable()) {
               editor.putString(STRINGS[13], STRINGS[22]);
          } else {
               candidate = new ContactsPbapBackend(this);

               if (candidate.isAvailable()) {
                    editor.putString(STRINGS[14], STRINGS[20]);
               } else {
                    candidate = new VcardPbapBackend(this);

                    if (candidate.isAvailable()) {
                         editor.putString(STRINGS[14], STRINGS[7]);
                    } else {
                         candidate = new CallLogPbapBackend(this);

                         if (candidate.isAvailable()) {
                              editor.putString(STRINGS[14], STRINGS[2]);
                         } else {
                              editor.putString(STRINGS[14], STRINGS[8]);
                              candidate = new FallbackPbapBackend(this);
                         }
                    }
               }
          }
          return candidate;
     }

     /**
      * Static accessor for classes in this package; returns null before ensureBackend has run.
      */
     static PbapBackend getBackend(BluetoothPbapService service) {
          return service.backend;
     }

     /**
      * Returns at once once a backend exists, so the choice is made once per service instance.
      */
     private void ensureBackend() {
       int[] items =  BluetoothPbapService.getCachedState();
       if (backend != null) return;
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
       // The default "" matches none of the backend names compared below.
       String backendName = prefs.getString(STRINGS[14], "");
       Log.i(STRINGS[25], STRINGS[23] + backendName);
       String fingerprint = Build.FINGERPRINT;
       String savedFingerprint = prefs.getString(STRINGS[27], "");
       // getVersionCode returns 0 when the lookup fails, and the saved version also defaults to 0.
       int versionCode = getVersionCode();
       int savedVersion = prefs.getInt(STRINGS[18], 0);
       // a saved choice is only trusted for the same build and app version
       if (!fingerprint.equals(savedFingerprint) || (versionCode != savedVersion)) backendName = "";
       // A stored name constructs that backend without calling isAvailable. The return is taken
       // only while cachedState is null; otherwise control falls through to the later comparisons
       // and finally to selectBackend, which replaces the backend.
       if (backendName.equals(STRINGS[17])) {
         backend = new SystemPbapBackend(this);
         if (items == null) return;
       }
       if (backendName.equals(STRINGS[26])) {
         backend = new ContactsPbapBackend(this);
         if (items == null) return;
       }
       if (backendName.equals(STRINGS[19])) {
         backend = new CallLogPbapBackend(this);
         if (items == null) return;
       }
       if (backendName.equals(STRINGS[4])) {
         backend = new FallbackPbapBackend(this);
         if (items == null) return;
       }
       if (backendName.equals(STRINGS[24])) {
         backend = new VcardPbapBackend(this);
         if (items == null) return;
       }
       // Reached when no stored name matched; the probe result, build fingerprint and version code
       // are written together, and commit() writes them synchronously.
       SharedPreferences.Editor editor = prefs.edit();
       backend = selectBackend(editor);
       editor.putString(STRINGS[6], fingerprint);
       editor.putInt(STRINGS[3], versionCode);
       editor.commit();
     }

     /**
      * When onSocketConnected has stored a device name, the last-connected text with its date is
      * appended to the status; otherwise only the status is shown.
      */
     private void notifyStatus(String st) {
         int[] items =  BluetoothPbapService.getCachedState();
         String p = ServiceHolder.getPbapService().getValue();
         if (p != null) {
             Date d = ServiceHolder.getPbapService().getDate();
             // Formats with the default locale's date-time style.
             String date = DateFormat.getDateTimeInstance().format(d);
             p = getString(R.string.state_last_connected, p, date);
             ServiceHolder.getPbapService().updateMessage(st + p);
             if (items == null) return;
         }
         ServiceHolder.getPbapService().updateMessage(st);
     }

     /**
      * Returns 0 when the package info cannot be found, after logging the exception.
      */
     private int getVersionCode() {
        int versionCode = 0;
        try {
          versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
          Log.e(STRINGS[25], STRINGS[15], e);
        }

      return versionCode;
     }

     /**
      * Each connection gets a new session handler and responder; session.run blocks the calling
      * thread until the session ends, and close follows it.
      */
     private final void runSession(
     BluetoothSocket socket, BluetoothDevice device) throws IOException {
       sessionHandler = new PbapSessionHandler(uiHandler, this);
       PbapResponder r;
       // The responder's flags are reset while holding the service's monitor.
       synchronized (this) {
         r = new PbapResponder(uiHandler);
         r.setStopped(false);
         r.setInterrupted(false);
       }
       SocketTransport tr = new SocketTransport(socket);
       session = new ConnectionHandler(tr, sessionHandler, r);
       session.run();
       session.close();
     }

     /**
      * Assigned only through setCachedState; the static initializer sets it to null.
      */
     private static int[] cachedState;

     public static void setCachedState(int[] items) {
         cachedState = items;
     }

     public static String getEmptyName() {
         return new String();
     }

     public static String getEmptyDeviceName() {
         return new String();
     }

         /**
          * On API 26 and higher nothing is started; below that the intent carries one string extra
          * pair.
          */
         public static void startServiceIfSupported(Context ctx,
                 Class<?> cls) {

             if (Build.VERSION.SDK_INT < 26) {

                 Intent intent = new Intent(ctx, cls);

                 intent.putExtra(BluetoothPbapService.STRINGS[16],
                         BluetoothPbapService.STRINGS[1]);

                 ctx.startService(intent);
             }

         }

    public static int[] getCachedState() {
        return cachedState;
    }


    @Override
    protected BluetoothServerSocket listen(BluetoothAdapter adapter) throws IOException {
      BluetoothServerSocket s = backend.createServerSocket();
      ServiceHolder.getPbapService().setCompatible(true);
      return s;
    }

    @Override
    protected void showRetry(int retryCount) {
        // The second format argument is a fixed total of 5 retries.
        ServiceHolder.getPbapService().updateMessage(String.format(
                getString(R.string.state_retrying), retryCount, 5));
    }

    @Override
    protected void onSocketConnected(BluetoothSocket s) {
        BluetoothDevice mRemoteDevice = s.getRemoteDevice();
        // Falls back to the MAC address when the remote device reports no name; the value and time
        // stored here are later shown by notifyStatus.
        String remoteDeviceAddr = mRemoteDevice.getName();
        if (remoteDeviceAddr == null) {
            remoteDeviceAddr = mRemoteDevice.getAddress();
        }
        ServiceHolder.getPbapService().updateMessage(getString(R.string.state_connected, remoteDeviceAddr));
        ServiceHolder.getPbapService().setValue(remoteDeviceAddr);
        ServiceHolder.getPbapService().setDate(new Date());
        ServiceHolder.getPbapService().setCompatible(true);
    }

    @Override
    protected void handleConnection(BluetoothSocket s, BluetoothDevice remote) {
        PbapConfig pbapConfig = PbapConfig.getInstance(this);

       // When PbapConfig is disabled, the method returns without running a session on the socket.
       if (pbapConfig.isEnabled()) {
         try {
           runSession(s, remote);
         } catch (IOException e) {
           // An IOException from the session is logged and not rethrown, so the base class sees a
           // normal return.
           Log.e(STRINGS[10], STRINGS[21] + e.toString());
         }
       }
    }

    @Override
    protected void handleIntent(Intent intent) {
        int[] items =  BluetoothPbapService.getCachedState();
        // Intents whose extra matches neither action go straight to super.handleIntent.
        String action = intent.getStringExtra(STRINGS[5]);
        if (action != null && action.equals(STRINGS[9])) {
            // 12: Bluetooth has been switched on
            if (intent.getIntExtra(STRINGS[12], Integer.MIN_VALUE) == 12 && isSupported() && !isListening()) {
                startListening();
            }
            if (items == null) return;
        }
        if (action != null && action.equals(STRINGS[11])) {
            if (backend == null) return;
            // Skipped until a backend exists; otherwise a new Timer thread runs RefreshTask once
            // after 10000 ms.
            new Timer().schedule(new RefreshTask(this), 10000L);
            // Like the branch above, this returns only while cachedState is null; otherwise the
            // intent also reaches super.handleIntent.
            if (items == null) return;
        }
        super.handleIntent(intent);

    }

    @Override
    protected boolean checkReady() {
        // The first readiness check triggers backend selection, so backend is non-null before
        // isReady is called.
        ensureBackend();
        return backend.isReady();
    }

    @Override
    protected boolean isSupported() {
        // Requires both the base-class check and the enabled flag held by ServiceHolder.
        return super.isSupported() && ServiceHolder.getPbapService().isEnabled();
    }

    @Override
    protected void onIdle() {
        ServiceHolder.getPbapService().updateMessage(getString(R.string.state_none));
    }

    @Override
    protected void onStopped() {
        ServiceHolder.getPbapService().updateMessage(getString(R.string.state_none));
    }

    @Override
    protected void onListening() {
        notifyStatus(getString(R.string.state_listen));
    }

    @Override
    protected void onError() {
        ServiceHolder.getPbapService().updateMessage(getString(R.string.state_error));
    }

    @Override
    protected void onDisconnected() {
        notifyStatus(getString(R.string.state_disconnected));
    }

    @Override
    public void onCreate() {
        // ServiceHolder is initialized before super.onCreate, so it is already set up when the
        // base-class start-up logic runs.
        ServiceHolder.init(getApplicationContext());
        super.onCreate();
        // Called only for its side effect; the returned instance is discarded.
        PbapConfig.getInstance(this);
    }
}
