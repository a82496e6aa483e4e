/*
 * Stand-in (test class path only) for the Android contacts provider (authority com.android.contacts)
 * and call log provider (authority call_log), which are parts of the phone and not of this app. It
 * keeps contacts, their data rows, groups and calls in an SQLite database in memory and answers just
 * the URIs and columns the app queries (contacts, data, raw contacts entities, groups, phone lookup,
 * contacts of a group, calls); selections, arguments and sort orders are applied by SQLite.
 */
package stubs;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {
    private static SQLiteDatabase db;

    private static final String DATA_COLUMNS = "data1,data2,data3,data4,data5,data6,data7,data8,data9,data10,"
            + "data11,data12,data13,data14,data15,data_sync1,data_sync2,data_sync3,data_sync4";
    /**
     * Unlike the Android contacts provider, the contacts view here gives every contact
     * in_visible_group 1 whatever its groups. Its lookup column is the contact id itself rather
     * than the provider's own lookup key.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT, "
                    + "account_type TEXT, starred INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, "
                    + "is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, "
                    + DATA_COLUMNS.replace(",", " TEXT,") + " TEXT)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, system_id TEXT, account_name TEXT, "
                    + "account_type TEXT, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1)",
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER DEFAULT 0, "
                    + "type INTEGER, new INTEGER DEFAULT 0, name TEXT, numbertype INTEGER, numberlabel TEXT)",
            "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id, "
                    + "raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type "
                    + "FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id WHERE raw_contacts.deleted = 0",
            "CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r.contact_id AS lookup, MAX(r.starred) AS starred, "
                    + "(SELECT data1 FROM view_data d WHERE d.contact_id = r.contact_id AND d.mimetype = '"
                    + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1) AS display_name, "
                    + "EXISTS (SELECT 1 FROM view_data d WHERE d.contact_id = r.contact_id AND d.mimetype = '"
                    + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, 1 AS in_visible_group "
                    + "FROM raw_contacts r WHERE r.deleted = 0 GROUP BY r.contact_id",
            "CREATE VIEW view_entities AS SELECT r._id AS _id, r.contact_id AS contact_id, r.account_name AS account_name, "
                    + "r.account_type AS account_type, r.starred AS starred, r.deleted AS deleted, d._id AS data_id, "
                    + "d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary, "
                    + "d.data_version AS data_version, " + DATA_COLUMNS.replaceAll("(\\w+)", "d.$1 AS $1")
                    + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id",
            "CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, c.lookup AS lookup, c.display_name AS display_name, c.has_phone_number AS has_phone_number, "
                    + "d.data1 AS number, d.data2 AS type, d.data3 AS label, d.data4 AS normalized_number "
                    + "FROM view_contacts c JOIN view_data d ON d.contact_id = c._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'",
    };

    /** Registers one stand-in, with an empty database, for both authorities. */
    public static void install(Application app) {
        db = null;
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        Robolectric.setupContentProvider(ContactsProviderStub.class, "call_log");
    }

    @Override
    public boolean onCreate() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            for (String sql : SCHEMA) {
                db.execSQL(sql);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String first = segments.isEmpty() ? "" : segments.get(0);
        String view;
        String where = null;
        String[] whereArgs = new String[0];
        String order = null;
        if (uri.getAuthority().equals("call_log") && first.equals("calls")) {
            view = "calls";
            order = "date DESC";
        } else if (first.equals("contacts") && segments.size() == 3 && segments.get(1).equals("group")) {
            view = "view_contacts";
            where = "_id IN (SELECT contact_id FROM view_data WHERE mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE
                    + "' AND data1 IN (SELECT _id FROM groups WHERE title = ?))";
            whereArgs = new String[]{segments.get(2)};
        } else if (first.equals("contacts") && segments.size() == 1) {
            view = "view_contacts";
        } else if (first.equals("data") && segments.size() == 1) {
            view = "view_data";
        } else if (first.equals("raw_contact_entities")) {
            view = "view_entities";
            order = "_id";
        } else if (first.equals("groups")) {
            view = "groups";
        } else if (first.equals("phone_lookup") && segments.size() == 2) {
            view = "view_phone_lookup";
            where = "normalized_number <> '' AND (normalized_number LIKE '%' || ? OR ? LIKE '%' || normalized_number)";
            String digits = normalize(segments.get(1));
            whereArgs = new String[]{digits, digits};
        } else {
            return null;
        }
        if (selection != null && selection.length() > 0) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null) {
                List<String> args = new ArrayList<String>(Arrays.asList(whereArgs));
                args.addAll(Arrays.asList(selectionArgs));
                whereArgs = args.toArray(new String[0]);
            }
        }
        return db.query(view, projection, where, whereArgs, null, null, sortOrder != null ? sortOrder : order);
    }

    private static String normalize(String number) {
        String digits = number.replaceAll("[^0-9+]", "");
        return digits.startsWith("+") ? digits.substring(1) : digits.replaceFirst("^0+", "");
    }

    private static long insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        }
        return db.insert(table, null, values);
    }

    /** Adds a contact (one raw contact with its name row) and gives its id. */
    public static long addContact(String given, String family) {
        long id = insert("raw_contacts", "account_name", "phone", "account_type", "local");
        db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
        String display = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
        addData(id, StructuredName.CONTENT_ITEM_TYPE, display, given, family);
        return id;
    }

    /** Adds a data row of a contact: data1, data2, ... in order (a phone number also gets its normalized form). */
    public static long addData(long contactId, String mimeType, Object... values) {
        List<Object> pairs = new ArrayList<Object>(Arrays.asList("raw_contact_id", contactId, "mimetype", mimeType));
        for (int i = 0; i < values.length; i++) {
            pairs.add("data" + (i + 1));
            pairs.add(values[i]);
        }
        if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
            pairs.add("data4");
            pairs.add(normalize(values[0].toString()));
        }
        return insert("data", pairs.toArray());
    }

    public static long addPhone(long contactId, String number, int type) {
        return addData(contactId, Phone.CONTENT_ITEM_TYPE, number, type);
    }

    public static long addGroup(String title, String accountName, String accountType) {
        return insert("groups", "title", title, "account_name", accountName, "account_type", accountType);
    }

    public static void addToGroup(long contactId, long groupId) {
        addData(contactId, GroupMembership.CONTENT_ITEM_TYPE, groupId);
    }

    /** Adds a call: type CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE; date in ms. */
    public static long addCall(String number, int type, long date, boolean isNew, String name) {
        return insert("calls", "number", number, "type", type, "date", date, "new", isNew ? 1 : 0, "name", name,
                "numbertype", Phone.TYPE_MOBILE);
    }

    /**
     * Loads contacts from lines "given;family;number;number..." (mobile numbers; lines starting
     * with '#' and empty lines are skipped).
     */
    public static int load(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        int count = 0;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(";");
            long id = addContact(fields[0].trim(), fields.length > 1 ? fields[1].trim() : "");
            for (int i = 2; i < fields.length; i++) {
                addPhone(id, fields[i].trim(), Phone.TYPE_MOBILE);
            }
            count++;
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, while the Android providers return MIME types for the URIs
        // they serve.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting always throws here, whereas the Android contacts and call log providers insert
        // rows for a caller with write permission.
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here, unlike the Android providers, which delete the matching
        // rows.
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws here, unlike the Android providers, which update the matching
        // rows.
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
