/*
 * Buffers a new selection as a comma-separated id string and writes it under GroupLoader's key
 * only on save. Calling save without setSelectedIds stores an empty selection.
 */
package com.dordadex.pbmain;

import android.content.SharedPreferences;

import java.util.List;

/**
 * Changes the stored ids of the selected groups.
 *
 */
class GroupSelection {
    private final SharedPreferences.Editor editor;
    private String ids = "";

    GroupSelection(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    void setSelectedIds(List<Long> selected) {
        StringBuilder builder = new StringBuilder();
        for (Long id : selected) {
            if (builder.length() > 0)
                builder.append(',');
            builder.append(id);
        }
        // [3, 7] becomes "3,7"; an empty list becomes "", which loadGroupIds reads back as no ids.
        ids = builder.toString();
    }

    void save() {
        editor.putString(GroupLoader.KEY_SELECTED, ids).apply();
    }
}
