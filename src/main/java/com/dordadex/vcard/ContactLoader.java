/*
 * Reads contacts from the Android contacts provider and returns them either as ContactEntry lists
 * or as maps from MIME type to lists of ContentValues. getContacts caches the result of
 * filterContacts. filterContacts queries contact rows and, when GroupLoader reports a group
 * subset, keeps only entries whose id appears among the ids returned by queryRawContactIds. The
 * static loaders walk an EntityIterator and bucket each sub-row by its MIME type column. All
 * column names, selections, preference keys and log texts come from a string table that the static
 * initializer builds once.
 */
package com.dordadex.vcard;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.dordadex.pbmain.GroupLoader;

public class ContactLoader {
	protected final Context context;
	/**
	 * Taken from the context in the constructor and shared by every instance query.
	 */
	protected final ContentResolver resolver;
	/**
	 * Null until getContacts first runs, then holds the filtered list for the life of this loader.
	 */
	private List<ContactEntry> contacts;

	/**
	 * Lookups below use fixed slot indexes, so changing the encoded data shifts what every index
	 * returns.
	 */
	private final static String[] stringTable;
	protected final static String[] projectionColumns;
	/**
	 * Repeats the first and last entries of projectionColumns.
	 */
	protected final static String[] keyColumns;
	/**
	 * Static, so one value is seen by every loader and by VCardWriter; it is null after class init
	 * and changes only through setDefaultArgs.
	 */
	private static String[] defaultArgs;

	@SuppressLint("NewApi")
	protected ContactLoader(Context context) {
		this.context = context;
		resolver = this.context.getContentResolver();
	}
	static {
		// Decodes the packed string table: two blocks of length-prefixed segments
		String[] decodedStrings = new String[26];
		int stringIndex = 0;
		setDefaultArgs(null);
		// Each segment is rebuilt by XORing every char with the block key and a second key picked
		// by its position modulo 7, e.g. position 8 gives 8 % 7 = 1, so key 115. The first
		// segment's length is fixed at 22, and each later length is the char that follows the
		// previous segment.
		String encoded = "Q[\007 QN!W[\023t\022P:FH\t \\T#O\014GS\003p^@6|T\021mW\026Q[\007 QN!W[\023t\022P:FH\t \\T#O\010NS\035eFX?F\n@U\036tSB;|S\024(UT\024.SO+QU\031d\034B:QI\037r\034H;FW_g@N:Se\035e_C*QI\030iB\004\006IM?\007PN\021r@D+\014GS\003p^@6|T\021mW";
		int segmentLength = 22;
		int offset = -1;
		int codeToggle = 73;
		boolean secondBlock = false;
		while (true) {
			int start = offset + 1;
			char[] charArray = encoded.substring(start, start + segmentLength).toCharArray();
			int state = 0;
			do {
				char inChar = charArray[state];
				int key;
				switch (state % 7) {
				case 0:
					key = 106;
					break;
				case 1:
					key = 115;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 73;
					break;
				case 4:
					key = 123;
					break;
				case 5:
					key = 104;
					break;
				default:
					key = 6;
				}
				charArray[state] = (char) (codeToggle ^ key ^ inChar);
				state++;
			} while (state < charArray.length);
			// Both blocks together must yield no more than 26 segments, or this store throws
			// ArrayIndexOutOfBoundsException during class init.
			decodedStrings[stringIndex++] = new String(charArray).intern();
			offset = start + segmentLength;
			if (offset < encoded.length()) {
				segmentLength = encoded.charAt(offset);
			} else if (!secondBlock) {
				encoded = "`u>Tsb\033\\s4\017#[\036d2e\016w{a\000[OO+\010ns=Efx\037f\017mupRsvO`u>Tsb\033p\005#[\036d2\023mupRsvO`u>Tsb\033#|?R2\006ou?Kgq\020k{#\u007fbi\000m\u007f\017Ngl\rfh\r@u>Tsb\033Ou1Dws\n&ipi\\!G&iy\027uy1Rv^\000mv)\u007feh\033kE>U\u007fc\nqi\013uy1Rv^\010qu%P\003\\s4\r@u>Tsb\033Ou1Dws\022k{#\u007fbi\000m\u007f\017Ngl\rfhm\021\nns=Efx\037f'o\003\\s4";
				segmentLength = 10;
				offset = -1;
				codeToggle = 105;
				secondBlock = true;
			} else {
				break;
			}
		}
		stringTable = decodedStrings;
		String[] fields = new String[5];
		fields[0] = stringTable[25];
		fields[1] = stringTable[15];
		fields[2] = stringTable[16];
		fields[3] = stringTable[7];
		fields[4] = stringTable[8];
		projectionColumns = fields;
		String[] frameFields = new String[2];
		frameFields[0] = stringTable[25];
		frameFields[1] = stringTable[8];
		keyColumns = frameFields;
	}

	/**
	 * A missing or empty group preference selects the all-contacts URI; any other value is
	 * appended as a path segment to the group URI.
	 */
	protected static Uri getContactsUri(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String filterId = preferences.getString(stringTable[20], "");
		Uri filteredUri = ContactsContract.Contacts.CONTENT_URI;
		if (!filterId.equals("")) {
			filteredUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_GROUP_URI,
					filterId);
		}
		return filteredUri;
	}

	/**
	 * Joins base and a preference-gated clause, using the joiner only when base is non-empty. For
	 * example, a null base with the flag off returns null, so the provider receives no WHERE
	 * clause; a null base with the flag on returns the clause alone.
	 */
	protected static String buildSelection(String base, Context context) {
		boolean archiveEnabled = PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean(
						stringTable[19], false);
		StringBuilder builder = new StringBuilder();
		if (base != null) {
			builder.append(base);
		}
		if (archiveEnabled) {
			if (builder.length() > 0) {
				builder.append(stringTable[13]);
			}
			builder.append(stringTable[23]);
		}
		String result = builder.length() > 0 ? builder.toString() : null;
		return result;
	}

	/**
	 * Wraps each name in single quotes and separates them with commas, so {"a","b"} becomes
	 * 'a','b'.
	 */
	private static String joinNames(String[] names) {
		String[] localArgs = getDefaultArgs();
		StringBuilder rendered = new StringBuilder();
		String[] inputArgs = names;
		int count = inputArgs.length;
		int i = 0;
		for (; i < count; i++) {
			String name = inputArgs[i];
			if (rendered.length() > 0) {
				rendered.append(",");
			}
			rendered.append("'");
			rendered.append(name);
			rendered.append("'");
			if (localArgs != null) {
				break;
			}
		}
		String joined = rendered.toString();
		return joined;
	}

	/**
	 * Always queries the all-contacts URI with the buildSelection filter, reading column 0 as the
	 * id and column 1 as the name; the list is presized from the row count.
	 */
	private List<ContactEntry> queryContacts() {
		String[] codecArgs = getDefaultArgs();
		Cursor cursor = null;
		List<ContactEntry> entries;
		try {
			cursor = resolver.query(
					ContactsContract.Contacts.CONTENT_URI, new String[] {
							stringTable[21], stringTable[1] },
					buildSelection(null, context), null, null);
			entries = new ArrayList<ContactEntry>(
					cursor.getCount());
			do {
				if (!cursor.moveToNext()) {
					// This early return still passes through the finally block, so the cursor is
					// closed.
					return entries;
				}
				ContactEntry entry = new ContactEntry();
				entry.id = cursor.getLong(0);
				entry.displayName = cursor.getString(1);
				entries.add(entry);
			} while (codecArgs == null);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entries;
	}

	/**
	 * Builds the id list as stringTable[10] followed by the comma-joined ids and ')'; groupIds [3,
	 * 7] gives stringTable[10] + "3,7)". An empty groupIds list leaves only the stringTable[24]
	 * prefix in the selection.
	 */
	private List<Long> queryRawContactIds(List<Long> groupIds) {
		String[] localArgs = getDefaultArgs();
		StringBuilder selection = new StringBuilder();
		if (groupIds.size() > 0) {
			selection.append(stringTable[10]);
			int lastIndex = 0;
			while (lastIndex < groupIds.size()) {
				if (lastIndex > 0) {
					selection.append(',');
				}
				selection.append(new Long(groupIds.get(lastIndex))
						.toString());
				lastIndex++;
				if (localArgs != null) {
					break;
				}
			}
			selection.append(')');
		}
		Cursor cursor = null;
		List<Long> record = null;
		try {
			cursor = resolver
					.query(ContactsContract.Data.CONTENT_URI, new String[] { stringTable[9] },
							stringTable[24] + selection.toString(), new String[] { stringTable[5] }, null);
			record = new ArrayList<Long>(cursor.getCount());
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				record.add(cursor.getLong(0));
				if (localArgs != null) {
					break;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return record;
	}

	/**
	 * Selects the rows for one raw contact id, passed as a bound argument. Returns null, after
	 * logging, when no iterator is created or it yields nothing; otherwise returns a map from MIME
	 * type to that contact's sub-rows. Sub-rows with no MIME value are skipped.
	 */
	public static Map<String, List<ContentValues>> loadEntityValues(
			ContentResolver resolver, Uri uri, long rawContactId) {
		Map<String, List<ContentValues>> entityValues = new HashMap<String, List<ContentValues>>();
		String[] activeArgs = getDefaultArgs();
		EntityIterator iterator = null;
		try {
			String where = String.format(stringTable[6], stringTable[9]);
			String[] whereArgs = new String[] { Long.valueOf(rawContactId).toString() };
			iterator = ContactsContract.RawContacts.newEntityIterator(resolver.query(uri, null, where, whereArgs, null));
			if (iterator == null) {
				Log.e(stringTable[22], stringTable[0]);
				return null;
			}
			if (!iterator.hasNext()) {
				Log.w(stringTable[22],
						stringTable[14] + whereArgs[0]);
				return null;
			}
			while (iterator.hasNext()) {
				Entity entity = iterator.next();
				Iterator<NamedContentValues> values = entity.getSubValues().iterator();
				while (values.hasNext()) {
					NamedContentValues ncv = values.next();
					ContentValues cv = ncv.values;
					String mimeType = cv.getAsString(stringTable[11]);
					if (mimeType != null) {
						List<ContentValues> list = entityValues.get(mimeType);
						if (list == null) {
							list = new ArrayList<ContentValues>();
							entityValues.put(mimeType, list);
						}
						list.add(cv);
					}
					if (activeArgs != null) {
						break;
					}
				}
				if (activeArgs != null) {
					break;
				}
			}
		} finally {
			// Runs on the null returns as well, so the iterator is always closed once it has been
			// created.
			if (iterator != null) {
				iterator.close();
			}
		}
		return entityValues;
	}

	/**
	 * Groups sub-rows first by contact id and then by MIME type. Several raw contacts of the same
	 * contact merge into one inner map. A null contact id is a legal HashMap key, so rows without
	 * one share a single bucket.
	 */
	public static Map<java.lang.Long, Map<java.lang.String, List<ContentValues>>> loadEntityValuesByContact(
			ContentResolver resolver, Uri uri, String... selectedArgs) {
		EntityIterator iterator = null;
		String[] localArgs = getDefaultArgs();
		Map<java.lang.Long, Map<java.lang.String, List<ContentValues>>> contactEntity = new HashMap<java.lang.Long, Map<java.lang.String, List<ContentValues>>>();
		try {
			String selection;
			// With no names, the selection is an empty string; otherwise it is a formatted clause
			// over the quoted list from joinNames.
			if (selectedArgs.length == 0) {
				selection = "";
			} else {
				selection = String
						.format(stringTable[18],
								stringTable[3], joinNames(selectedArgs));
			}
			iterator = ContactsContract.RawContacts.newEntityIterator(resolver.query(uri, null, selection, null, null));
			if (iterator == null) {
				Log.e(stringTable[17], stringTable[2]);
				return null;
			}
			if (!iterator.hasNext()) {
				Log.w(stringTable[22], stringTable[12]);
				return null;
			}
			while (iterator.hasNext()) {
				Entity entity = iterator.next();
				Long contactId = entity.getEntityValues().getAsLong(
						stringTable[4]);
				Map<java.lang.String, List<ContentValues>> entry = null;
				if (contactEntity.containsKey(contactId)) {
					entry = contactEntity.get(contactId);
				} else {
					entry = new HashMap<java.lang.String, List<ContentValues>>();
					contactEntity.put(contactId, entry);
				}
				Iterator<NamedContentValues> values = entity.getSubValues().iterator();
				while (values.hasNext()) {
					NamedContentValues ncv = values.next();
					ContentValues cv = ncv.values;
					String mimeType = cv.getAsString(stringTable[11]);
					if (mimeType != null) {
						List<ContentValues> list = entry.get(mimeType);
						if (list == null) {
							list = new ArrayList<ContentValues>();
							entry.put(mimeType, list);
						}
						list.add(cv);
					}
					if (localArgs != null) {
						break;
					}
				}
				if (localArgs != null) {
					break;
				}
			}
		} finally {
			if (iterator != null) {
				iterator.close();
			}
		}
		return contactEntity;
	}

	/**
	 * Null means no group filtering applies; otherwise it returns the ids of the selected groups.
	 */
	private List<Long> loadFilteredIds() {
		GroupLoader groupLoader = new GroupLoader(context);
		if (!groupLoader.isAllGroups()) {
			return groupLoader.loadGroupIds();
		}
		return null;
	}

	public static void setDefaultArgs(String[] inArgs) {
		defaultArgs = inArgs;
	}

	/**
	 * Removes duplicate ids with a linear contains check, then keeps contacts whose id is in that
	 * set, in queryContacts order.
	 */
	private List<ContactEntry> filterContacts() {
		String[] localArgs = null;
		localArgs = getDefaultArgs();
		List<ContactEntry> contactEntries = null;
		contactEntries = queryContacts();
		List<Long> groupIds = null;
		groupIds = loadFilteredIds();
		if (groupIds != null) {
			List<Long> filteredIds = new ArrayList<Long>();
			List<Long> query = queryRawContactIds(groupIds);
			Iterator<Long> iterator = query.iterator();
			while (iterator.hasNext()) {
				Long id = iterator.next();
				if (!filteredIds.contains(id)) {
					filteredIds.add(id);
				}
				if (localArgs != null) {
					break;
				}
			}
			Iterator<ContactEntry> entryIterator = contactEntries.iterator();
			ArrayList<ContactEntry> filtered = null;
			filtered = new ArrayList<ContactEntry>(filteredIds.size());
			while (entryIterator.hasNext()) {
				ContactEntry entry = entryIterator.next();
				// entry.id is boxed to Long here, so matching uses Long.equals against the ids
				// read from the cursor.
				if (filteredIds.contains(entry.id)) {
					filtered.add(entry);
				}
				if (localArgs != null) {
					break;
				}
			}
			return filtered;
		}
		return contactEntries;
	}

	public static String[] getDefaultArgs() {
		return defaultArgs;
	}

	/**
	 * Applies the same preference-driven selection as queryContacts.
	 */
	@Deprecated
	protected Cursor query(Uri uri, String[] projection, String sortOrder) {
		return resolver.query(uri, projection, buildSelection(null, context),
				null, sortOrder);
	}

	/**
	 * Computed once; later changes to preferences or groups are not reflected until a new loader
	 * is created.
	 */
	protected List<ContactEntry> getContacts() {
		if (contacts == null) {
			contacts = filterContacts();
		}
		return contacts;
	}

	protected boolean isContactsLoaded() {
		return contacts != null;
	}
}
