/*
 * Collects property lines for one card while keeping the name parts and display name apart.
 * toString puts BEGIN, VERSION, N and FN before the collected lines and ends with END. Every
 * append path runs through appendStructured, which escapes the value, may strip accents, adds
 * parameters and quoted-printable encoding, and ends the line with CRLF.
 */
package com.dordadex.vcard;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.dordadex.icu.ITransliterator;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds one vCard 2.1 or 3.0. A card with neither name nor number is the owner's card: it gets
 * the owner's name.
 */
public class VCardBuilder {
    /** vCard 3.0, else 2.1 */
    public static final int FLAG_V30 = 0x1;
    /** name order: family name first */
    public static final int NAME_ORDER_FAMILY_FIRST = 0xc;
    /** export postal addresses */
    public static final int FLAG_ADDRESS = 0x200000;
    /** letters with accents as plain ASCII letters */
    public static final int FLAG_ASCII = 0x400000;
    /** export e-mail addresses */
    public static final int FLAG_EMAIL = 0x800000;
    /** vCard 2.1: no quoted-printable, text sent as it is */
    public static final int FLAG_NO_QUOTED_PRINTABLE = 0x10000000;

    private final int flags;
    private final String ownerName;
    private final ITransliterator transliterator;
    private final StringBuilder lines = new StringBuilder();
    private String displayName = "";
    /**
     * The order is family, given, middle, prefix, suffix, which is the order of the N value.
     */
    private String[] nameParts = new String[5];
    /**
     * Set by appendTelLine; a card with a number is never treated as the owner's card.
     */
    private boolean hasTel;

    public VCardBuilder(int flags, String ownerName, ITransliterator transliterator) {
        this.flags = flags;
        this.ownerName = ownerName;
        this.transliterator = transliterator;
    }

    private boolean isV30() {
        return (flags & FLAG_V30) != 0;
    }

    public void setDisplayName(String name) {
        displayName = name == null ? "" : name;
    }

    public void appendNameProperties(String family, String given, String middle, String prefix, String suffix) {
        nameParts = new String[]{family, given, middle, prefix, suffix};
    }

    public void appendTelLine(int phoneType, String label, String number, boolean primary) {
        String param;
        switch (phoneType) {
            case Phone.TYPE_HOME: param = "HOME"; break;
            case Phone.TYPE_MOBILE: param = "CELL"; break;
            case Phone.TYPE_WORK: param = "WORK"; break;
            case Phone.TYPE_FAX_WORK: param = "WORK;FAX"; break;
            case Phone.TYPE_FAX_HOME: param = "HOME;FAX"; break;
            case Phone.TYPE_PAGER: param = "PAGER"; break;
            // Custom labels keep only ASCII letters, digits and hyphens, so the label "My Car!"
            // gives X-MyCar; an empty label falls back to VOICE.
            case Phone.TYPE_CUSTOM: param = TextUtils.isEmpty(label) ? "VOICE" : "X-" + label.replaceAll("[^A-Za-z0-9-]", ""); break;
            default: param = "VOICE"; break;
        }
        // Splitting makes WORK;FAX two parameters, so vCard 3.0 writes TYPE=WORK;TYPE=FAX.
        List<String> params = new ArrayList<String>(Arrays.asList(param.split(";")));
        if (primary) {
            params.add("PREF");
        }
        appendLine("TEL", params, number);
        hasTel = true;
    }

    public void appendLine(String property, List<String> params, String value) {
        appendStructured(property, params, value);
    }

    /** A property of several components (separated by ';', each escaped). */
    public void appendStructured(String property, List<String> params, String... components) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) {
                value.append(';');
            }
            value.append(escape(components[i]));
        }
        String text = value.toString();
        if ((flags & FLAG_ASCII) != 0) {
            // NFD splits an accented letter into its base letter plus a combining mark, and
            // removing the marks leaves the base, so "é" becomes "e". Letters without a
            // decomposition stay as they are.
            text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        }
        lines.append(property);
        if (params != null) {
            for (String param : params) {
                lines.append(';');
                // In 3.0 each parameter gets TYPE= except on X- properties, giving
                // TEL;TYPE=CELL;TYPE=PREF; 2.1 writes TEL;CELL;PREF.
                if (isV30() && !property.startsWith("X-")) {
                    lines.append("TYPE=");
                }
                lines.append(param);
            }
        }
        // Encoding happens only in 2.1 with quoted-printable allowed and only for text outside
        // printable ASCII; such a line also gets the CHARSET and ENCODING parameters.
        if (!isV30() && (flags & FLAG_NO_QUOTED_PRINTABLE) == 0 && !text.matches("[\\x20-\\x7e]*")) {
            lines.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE");
            text = quotedPrintable(text);
        }
        lines.append(':').append(text).append("\r\n");
    }

    private String escape(String text) {
        if (text == null) {
            return "";
        }
        if (isV30()) {
            // The backslash is escaped first so the backslashes added for ; , and newline are not
            // doubled, so "a;b" gives "a\;b".
            return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
        }
        // 2.1 escapes only semicolons.
        return text.replace(";", "\\;");
    }

    private static String quotedPrintable(String text) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // Printable ASCII other than = stays as it is, and so does a space unless it is the
            // last byte, since trailing whitespace can be lost in transit. "é" is the bytes C3 A9
            // and gives =C3=A9.
            if ((b >= 0x21 && b <= 0x7e && b != '=') || (b == ' ' && i < bytes.length - 1)) {
                sb.append((char) b);
            } else {
                sb.append(String.format("=%02X", b));
            }
        }
        return sb.toString();
    }

    private String transliterate(String text) {
        return VcardComposer.transliterate(transliterator, text);
    }

    @Override
    public String toString() {
        String fn = displayName;
        // Cloned so the owner fallback and transliteration leave the stored parts alone, and
        // toString can be called again with the same result.
        String[] parts = nameParts.clone();
        // Owner's card: no display name, name parts that join to nothing, and no TEL line; the
        // owner's name then fills FN and the family part.
        if (TextUtils.isEmpty(fn) && TextUtils.isEmpty(VcardComposer.join("", parts)) && !hasTel) {
            fn = ownerName;
            parts[0] = ownerName;
        }
        for (int i = 0; i < parts.length; i++) {
            parts[i] = transliterate(parts[i]);
        }
        // The body lines are taken out and the buffer cleared so appendStructured can build N and
        // FN alone. The body is then put back, which leaves the builder as it was before the call.
        String body = lines.toString();
        lines.setLength(0);
        appendStructured("N", null, parts);
        appendLine("FN", null, transliterate(fn));
        String head = "BEGIN:VCARD\r\nVERSION:" + (isV30() ? "3.0" : "2.1") + "\r\n" + lines;
        lines.setLength(0);
        lines.append(body);
        return head + body + "END:VCARD\r\n";
    }
}
