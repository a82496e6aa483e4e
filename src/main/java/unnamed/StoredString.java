/*
 * Reads a string preference and returns null when the key is absent, while set() notifies the
 * store under the given name.
 */
package unnamed;

import android.content.Context;

/** A stored text, null until set. */
public class StoredString extends StoredValue<String> {

    public StoredString(PreferenceStore store, String name, Context context, String key) {
        super(store.preferences, key, store, name);
    }

    @Override
    public String get() {
        // A null default makes an absent key read as null rather than an empty string.
        return preferences.getString(key, null);
    }
}
