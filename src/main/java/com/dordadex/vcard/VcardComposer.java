/*
 * Builds one contact's display name from the first StructuredName row and the first Organization
 * row in a map keyed by MIME type. create picks those rows. toString joins the name parts in
 * given-first or family-first order, falls back to the display name and then to the company, and
 * passes the result through an optional transliterator. withTransliterator returns a copy, so the
 * composer it was called on keeps producing untransliterated names.
 */
package com.dordadex.vcard;

import android.content.ContentValues;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import com.dordadex.icu.ITransliterator;

import java.util.List;
import java.util.Map;

/**
 * Composes the display name of a contact from its name (or else its organization) data row.
 */
public class VcardComposer {
    private final ContentValues name;
    private final ContentValues organization;
    private final boolean familyFirst;
    private ITransliterator transliterator;

    private VcardComposer(ContentValues name, ContentValues organization, boolean familyFirst) {
        this.name = name;
        this.organization = organization;
        this.familyFirst = familyFirst;
    }

    /** values: the data rows of one contact by MIME type; familyFirst: "Family, Given Middle". */
    public static VcardComposer create(Map<String, List<ContentValues>> values, boolean familyFirst) {
        return new VcardComposer(first(values, StructuredName.CONTENT_ITEM_TYPE),
                first(values, Organization.CONTENT_ITEM_TYPE), familyFirst);
    }

    /**
     * Returns null when the MIME type is missing or its list is empty, and ignores any later rows
     * of the same type.
     */
    static ContentValues first(Map<String, List<ContentValues>> values, String mimeType) {
        List<ContentValues> list = values.get(mimeType);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public VcardComposer withTransliterator(ITransliterator transliterator) {
        VcardComposer composer = new VcardComposer(name, organization, familyFirst);
        composer.transliterator = transliterator;
        return composer;
    }

    /**
     * Skips null and empty parts and puts the separator only between kept parts. join(", ", null,
     * "John") gives "John", join(", ", "Doe", "John") gives "Doe, John", and all-empty parts give
     * "".
     */
    static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * A null transliterator, a null or empty text, or a RemoteException from the call all return
     * the text unchanged.
     */
    static String transliterate(ITransliterator transliterator, String text) {
        if (transliterator == null || TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            return transliterator.transliterate(text);
        } catch (RemoteException e) {
            return text;
        }
    }

    @Override
    public String toString() {
        String result = "";
        if (name != null) {
            String given = join(" ", name.getAsString(StructuredName.GIVEN_NAME),
                    name.getAsString(StructuredName.MIDDLE_NAME));
            String family = name.getAsString(StructuredName.FAMILY_NAME);
            // With given "John", no middle name and family "Doe", familyFirst gives "Doe, John";
            // otherwise the result is "John Doe".
            result = familyFirst ? join(", ", family, given) : join(" ", given, family);
            // DISPLAY_NAME is used only when given, middle and family were all empty.
            if (result.length() == 0 && name.getAsString(StructuredName.DISPLAY_NAME) != null) {
                result = name.getAsString(StructuredName.DISPLAY_NAME);
            }
        }
        // The company is the last fallback; with neither row usable the result stays "" and
        // transliterate returns it unchanged.
        if (result.length() == 0 && organization != null && organization.getAsString(Organization.COMPANY) != null) {
            result = organization.getAsString(Organization.COMPANY);
        }
        return transliterate(transliterator, result);
    }
}
