/*
 * Tracks the PBAP service's displayed state. The ServiceState base class is built from three
 * entries of a string table that the static initializer fills. A separate persisted BooleanState
 * records whether the connected client is compatible. getMessage shows a fixed incompatible
 * message whenever that flag is false, and otherwise uses the base message. reset clears the flag
 * along with the base state, so a fresh state reads as incompatible until setCompatible(true) is
 * called.
 */
package com.dordadex.pbap;

import android.content.Context;

import com.dordadex.irmc.R;
import com.dordadex.pbmain.ServiceState;

import unnamed.BooleanState;

public class PbapStatus extends ServiceState {

    /**
     * The five strings built by the static initializer. Entries 0, 2 and 4 go to the base class,
     * and entries 1 and 3 go to the compatibility state.
     */
    private static final String[] strings;
    /**
     * Holds the compatibility flag; the table entries and the context are passed to BooleanState.
     */
    private final BooleanState compatibleState;

    static {
        // Decodes the obfuscated string table.
        String[] decoded = new String[5];
        int count = 0;
        // Encoded text read in chunks. After the first chunk, each length comes from the character
        // that follows the previous chunk.
        String source = "51HXE\006\024'\"[GL\025)*1\n%;W^A\000\"$8_\021*5IZ\u007f\027$(:_MT+/' _\02151HXE\006\024%;W^A\000\"$8_";
        int sourceLength = "51HXE\006\024'\"[GL\025)*1\n%;W^A\000\"$8_\021*5IZ\u007f\027$(:_MT+/' _\02151HXE\006\024%;W^A\000\"$8_"
                .length();
        // The first chunk is 16 characters long. The second source starts with a 17-character
        // chunk and uses key 119 instead of 99.
        char chunkLength = '\u0010';
        int offset = -1;
        chunks: while (true) {
            int start = offset + 1;
            String chunk = source.substring(start, start + chunkLength);
            int phase = -1;
            int key = 99;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int scanning;
                if (charCount <= 1) {
                    scanning = 0;
                } else {
                    scanning = 1;
                }
                while (true) {
                    if (scanning != 0) {
                        if (charCount <= pos) {
                            String text = new String(chars).intern();
                            int nextCount;
                            int nextOffset;
                            // Phase -1 reads the first source and phase 0 reads the second. Each
                            // decoded chunk fills the next table slot, and the table is published
                            // only after the second source is used up.
                            switch (phase) {
                                case 0:
                                    nextCount = count + 1;
                                    decoded[count] = text;
                                    nextOffset = start + chunkLength;
                                    if (nextOffset < sourceLength) {
                                        chunkLength = source.charAt(nextOffset);
                                        break;
                                    }
                                    strings = decoded;
                                    break chunks;
                                default:
                                    nextCount = count + 1;
                                    decoded[count] = text;
                                    offset = start + chunkLength;
                                    if (offset < sourceLength) {
                                        chunkLength = source.charAt(offset);
                                        count = nextCount;
                                        continue chunks;
                                    }
                                    // A second encoded string is decoded from offset 0 after the
                                    // first one runs out.
                                    source = ">!]Nk\0030<.KY@\005;\r4A";
                                    sourceLength = ">!]Nk\0030<.KY@\005;\r4A".length();
                                    chunkLength = '\u0011';
                                    nextOffset = -1;
                                    break;
                            }
                            start = nextOffset + 1;
                            chunk = source.substring(start, start + chunkLength);
                            key = 119;
                            count = nextCount;
                            phase = 0;
                            break;
                        }
                        scanning = 0;
                        continue;
                    }
                    int index = pos;
                    int savedKey = key;
                    char[] buffer = chars;
                    while (true) {
                        char ch = buffer[pos];
                        int mask;
                        // The seven masks repeat by character position, and each character is
                        // XORed with the key and its mask.
                        switch (index % 7) {
                            case 0:
                                mask = 37;
                                break;
                            case 1:
                                mask = 55;
                                break;
                            case 2:
                                mask = 89;
                                break;
                            case 3:
                                mask = 77;
                                break;
                            case 4:
                                mask = 67;
                                break;
                            case 5:
                                mask = 23;
                                break;
                            default:
                                mask = 40;
                                break;
                        }
                        buffer[pos] = (char) (key ^ mask ^ ch);
                        pos = index + 1;
                        if (savedKey != 0) {
                            key = savedKey;
                            scanning = 1;
                            break;
                        }
                        buffer = chars;
                        key = savedKey;
                        index = pos;
                        pos = savedKey;
                    }
                }
            }
        }
    }

    /**
     * Entries 0, 2 and 4 of the table go to the base class; entries 1 and 3 set up the
     * compatibility flag.
     */
    public PbapStatus(final Context context) {
        super(context, strings[0], strings[2], strings[4]);
        this.compatibleState = new BooleanState(this, PbapStatus.strings[1], context, PbapStatus.strings[3]);
    }

    @Override
    public void reset(final Context context) {
        // The base state is reset first. The flag is then forced to false, so a reset always reads
        // as incompatible until setCompatible is called again.
        super.reset(context);
        this.compatibleState.set(Boolean.FALSE);
    }

    /**
     * Records the latest compatibility result reported by the caller.
     */
    public void setCompatible(final boolean compatible) {
        this.compatibleState.update(compatible);
    }

    @Override
    public String getMessage(final Context context) {
        // Incompatibility takes priority, so the base message shows only while the flag is true.
        if (!this.isCompatible()) {
            return context.getString(R.string.state_incompatible);
        }
        return super.getMessage(context);
    }

    public boolean isCompatible() {
        return this.compatibleState.get();
    }
}
