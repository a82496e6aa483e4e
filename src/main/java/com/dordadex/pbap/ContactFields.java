/*
 * Holds optional byte, integer and long settings tied to one PbapSessionHandler and turns them
 * into numbers and display labels. Each setting stays null until it is set through the
 * package-level static setters. Each public value getter maps null to a default of 0, and each
 * label method maps it to a fixed text. The static block fills the strings table once at class
 * load, and the label methods read only from that table. getFlags and clampLimit combine the
 * stored settings with a built-in base or a caller-supplied value.
 */
package com.dordadex.pbap;

class ContactFields {
    /**
     * Text table filled once by the static block; the label methods pick entries by index, so they
     * depend on the order in which entries are produced.
     */
    private static final String[] strings;

    static {
        // Twelve slots; each decoded chunk fills the next one, so the two encoded strings together
        // must yield exactly twelve chunks.
        String[] decoded = new String[12];
        int i = 0;
        String string = "\026HJX\037f5\005AIZ\003\003U\016\025\t\000OW[\033f|CD\014\007LU^\033p9\022IFW\026\007\002ECW\017~(\007\017NAS\002w8";
        int stringLength = "\026HJX\037f5\005AIZ\003\003U\016\025\t\000OW[\033f|CD\014\007LU^\033p9\022IFW\026\007\002ECW\017~(\007\017NAS\002w8".length();
        // Length of the first chunk; each later chunk's length is read from the char that follows
        // the previous chunk.
        char cmd = '\f';
        int position = -1;
        int decode_key = 101;
        boolean lastPart = false;
        // Walks the first encoded string chunk by chunk, then switches once to the second string
        // with its own first length and key, and stops when that one is used up.
        while (true) {
            int start = position + 1;
            char[] chars = string.substring(start, start + cmd).toCharArray();
            int pos = 0;
            // the first char is always decoded, even for an empty chunk
            do {
                int mask;
                // Each char is XORed with the current key and a mask chosen by its index modulo 7,
                // so the mask pattern repeats every seven chars of a chunk.
                switch (pos % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 64;
                        break;
                    case 3:
                        mask = 83;
                        break;
                    case 4:
                        mask = 31;
                        break;
                    case 5:
                        mask = 119;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                chars[pos] = (char) (decode_key ^ mask ^ chars[pos]);
                pos++;
            } while (pos < chars.length);
            // Interned so equal texts share one instance.
            decoded[i++] = new String(chars).intern();
            // Moves past the chunk; the char at this index is the next chunk's length, not text.
            position = start + cmd;
            if (position < stringLength) {
                cmd = string.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            string = "H\001\010\023\005U\017\020\030^\006H\025\010\024_ \003\024NT\r\024NTV\0226y@\001\020\032N{\nS\016\016\030U%r\006E\001";
            stringLength = "H\001\010\023\005U\017\020\030^\006H\025\010\024_ \003\024NT\r\024NTV\0226y@\001\020\032N{\nS\016\016\030U%r\006E\001".length();
            cmd = 4;
            position = -1;
            decode_key = 37;
            lastPart = true;
        }
        strings = decoded;
    }

    /**
     * Session this record belongs to; set once at construction.
     */
    final PbapSessionHandler owner;
    public String description;
    public int state;
    private Byte modeCode;
    private Byte kindCode;
    private Byte typeCode;
    private Integer limit;
    private Long flagsRaw;
    private Integer offset;

    /**
     * Starts with every optional setting null and state 0.
     */
    private ContactFields(PbapSessionHandler owner) {
        this.owner = owner;
        state = 0;
    }

    /**
     * The AccessTag argument is never read; it only lets package code reach the private
     * constructor.
     */
    ContactFields(PbapSessionHandler owner, AccessTag tag) {
        this(owner);
    }

    /**
     * Each static setter assigns the field on the given instance and returns the same value, so a
     * call can sit inside an expression.
     */
    static Byte setKindCode(ContactFields fields, Byte kindCode) {
        fields.kindCode = kindCode;
        return kindCode;
    }

    static Integer setLimit(ContactFields fields, Integer limit) {
        fields.limit = limit;
        return limit;
    }

    static Long getFlagsRaw(ContactFields fields) {
        return fields.flagsRaw;
    }

    static Long setFlagsRaw(ContactFields fields, Long flagsRaw) {
        fields.flagsRaw = flagsRaw;
        return flagsRaw;
    }

    static Byte getKindCode(ContactFields fields) {
        return fields.kindCode;
    }

    static Byte setTypeCode(ContactFields fields, Byte typeCode) {
        fields.typeCode = typeCode;
        return typeCode;
    }

    static Integer setOffset(ContactFields fields, Integer offset) {
        fields.offset = offset;
        return offset;
    }

    static Byte getTypeCode(ContactFields fields) {
        return fields.typeCode;
    }

    static Byte setModeCode(ContactFields fields, Byte modeCode) {
        fields.modeCode = modeCode;
        return modeCode;
    }

    static Integer getLimit(ContactFields fields) {
        return fields.limit;
    }

    static Integer getStoredOffset(ContactFields fields) {
        return fields.offset;
    }

    static Byte getModeCode(ContactFields fields) {
        return fields.modeCode;
    }

    /**
     * A null offset counts as 0.
     */
    public int getOffset() {
        return offset == null ? 0 : offset;
    }

    /**
     * Returns the caller's limit less the offset, capped by the stored limit when one is set; for
     * example, limit 100, offset 10 and stored 50 give min(50, 90) = 50. The result is negative
     * when the offset exceeds the caller's limit, for example 5 - 10 = -5.
     */
    public int clampLimit(int limit) {
        int ceiling = limit - getOffset();
        if (this.limit != null) {
            ceiling = Math.min(this.limit, ceiling);
        }
        return ceiling;
    }

    /**
     * Null gives the default label, codes 0 to 2 map to fixed labels, and any other code is
     * formatted into a template together with its number.
     */
    public String getTypeLabel() {
        String str;
        if (typeCode == null) {
            str = strings[4];
        } else {
            switch (typeCode) {
                case 1:
                    str = strings[3];
                    break;
                case 2:
                    str = strings[0];
                    break;
                case 0:
                    str = strings[5];
                    break;
                default:
                    str = String.format(strings[11], typeCode);
            }
        }
        return str;
    }

    public int getTypeValue() {
        return typeCode == null ? 0 : typeCode;
    }

    /**
     * Same scheme as getTypeLabel, with its own labels for codes 0 to 2 but the same null label
     * and template.
     */
    public String getKindLabel() {
        String str;
        if (kindCode == null) {
            str = strings[4];
        } else {
            switch (kindCode) {
                case 1:
                    str = strings[8];
                    break;
                case 2:
                    str = strings[7];
                    break;
                case 0:
                    str = strings[6];
                    break;
                default:
                    str = String.format(strings[11], kindCode);
            }
        }
        return str;
    }

    public int getKindValue() {
        return kindCode == null ? 0 : kindCode;
    }

    /**
     * Starts from 0x85, adds bit 0x2 when the mode is non-zero and ORs in any raw flags; mode 1
     * with raw 0x10 gives 0x85 | 0x2 | 0x10 = 0x97.
     */
    public long getFlags() {
        long flags = 0x85;
        if (getModeValue() != 0) {
            flags |= 0x2;
        }
        if (flagsRaw != null) {
            flags |= flagsRaw;
        }
        return flags;
    }

    /**
     * Null, 0 and 1 each map to a fixed label; any other code is formatted into a template of its
     * own, separate from the one used for type and kind.
     */
    public String getModeLabel() {
        String str;
        if (modeCode == null) {
            str = strings[10];
        } else {
            switch (modeCode) {
                case 1:
                    str = strings[1];
                    break;
                case 0:
                    str = strings[9];
                    break;
                default:
                    str = String.format(strings[2], modeCode);
            }
        }
        return str;
    }

    public int getModeValue() {
        return modeCode == null ? 0 : modeCode;
    }

}
