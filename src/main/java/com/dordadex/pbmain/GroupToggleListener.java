/*
 * Keeps the activity's list of selected group ids in step with one group's check box, then has the
 * activity store the list.
 */
package com.dordadex.pbmain;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.util.List;

/**
 * Receives click notifications from a group's check box: adds the group to the selection or
 * removes it, and saves the selection.
 *
 */
class GroupToggleListener implements Preference.OnPreferenceClickListener {
    final GroupsActivity activity;
    final CheckBoxPreference preference;
    final long groupId;

    GroupToggleListener(GroupsActivity activity, CheckBoxPreference preference, long groupId) {
        this.activity = activity;
        this.preference = preference;
        this.groupId = groupId;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        List<Long> selected = GroupsActivity.getSelectedIds(activity);
        // Removing first, by boxed value and not by index, keeps the id from appearing twice when
        // it is added back.
        selected.remove(Long.valueOf(groupId));
        if (preference.isChecked())
            selected.add(groupId);
        GroupsActivity.storeSelection(activity);
        return true;
    }
}
