/*
 * Serves IrMC sync requests on top of a session-state base class. A connect is accepted only when
 * request header 70 matches the nine bytes in expectedHeader. A get reads a text request and
 * routes it to a reply builder. Text replies go through sendText, which writes to the transport's
 * output and then calls closeStreams; the status reply is handed to the IrmcSession made in the
 * constructor. onConnect, onClose and onDisconnect each post their own what code to the supplied
 * Handler, and all log texts, the preference key and the reply formats are read by index from a
 * string table built once in the static initializer.
 */
package com.dordadex.irmc;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;

import unnamed.Packet;
import unnamed.PacketTransport;
import unnamed.SessionState;

/**
 * Answers IrMC requests of a session and reports session events to a handler.
 */
public class IrmcCommandHandler extends SessionState {

    /**
     * Filled once by the static block; the texts this class uses are read from it by index, so the
     * decode order fixes what each index holds.
     */
    private static final String[] strings;
    /**
     * Static and mutable, so it is shared by every instance; the constructor sets it to the same
     * preference value as verboseLogging, and it gates the Log.d calls.
     */
    public static boolean debugLogging = false;
    /**
     * Gates the Log.v calls and every call to logMessage.
     */
    private static boolean verboseLogging = false;

    /**
     * Created in the constructor; supplies the entry count and performs the status send.
     */
    private IrmcSession session;
    /**
     * Target of event messages; onClose and onDisconnect skip posting when it is null, while
     * onConnect obtains a message without checking.
     */
    private Handler handler = null;
    /**
     * Static, so shared across instances; onAbort sets it and each onGet clears it first.
     */
    public static boolean aborted = false;

    /**
     * Compared byte by byte in onConnect against request header 70.
     */
    private static final byte[] expectedHeader = { 'I', 'R', 'M', 'C', '-', 'S', 'Y', 'N', 'C' };

    // Decodes the packed string table.
    static {
        // The highest index read elsewhere in this class is 41, which fits the 42 slots.
        String[] decoded = new String[42];
        int count = 0;
        // The block is a run of pieces, each preceded by one char holding its length; only the
        // first piece takes its length from chunkLength.
        String packed = "\003_\t\020l:!(\r\023\032\u007f~-4\r\027\020y h\023\025H\025\033wt/f]\023\020p\u007f*)B\020S>\021\024H\n\n{i<fE\036\036z\u007f:5\027[\023\005B\016\023z:&)Y[\014{t,fY\036\007j\004\001h/_\005\007O\024\rj\016\025H\010\014wu&fN\027\020m\u007f,\004\017_6<\007\005B\016\021j h\026\005B\016\023z:&)Y[\r{{,f_\036\016k\u007f;2\0162H\027\032}u%i]\031Qhy.\025\005B\016\023z:&)Y[\r{{,fY\032\ry\u007f<\006\010L\026\032$:\0130H\t\035qi-\031A\024\030\n\002D\010\034qt&#N\017\004hA\024\030\025\005B\025\013\u007fy<5\r\025\020j::#L\037\036|v-\030\005B\016\023z:&)Y[\034ru;#\r\024\njj=2\027[\0262H\027\032}u%i]\031Pro!\"\002\030\0340v'!\0232H\027\032}u%iI\036\twt.)\003\017\007j\005\021E\024E>\t#C\017\rw\u007f;|\r\014\021_\024\021y:<'_\034\032j\t\005B\025\021{y<#I\004\017_6<\023\002D\010\034qt&#N\017_l\u007f8)_\017\032z\017\010B[\013{b<fY\024_m\u007f&\"\027\022L\t\030{nh.L\010_ih'(J[\023{t/2E\t\022H\003\013>i-(Y\031\005B\016\023z:&)Y[\032p~h)]\036\r\u007fn!)CA_\005\021E\024E>\006\022T\013\032$:\010\022L\t\030{nrf\0202H\027\032}u%i]\031Pro!\"\002\010\022L\t\030{nrf4\022B\017\036r7\032#N\024\rzirc\034_\033\023\020\005'U\022\022kwe\024H\030\020l~;|\010J[z\027B\017h7E.bxw q\0232H\027\032}u%i]\031Pwt.)\003\027\020y\010\nH\025\030jrrf\001v:\025cAO\023\020\014\017iAO\023\020\034)Y\032\0233H-%B\t\033m mw\t\037r\024W)>D\026\ns7\032#N\024\rzirc\034_\033\023\020bK'";
        int packedLength = "\003_\t\020l:!(\r\023\032\u007f~-4\r\027\020y h\023\025H\025\033wt/f]\023\020p\u007f*)B\020S>\021\024H\n\n{i<fE\036\036z\u007f:5\027[\023\005B\016\023z:&)Y[\014{t,fY\036\007j\004\001h/_\005\007O\024\rj\016\025H\010\014wu&fN\027\020m\u007f,\004\017_6<\007\005B\016\021j h\026\005B\016\023z:&)Y[\r{{,f_\036\016k\u007f;2\0162H\027\032}u%i]\031Qhy.\025\005B\016\023z:&)Y[\r{{,fY\032\ry\u007f<\006\010L\026\032$:\0130H\t\035qi-\031A\024\030\n\002D\010\034qt&#N\017\004hA\024\030\025\005B\025\013\u007fy<5\r\025\020j::#L\037\036|v-\030\005B\016\023z:&)Y[\034ru;#\r\024\njj=2\027[\0262H\027\032}u%i]\031Pro!\"\002\030\0340v'!\0232H\027\032}u%iI\036\twt.)\003\017\007j\005\021E\024E>\t#C\017\rw\u007f;|\r\014\021_\024\021y:<'_\034\032j\t\005B\025\021{y<#I\004\017_6<\023\002D\010\034qt&#N\017_l\u007f8)_\017\032z\017\010B[\013{b<fY\024_m\u007f&\"\027\022L\t\030{nh.L\010_ih'(J[\023{t/2E\t\022H\003\013>i-(Y\031\005B\016\023z:&)Y[\032p~h)]\036\r\u007fn!)CA_\005\021E\024E>\006\022T\013\032$:\010\022L\t\030{nrf\0202H\027\032}u%i]\031Pro!\"\002\010\022L\t\030{nrf4\022B\017\036r7\032#N\024\rzirc\034_\033\023\020\005'U\022\022kwe\024H\030\020l~;|\010J[z\027B\017h7E.bxw q\0232H\027\032}u%i]\031Pwt.)\003\027\020y\010\nH\025\030jrrf\001v:\025cAO\023\020\014\017iAO\023\020\034)Y\032\0233H-%B\t\033m mw\t\037r\024W)>D\026\ns7\032#N\024\rzirc\034_\033\023\020bK'".length();
        // The first piece of the first block is 21 chars long.
        int chunkLength = '\u0015';
        // Starting at -1 makes start equal 0 for the first piece; later, start skips the length
        // char.
        int offset = -1;
        int key = 46;
        boolean lastBlock = false;
        while (true) {
            int start = offset + 1;
            char[] chars = packed.substring(start, start + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The mask cycles through seven values by position within the piece. For example,
                // at pos 9, 9 % 7 = 2 selects 85, and with key 46 that char is XORed with 46 ^ 85
                // = 123.
                switch (pos % 7) {
                    case 0:
                        mask = 104;
                        break;
                    case 1:
                        mask = 3;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    case 4:
                        mask = 48;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                // pos restarts at 0 for each piece, so the mask cycle restarts too; XOR with the
                // same key and mask reverses itself.
                chars[pos] = (char) (key ^ mask ^ chars[pos]);
                pos++;
            } while (pos < chars.length);
            // Interning makes equal decoded texts share one instance.
            decoded[count++] = new String(chars).intern();
            // offset now points just past the piece, which is where the next length char sits.
            offset = start + chunkLength;
            // Once offset reaches the block length, the block is finished.
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // On the second pass, both blocks are done.
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            // The second block uses key 95 and begins with an 88-char piece, with offset reset so
            // that reading starts at index 0.
            packed = "z\035D[UNJ:VGA+Q\034DQ\000]8For\016YG %\003\022/\007\004&9ttq\\K=8px\0220?AZ4=\014H#;2irq^VU=zv\016N<AZ4=\014H#;2irqXVU%vy\031\007\004\022g4e`\n\tVX7*g\034K\\Z,~w";
            packedLength = "z\035D[UNJ:VGA+Q\034DQ\000]8For\016YG %\003\022/\007\004&9ttq\\K=8px\0220?AZ4=\014H#;2irq^VU=zv\016N<AZ4=\014H#;2irqXVU%vy\031\007\004\022g4e`\n\tVX7*g\034K\\Z,~w".length();
            chunkLength = 88;
            offset = -1;
            key = 95;
        }
        strings = decoded;
    }

    /**
     * Reads a boolean preference named by strings[13], defaulting to false, and copies it into
     * both logging flags. Because the flags are static, the last constructed handler decides
     * logging for all instances.
     */
    public IrmcCommandHandler(Handler handler, Context context) {
        super();
        this.handler = handler;
        session = new IrmcSession(context);
        verboseLogging = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(strings[13], false);
        debugLogging = verboseLogging;
    }

    /**
     * Logs the packet text, then headers 192, 1, 66, 195, 70 and 74 in that order. If any
     * getHeader throws, the remaining lines are skipped and the exception is logged instead.
     */
    public static final void logMessage(Packet message) {
        Log.v(strings[24], (new StringBuilder(strings[2])).append(message.toString()).toString());
        try {
            Log.v(strings[7], (new StringBuilder(strings[8])).append(message.getHeader(192)).toString());
            Log.v(strings[7], (new StringBuilder(strings[12])).append(message.getHeader(1)).toString());
            Log.v(strings[7], (new StringBuilder(strings[31])).append(message.getHeader(66)).toString());
            Log.v(strings[7], (new StringBuilder(strings[37])).append(message.getHeader(195)).toString());
            Log.v(strings[7], (new StringBuilder(strings[32])).append(message.getHeader(70)).toString());
            Log.v(strings[7], (new StringBuilder(strings[30])).append(message.getHeader(74)).toString());
        } catch (IOException e) {
            Log.e(strings[7], (new StringBuilder(strings[0])).append(e).toString());
        }
    }

    /**
     * Sends the fixed default reply text.
     */
    private int sendDefaultResponse(PacketTransport transport) {
        return sendText(transport, strings[38]);
    }

    /**
     * Sends the manufacturer, model and Android release of the device.
     */
    private int sendDeviceInfo(PacketTransport transport) {
        StringBuilder msg = new StringBuilder();
        Formatter formatter = new Formatter(msg, Locale.US);
        // Locale.US keeps the formatted text independent of the device locale.
        formatter.format(strings[40], Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
        return sendText(transport, msg.toString());
    }

    /**
     * Sends the entry count of the session.
     */
    private int sendCount(PacketTransport transport) {
        StringBuilder message = new StringBuilder();
        Formatter formatter = new Formatter(message, Locale.US);
        // Uses the same count as sendSize but the format text at strings[35].
        formatter.format(strings[35], Integer.valueOf(session.getCount()));
        return sendText(transport, message.toString());
    }

    /**
     * Sends the entry count of the session in the size reply format.
     */
    private int sendSize(PacketTransport transport) {
        StringBuilder message = new StringBuilder();
        Formatter formatter = new Formatter(message, Locale.US);
        formatter.format(strings[39], Integer.valueOf(session.getCount()));
        return sendText(transport, message.toString());
    }

    /**
     * Returns 160, or 208 when writing, closing or flushing fails. A null text only logs a warning
     * and returns 160 without opening the output.
     */
    private int sendText(PacketTransport transport, String text) {
        int result = 160;
        if (text == null) {
            Log.w(strings[7], strings[26]);
        } else {
            OutputStream output = null;
            try {
                output = transport.openOutput();
                // String.getBytes() encodes with the platform default charset.
                output.write(text.getBytes());
                if (verboseLogging) Log.v(strings[7], strings[28]);
            } catch (IOException e) {
                Log.e(strings[7], strings[3], e);
                result = 208;
            }
            // Runs even after a write failure so the stream still gets closed. A prior 208 is
            // kept, and success turns into 208 if closing or flushing fails.
            result = closeStreams(output, transport) ? result : 208;
        }
        return result;
    }

    private int sendStatus(PacketTransport transport, String text) {
        // With a count of 0, nothing is sent and 160 is returned. Otherwise the result of
        // session.send is returned as is.
        int result = session.getCount();
        if (result == 0) {
            if (verboseLogging) Log.v(strings[7], strings[41]);
            return 160;
        } else if (debugLogging) Log.d(strings[7], (new StringBuilder(strings[1])).append(strings[21]).append(result).toString());
        return session.send(transport, 1, result, true, -1L);
    }

    /**
     * Returns 198 when header 70 is absent, is not nine bytes long, or differs from
     * expectedHeader, and 208 when reading either header throws. On success it posts what 5001 and
     * returns 160.
     */
    @Override
    public int onConnect(Packet request, Packet response) {
        String state = BluetoothIrMCService.getState();
        if (verboseLogging) logMessage(request);
        try {
            byte[] body = (byte[]) request.getHeader(70);
            if (body == null) return 198;
            else if (debugLogging) Log.d(strings[7], (new StringBuilder(strings[34])).append(Arrays.toString(body)).toString());
            // The length is checked first so the loop can index bytes 0 to 8 of both arrays.
            if (body.length == 9) {
                for (int i = 0; i < 9; i++) {
                    if (body[i] != expectedHeader[i]) {
                        Log.w(strings[7], strings[22]);
                        return 198;
                    }
                }
            } else {
                Log.w(strings[7], strings[27]);
                return 198;
            }
            // The matched bytes go back as header 74. This is set before header 74 of the request
            // is read, so a later 208 still leaves it on the response.
            response.setHeader(74, body);
        } catch (IOException e) {
            Log.e(strings[7], strings[11], e);
            return 208;
        }
        try {
            byte[] body = (byte[]) request.getHeader(74);
            if (body != null) {
                if (debugLogging) Log.d(strings[7], (new StringBuilder(strings[20])).append(Arrays.toString(body)).toString());
                // An optional request header 74 is echoed back as response header 70.
                response.setHeader(70, body);
            }
        } catch (IOException e) {
            Log.e(strings[7], e.toString());
            return 208;
        }
        if (verboseLogging) Log.v(strings[7], strings[23]);
        // obtain binds the message to the handler, and sendToTarget queues it on that handler's
        // thread.
        Message message = Message.obtain(handler);
        message.what = 5001;
        message.sendToTarget();
        return 160;
    }

    /**
     * Reads the request text and answers it with the matching reply.
     */
    @Override
    public int onGet(PacketTransport transport) {
        // Clears any abort left over from an earlier request.
        aborted = false;
        String msg = null;
        Packet packet = null;
        try {
            packet = transport.readPacket();
            msg = (String) packet.getHeader(1);
        } catch (IOException e) {
            Log.e(strings[7], strings[9], e);
            return 208;
        }
        if (verboseLogging) logMessage(packet);
        if (debugLogging) Log.d(strings[7], (new StringBuilder(strings[4])).append(msg).toString());
        // A null or empty request text returns 198 before any reply is built.
        if (TextUtils.isEmpty(msg)) return 198;
        try {
            // Checks run in order and the first match wins. Four names must match exactly, the
            // size request matches on prefix and suffix, and anything else returns 192.
            if (msg.equals(strings[36])) return sendCount(transport);
            if (msg.equals(strings[10])) return sendStatus(transport, msg);
            if (msg.equals(strings[19])) return sendDeviceInfo(transport);
            if (msg.equals(strings[18])) return sendDefaultResponse(transport);
            if (msg.startsWith(strings[33]) && msg.endsWith(strings[15])) return sendSize(transport);
            return 192;
        } catch (SecurityException e) {
            Log.e(strings[7], strings[16], e);
            return 208;
        }
    }

    /**
     * Posts what 5000 only when a handler was supplied.
     */
    @Override
    public void onClose() {
        if (handler != null) {
            Message message = Message.obtain(handler);
            message.what = 5000;
            message.sendToTarget();
            if (debugLogging) Log.d(strings[7], strings[6]);
        }
    }

    /**
     * Returns void, so the result is written into response.responseCode, and what 5002 is posted
     * when a handler exists.
     */
    @Override
    public void onDisconnect(Packet request, Packet response) {
        if (debugLogging) Log.d(strings[7], strings[14]);
        if (verboseLogging) logMessage(request);
        response.responseCode = 160;
        if (handler != null) {
            Message message = Message.obtain(handler);
            message.what = 5002;
            message.sendToTarget();
            if (verboseLogging) Log.v(strings[7], strings[25]);
        }
    }

    /**
     * Records the abort in the static flag and returns 160.
     */
    @Override
    public int onAbort(Packet request, Packet response) {
        if (debugLogging) Log.d(strings[7], strings[5]);
        aborted = true;
        return 160;
    }

    /**
     * Closes the output, then flushes the transport, trying both even if the first throws. It
     * returns false if either throws; null arguments are skipped, so (null, null) gives true.
     */
    public static boolean closeStreams(OutputStream output, PacketTransport transport) {
        boolean response = true;
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e(strings[7], (new StringBuilder(strings[17])).append(e.toString()).toString());
                response = false;
            }
        }
        if (transport != null) {
            try {
                transport.flush();
            } catch (IOException e) {
                Log.e(strings[7], (new StringBuilder(strings[29])).append(e.toString()).toString());
                response = false;
            }
        }
        return response;
    }

}
