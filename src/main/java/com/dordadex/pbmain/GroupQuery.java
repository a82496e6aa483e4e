/*
 * Loads the non-deleted contact groups from the contacts provider into GroupEntry objects, sorted
 * by account name, then account type, then title.
 */
package com.dordadex.pbmain;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the contact groups that are not deleted, ordered by account and title.
 *
 */
public class GroupQuery {
    /**
     * This column order fixes the indexes 0 to 4 that query reads.
     */
    private static final String[] PROJECTION = {Groups._ID, Groups.TITLE, Groups.SYSTEM_ID,
            Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE};

    /**
     * @throws SecurityException without permission to read the contacts
     */
    public static List<GroupEntry> query(ContentResolver resolver) {
        List<GroupEntry> groups = new ArrayList<GroupEntry>();
        Cursor cursor = resolver.query(Groups.CONTENT_URI, PROJECTION, Groups.DELETED + "=?",
                new String[] {"0"}, Groups.ACCOUNT_NAME + "," + Groups.ACCOUNT_TYPE + "," + Groups.TITLE);
        // The resolver may return null; the caller then gets an empty list.
        if (cursor == null)
            return groups;
        try {
            while (cursor.moveToNext())
                groups.add(new GroupEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
        } finally {
            // The cursor is closed even when reading a row throws.
            cursor.close();
        }
        return groups;
    }
}
