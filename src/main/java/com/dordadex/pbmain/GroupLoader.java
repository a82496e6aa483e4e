/*
 * Reads the group filter from the default shared preferences: a flag for using all groups and a
 * comma-separated list of selected ids. That list is written through the GroupSelection that edit
 * hands out.
 */
package com.dordadex.pbmain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordadex.irmc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the group selection: all groups (the check box of the groups screen) or the ids of the
 * selected groups.
 *
 */
public class GroupLoader {
    // key of the "all groups" check box in res/xml/groups.xml
    static final String KEY_ALL_GROUPS = "all_groups";
    static final String KEY_SELECTED = "selected_groups";

    private final SharedPreferences preferences;

    public GroupLoader(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** stores the defaults of the groups screen */
    static void initialize(Context context) {
        // Passing true reads the XML defaults on every call, but setDefaultValues fills only keys
        // that have no value yet, so stored choices stay.
        PreferenceManager.setDefaultValues(context, R.xml.groups, true);
    }

    /** true if the contacts are not filtered by groups */
    public boolean isAllGroups() {
        // A missing key counts as all groups, so an empty store does not filter.
        return preferences.getBoolean(KEY_ALL_GROUPS, true);
    }

    public List<Long> loadGroupIds() {
        List<Long> ids = new ArrayList<Long>();
        // An empty string splits into one empty token, which is skipped, so no stored ids give an
        // empty list; "3,7" gives [3, 7].
        for (String id : preferences.getString(KEY_SELECTED, "").split(",")) {
            if (id.length() > 0)
                ids.add(Long.valueOf(id));
        }
        return ids;
    }

    GroupSelection edit() {
        return new GroupSelection(preferences.edit());
    }
}
