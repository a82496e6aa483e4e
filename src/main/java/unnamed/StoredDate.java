/*
 * Reads a date kept as epoch milliseconds under the key in the store's preferences.
 */
package unnamed;

import android.content.Context;

import java.util.Date;

/** A stored point in time, null until set. */
public class StoredDate extends StoredValue<Date> {

    public StoredDate(PreferenceStore store, String name, Context context, String key) {
        super(store.preferences, key, store, name);
    }

    @Override
    public Date get() {
        // The contains check returns null for a missing key, instead of a date at millisecond 0.
        return preferences.contains(key) ? new Date(preferences.getLong(key, 0)) : null;
    }
}
