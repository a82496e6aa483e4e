/*
 * Opens GroupsActivity when its preference is clicked, building the intent from the main
 * activity's base context; returning false leaves the click to the framework's default handling.
 */
package com.dordadex.pbmain;

import android.content.Intent;
import android.preference.Preference;

class GroupsClickListener implements Preference.OnPreferenceClickListener {

    final MainActivity activity;

    GroupsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(final Preference p) {
        Intent i = new Intent(activity.getBaseContext(), GroupsActivity.class);
        activity.startActivity(i);
        return false;
    }
}
