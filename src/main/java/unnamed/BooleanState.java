/*
 * Adds update, which stores the value through the inherited set; the store and name reach the
 * superclass unchanged.
 */
package unnamed;

import android.content.Context;

/** A stored flag whose changes its store's listeners hear under its name. */
public class BooleanState extends StoredBoolean {

    public BooleanState(PreferenceStore store, String name, Context context, String key) {
        super(store, name, context, key);
    }

    public void update(boolean value) {
        set(value);
    }
}
