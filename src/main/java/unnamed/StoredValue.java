/*
 * Wraps one key of a SharedPreferences file. get() reads the key back, init() writes it without
 * notifying anyone, and set() reads the old value before writing so that a named value can pass
 * both the old and new values to its store's fire.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.Date;

/** A value kept under a key of a preferences file; a named one tells its store's listeners of changes. */
public class StoredValue<T> {
    protected final SharedPreferences preferences;
    protected final String key;
    private final PreferenceStore store;
    private final String name;

    public StoredValue(SharedPreferences preferences, String key) {
        this(preferences, key, null, null);
    }

    StoredValue(SharedPreferences preferences, String key, PreferenceStore store, String name) {
        this.preferences = preferences;
        this.key = key;
        this.store = store;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        // Dates are written by init as their millisecond Long, so getAll yields a Long for them.
        return (T) preferences.getAll().get(key);
    }

    /** Stores the initial value, telling no one. */
    public void init(T value) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null value removes the key, so a later get returns null. Values other than Boolean and
        // Date are stored as their toString text.
        if (value == null)
            editor.remove(key);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Date)
            editor.putLong(key, ((Date) value).getTime());
        else
            editor.putString(key, value.toString());
        // commit writes synchronously, so a get straight afterwards sees the new value.
        editor.commit();
    }

    /** Stores the value; a named value tells its store's listeners when it changed. */
    public void set(T value) {
        // The old value must be read before init overwrites it.
        T old = get();
        init(value);
        if (name != null)
            store.fire(name, old, value);
    }
}
