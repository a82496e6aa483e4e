/*
 * Reads a boolean from the store's preferences under the given key, returning false while the key
 * is absent.
 */
package unnamed;

import android.content.Context;

/** A stored flag, false until set. */
public class StoredBoolean extends StoredValue<Boolean> {

    public StoredBoolean(PreferenceStore store, String name, Context context, String key) {
        super(store.preferences, key, store, name);
    }

    @Override
    public Boolean get() {
        return preferences.getBoolean(key, false);
    }
}
