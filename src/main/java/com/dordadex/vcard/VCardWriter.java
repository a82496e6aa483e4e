/*
 * Writes vCard text to an output stream obtained from a PacketTransport. open must run first: it
 * fetches the stream and writes the optional header. write then encodes each vCard in the charset
 * from CharsetSettings, and finishWriting passes the stream and transport to
 * PbapSessionHandler.closeStream. Write failures are logged and reported as false instead of
 * thrown. When PbapSessionHandler.logEnabled is set, each written string is also logged in pieces.
 */
package com.dordadex.vcard;

import android.content.Context;
import android.util.Log;

import com.dordadex.pbap.PbapSessionHandler;

import java.io.IOException;
import java.io.OutputStream;

import unnamed.PacketTransport;

public class VCardWriter {
    /**
     * Null means open writes nothing before the first vCard.
     */
    private String         header = null;
    private PacketTransport    transport;
    private final String   charset;
    /**
     * Set by open; calling write first dereferences null and throws NullPointerException, which
     * writeString does not catch.
     */
    private OutputStream   outputStream;

    private static final String[] messages;

    static {
        // Decodes the packed message table: two blocks of length-prefixed segments
        String[] resultDisplay = new String[5];
        int recordIndex = 0;
        // Uses the same scheme as ContactLoader's table: a position key modulo 7 XORed with a
        // block key, a fixed first length and inline later lengths. The second block starts with
        // length 5 and key 65.
        String dataLogs = "BFP$!`Z\rY@>qzH\rPT#mjX\027\026";
        int blendValue = 23;
        int windowOffset = -1;
        int encodedBuffer = 42;
        boolean secondBlock = false;
        while (true) {
            int start = windowOffset + 1;
            char[] charArray = dataLogs.substring(start, start + blendValue).toCharArray();
            int dualMask = 0;
            do {
                char c = charArray[dualMask];
                int sourceSwap;
                switch (dualMask % 7) {
                case 0:
                    sourceSwap = 7;
                    break;
                case 1:
                    sourceSwap = 28;
                    break;
                case 2:
                    sourceSwap = 31;
                    break;
                case 3:
                    sourceSwap = 96;
                    break;
                case 4:
                    sourceSwap = 43;
                    break;
                case 5:
                    sourceSwap = 37;
                    break;
                default:
                    sourceSwap = 22;
                }
                charArray[dualMask] = (char) (encodedBuffer ^ sourceSwap ^ c);
                dualMask++;
            } while (dualMask < charArray.length);
            resultDisplay[recordIndex++] = new String(charArray).intern();
            windowOffset = start + blendValue;
            if (windowOffset < dataLogs.length()) {
                blendValue = dataLogs.charAt(windowOffset);
            } else if (!secondBlock) {
                dataLogs = "0\036?S\016\0050\036?S\016\002KW\0161/7U\017D1'42D\016^w";
                blendValue = 5;
                windowOffset = -1;
                encodedBuffer = 65;
                secondBlock = true;
            } else {
                break;
            }
        }
        messages = resultDisplay;
    }
    public VCardWriter(Context ctx, PacketTransport transport, String header) {
        this.transport = transport;
        if (header != null) {
            this.header = header;
        }
        // Resolved once here, so later charset setting changes do not affect this writer.
        charset = CharsetSettings.getCharset(ctx);
    }
    /**
     * Returns false for null input without writing. An unknown charset name makes getBytes throw
     * UnsupportedEncodingException, an IOException, so that case is also logged and returns false.
     */
    private boolean writeString(String str) {
        boolean written = false;
        if (str != null) {
            try {
                outputStream.write(str.getBytes(charset));
                if (PbapSessionHandler.logEnabled) {
                    logLines(str);
                }
                written = true;
            } catch (IOException ex) {
                try {
                    throw passThrough(ex);
                } catch (IOException ex2) {
                    Log.e(messages[1], messages[4] + ex2.toString());
                }
            }
        }
        return written;
    }
    private static IOException passThrough(final IOException ex) {
        return ex;
    }
    private void logLines(final String text) {
        String[] localArgs = ContactLoader.getDefaultArgs();
        if (text != null) {
            // String.split treats messages[3] as a regular expression.
            String[] segments = text.split(messages[3]);
            for (int idx = 0; idx < segments.length; idx++) {
                Log.i(messages[2], segments[idx]);
                if (localArgs != null) {
                    break;
                }
            }
        }
    }
    /**
     * Returns true when there is no header and the stream opens. Returns false if openOutput
     * throws or the header write fails.
     */
    public boolean open(Context context) {
        boolean opened = false;
        try {
            outputStream = transport.openOutput();
            boolean result = true;
            if (header != null) {
                result = writeString(header);
            }
            opened = result;
        } catch (IOException ex) {
            Log.e(messages[2], messages[0] + ex.toString());
        }
        return opened;
    }
    public boolean write(String vcard) {
        return writeString(vcard);
    }
    /**
     * The outputStream field still refers to the stream after this call.
     */
    public void finishWriting() {
        PbapSessionHandler.closeStream(outputStream, transport);
    }
}
