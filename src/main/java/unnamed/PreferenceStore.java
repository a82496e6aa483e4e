/*
 * Base of a state store. Each subclass gets its own private SharedPreferences file and a
 * PropertyChangeSupport whose listeners register by property name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** A state kept in its own preferences file, telling listeners of its changes. */
public abstract class PreferenceStore {
    protected final SharedPreferences preferences;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    protected PreferenceStore(Context context) {
        // The file is named after the runtime subclass, so two subclasses never share a file.
        preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    /** Tells the listeners of property "state" that the state changed. */
    public void touch() {
        // Old and new are both null, so PropertyChangeSupport fires every time; it skips only
        // equal non-null values.
        changes.firePropertyChange("state", null, null);
    }

    public void addListener(String name, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(name, listener);
    }

    public void removeListener(String name, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(name, listener);
    }

    /**
     * Package-private, so only classes in this package can fire changes by name.
     */
    void fire(String name, Object oldValue, Object newValue) {
        changes.firePropertyChange(name, oldValue, newValue);
    }
}
