/*
 * Builds one vCard per contact for the vCard exporter from the contact's data rows. query checks
 * that the contacts provider answers and then loads every raw-contact entity row, grouped by
 * contact id and MIME type; readEntry looks up an entry's group and appends name, phone, optional
 * email and address, and organisation lines through VCardBuilder. The flags chosen at construction
 * decide the name order and which optional sections appear. close releases the transliterator
 * opened in the constructor and drops the loaded rows, after which readEntry reports "not
 * queried".
 */
package com.dordadex.pbap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.dordadex.icu.TransliteratorHelper;
import com.dordadex.pbmain.PbapConfig;
import com.dordadex.vcard.ContactEntry;
import com.dordadex.vcard.ContactLoader;
import com.dordadex.vcard.EntryReader;
import com.dordadex.vcard.VCardBuilder;
import com.dordadex.vcard.VCardUtils;
import com.dordadex.vcard.VcardComposer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One vCard per contact, from its data rows (raw contacts entities).
 */
public class PhonebookEntryReader implements EntryReader {
    private final Context context;
    /**
     * Bit flags passed to each VCardBuilder; they also choose the family-first name order and the
     * email and address sections.
     */
    private final int flags;
    private final boolean formatNumbers;
    private final String ownerName;
    private final TransliteratorHelper transliteratorHelper;
    /**
     * Data rows by contact id and then by MIME type; null until query succeeds and again after
     * close.
     */
    private Map<Long, Map<String, List<ContentValues>>> values;
    private String error;

    /** formatNumbers: numbers go through PbapConfig.formatNumber */
    public PhonebookEntryReader(Context ctx, int flags, long timeOffset, boolean formatNumbers) {
        this.context = ctx;
        this.flags = flags;
        this.formatNumbers = formatNumbers;
        this.ownerName = VCardUtils.getOwnerName(ctx);
        this.transliteratorHelper = new TransliteratorHelper(ctx);
        // Opened here and released in close, so close must be called once per reader.
        this.transliteratorHelper.open();
    }

    @Override
    public boolean query(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor only proves the provider answers; it is closed at once, and the selection
        // doesn't limit which rows are loaded next.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID},
                selection, selectionArgs, sortOrder);
        if (cursor == null) {
            error = "no contacts provider";
            return false;
        }
        cursor.close();
        // Loads the rows of all raw contacts, whatever the selection, and readEntry then picks
        // them out by contact id.
        values = ContactLoader.loadEntityValuesByContact(context.getContentResolver(),
                ContactsContract.RawContactsEntity.CONTENT_URI);
        if (values == null) {
            // A failed load becomes an empty map, so every entry later gets a vCard built from its
            // display name alone.
            values = Collections.emptyMap();
        }
        return true;
    }

    private static String text(ContentValues cv, String key) {
        // Turns a missing value into an empty string, so no vCard line gets null.
        String value = cv.getAsString(key);
        return value == null ? "" : value;
    }

    private static List<ContentValues> rows(Map<String, List<ContentValues>> data, String mimeType) {
        List<ContentValues> list = data.get(mimeType);
        // A MIME type with no rows yields an empty list, so the loops below simply skip it.
        return list == null ? Collections.<ContentValues>emptyList() : list;
    }

    @Override
    public String readEntry(ContactEntry entry) {
        if (values == null) {
            error = "not queried";
            return null;
        }
        Map<String, List<ContentValues>> data = values.get(entry.id);
        // A contact with no loaded rows still gets a vCard from its list entry.
        if (data == null) {
            data = Collections.emptyMap();
        }
        VCardBuilder builder = new VCardBuilder(flags, ownerName, transliteratorHelper.getTransliterator());
        boolean familyFirst = (flags & VCardBuilder.NAME_ORDER_FAMILY_FIRST) == VCardBuilder.NAME_ORDER_FAMILY_FIRST;
        // Composes the display name from the structured rows in the chosen order; if that comes
        // out empty, the entry's own display name is used.
        String name = VcardComposer.create(data, familyFirst).toString();
        builder.setDisplayName(name.length() > 0 ? name : entry.displayName);
        // Only the first structured-name row is used; the break ends the loop after it.
        for (ContentValues cv : rows(data, StructuredName.CONTENT_ITEM_TYPE)) {
            builder.appendNameProperties(cv.getAsString(StructuredName.FAMILY_NAME), cv.getAsString(StructuredName.GIVEN_NAME),
                    cv.getAsString(StructuredName.MIDDLE_NAME), cv.getAsString(StructuredName.PREFIX),
                    cv.getAsString(StructuredName.SUFFIX));
            break;
        }
        for (ContentValues cv : rows(data, Phone.CONTENT_ITEM_TYPE)) {
            String number = text(cv, Phone.NUMBER);
            // A missing type is sent as TYPE_OTHER, and an IS_PRIMARY value other than 0 marks the
            // number as preferred.
            Integer type = cv.getAsInteger(Phone.TYPE);
            Integer primary = cv.getAsInteger(Phone.IS_PRIMARY);
            builder.appendTelLine(type == null ? Phone.TYPE_OTHER : type, cv.getAsString(Phone.LABEL),
                    formatNumbers ? PbapConfig.formatNumber(number) : number, primary != null && primary != 0);
        }
        // Email lines are written only when FLAG_EMAIL is set.
        if ((flags & VCardBuilder.FLAG_EMAIL) != 0) {
            for (ContentValues cv : rows(data, Email.CONTENT_ITEM_TYPE)) {
                builder.appendLine("EMAIL", Collections.singletonList("INTERNET"), text(cv, Email.ADDRESS));
            }
        }
        if ((flags & VCardBuilder.FLAG_ADDRESS) != 0) {
            for (ContentValues cv : rows(data, StructuredPostal.CONTENT_ITEM_TYPE)) {
                Integer type = cv.getAsInteger(StructuredPostal.TYPE);
                // Only TYPE_WORK becomes WORK; every other or missing type is written as HOME.
                builder.appendStructured("ADR", Collections.singletonList(type != null && type == StructuredPostal.TYPE_WORK ? "WORK" : "HOME"),
                        "", "", cv.getAsString(StructuredPostal.STREET), cv.getAsString(StructuredPostal.CITY),
                        cv.getAsString(StructuredPostal.REGION), cv.getAsString(StructuredPostal.POSTCODE),
                        cv.getAsString(StructuredPostal.COUNTRY));
            }
        }
        for (ContentValues cv : rows(data, Organization.CONTENT_ITEM_TYPE)) {
            // Organisation rows without a company name are skipped.
            if (cv.getAsString(Organization.COMPANY) != null) {
                builder.appendLine("ORG", null, cv.getAsString(Organization.COMPANY));
            }
        }
        return builder.toString();
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public void close() {
        transliteratorHelper.close();
        // Dropping the rows makes later readEntry calls fail with "not queried".
        values = null;
    }
}
