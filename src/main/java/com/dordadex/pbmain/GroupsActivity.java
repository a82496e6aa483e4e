/*
 * Shows the contact groups as check boxes, with a category for each group source and each box's
 * checked state taken from a stored list of ids. onCreate queries the groups, loads the saved ids
 * into selectedIds through populate, and then adds the boxes in query order. Each box gets a
 * listener built with the activity and the group id. saveSelection and storeSelection write
 * selectedIds back through GroupLoader. A SecurityException replaces the list with a single
 * message preference.
 */
package com.dordadex.pbmain;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.dordadex.irmc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences activity listing the contact groups as check boxes, with one category per group
 * source.
 */
public class GroupsActivity extends PreferenceActivity {
    /**
     * Shared with the toggle listeners through getSelectedIds, and written out as is by
     * saveSelection, so it must hold the current choice before storing.
     */
    private List<Long> selectedIds = new ArrayList<Long>();
    private static final String[] labels;

    static {
        // decodes the packed strings; each one after the first is prefixed by its length
        final String[] strings = new String[2];
        final String packed = "\010\024\t^x\025\"/\010ZGr\to2\024\t\\x\006+f\030F@i\006,2\010\n'\027Eqz\025 3\013Z";
        int start = 0;
        int count = '\u001e';
        int index = 0;
        while (true) {
            final char[] chars = packed.substring(start, start + count).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) ((i % 7 == 0 ? 37 : i % 7 == 1 ? 24 : i % 7 == 2 ? 74 : i % 7 == 3 ? 77 : i % 7 == 4 ? 126 : i % 7 == 5 ? 4 : 44) ^ 0x63 ^ chars[i]);
                i++;
            } while (chars.length > i);
            strings[index++] = new String(chars).intern();
            start += count;
            if (start >= packed.length())
                break;
            count = packed.charAt(start);
            start++;
        }
        labels = strings;
    }

    static List<Long> getSelectedIds(GroupsActivity activity) {
        return activity.selectedIds;
    }

    private void saveSelection() {
        GroupSelection selection = new GroupLoader(this).edit();
        selection.setSelectedIds(selectedIds);
        selection.save();
    }

    /**
     * The groups argument is not read; the ids come from GroupLoader and replace whatever the list
     * held before.
     */
    private void populate(List<GroupEntry> groups) {
        GroupLoader loader = new GroupLoader(this);
        selectedIds.clear();
        selectedIds.addAll(loader.loadGroupIds());
    }

    static void storeSelection(GroupsActivity activity) {
        activity.saveSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int state = MainActivity.getInvertedState();
        addPreferencesFromResource(R.xml.groups);

        PreferenceScreen screen = getPreferenceScreen();
        try {
            List<GroupEntry> groups = GroupQuery.query(getContentResolver());
            populate(groups);

            // A new category starts only when the source differs from the previous group's, so the
            // groups must arrive sorted by source to get one category per source; for example,
            // sources A, B, A produce three categories.
            String currentSource = "";
            PreferenceCategory category = null;

            for (GroupEntry group : groups) {
                String source = group.getSource();
                if (!source.equals(currentSource)) {
                    currentSource = source;
                    category = new PreferenceCategory(this);
                    category.setTitle(currentSource);
                    screen.addPreference(category);
                }
                CheckBoxPreference pref = new CheckBoxPreference(this);
                String title = group.getTitle();
                // Falls back to the group's name when it has no title.
                if (title == null) {
                    title = group.getName();
                }
                pref.setTitle(title);

                final long groupId = group.getId();
                // The id is boxed to a Long for the lookup in the stored list.
                pref.setChecked(selectedIds.contains(groupId));
                pref.setOnPreferenceClickListener(new GroupToggleListener(this, pref, groupId));
                category.addPreference(pref);
                // Ties each box's enabled state to the preference whose key is labels[1].
                pref.setDependency(GroupsActivity.labels[1]);
                // A nonzero state stops the loop after the first box is added.
                if (state != 0) break;
            }
        } catch (SecurityException e) {
            // Shown when the group query or the id load is refused for lack of permission.
            Preference pref = new Preference(this);
            pref.setTitle(GroupsActivity.labels[0]);
            screen.addPreference(pref);
        }
    }
}
