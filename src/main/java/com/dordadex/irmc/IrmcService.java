/*
 * Builds three strings once, in a static initializer, by decoding an encoded literal chunk by
 * chunk, and hands them in decoded order to the ServiceState constructor whenever an IrmcService
 * is created for a Context.
 */
package com.dordadex.irmc;

import android.content.Context;

import com.dordadex.pbmain.ServiceState;

public class IrmcService extends ServiceState {
    private static final String[] STRINGS;

    static {

        String[] items = new String[3];

        String b = "\036_VWr\010\t\014LEH{\0334\001_\021\001[WUH\0319\003TABc%2\014NA\021\001[WUH\0319\003TABc\03722NK";

        int count = 0;
        int start = 0;
        // The first chunk has a fixed length of 16; every later chunk's length is the char just
        // before it, so the literal mixes length markers with encoded data.
        int chunkLength = 16;

        while (true) {
            char[] iChar = b.substring(start, start + chunkLength).toCharArray();

            int pos = 0;
            do {
                int key;
                switch (pos % 7)
                {
                    case 0: key = 18; break;
                    case 1: key = 69; break;
                    case 2: key = 91; break;
                    case 3: key = 94; break;
                    case 4: key = 104; break;
                    case 5: key = 5; break;
                    default: key = 41; break;
                }
                // Each char is XORed with a key chosen by its position modulo 7 and with 0x7f; the
                // position restarts at 0 for every chunk, so the key cycle restarts too.
                iChar[pos] = (char) (key ^ 0x7f ^ iChar[pos]);
                pos++;
            } while (pos < iChar.length);

            // The array holds exactly three results, so a literal with more chunks would throw
            // ArrayIndexOutOfBoundsException here.
            items[count++] = (new String(iChar)).intern();

            start += chunkLength;
            if (start >= b.length())
            {
                break;
            }
            // every further chunk is preceded by its length
            chunkLength = b.charAt(start);
            start++;
        }

        STRINGS = items;
    }

    public IrmcService(Context ctx) {
        super(ctx, STRINGS[0], STRINGS[1], STRINGS[2]);
    }
}
