/*
 * Updater subclass whose update hook swaps the primary and alternate entries in the category_more
 * group. It also passes MainActivity a launch intent for the plugin, or null when the plugin is
 * missing. The constructor sets that intent once from isInstalled.
 */
package com.dordadex.pbmain;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.dordadex.icu.TransliteratorHelper;
import com.dordadex.icu.Updater;

/**
 * Shows the primary entry of the main screen while the transliteration plugin is missing and
 * the alternate one once it is installed, as MainActivity.onResume does, and hands the main screen
 * the intent that opens the plugin app while it is installed.
 */
class MainUpdater extends Updater {
    private final MainActivity main;
    private final Preference primary;

    MainUpdater(MainActivity activity, Context context) {
        super(activity, context);
        main = activity;
        // The primary entry is looked up once and held, because update removes it from the screen,
        // where a later findPreference would not find it.
        primary = activity.findPreference("primary");
        setPluginIntent(isInstalled());
    }

    private void setPluginIntent(boolean installed) {
        MainActivity.setPluginIntent(main, installed ? main.getPackageManager()
                .getLaunchIntentForPackage(TransliteratorHelper.PLUGIN_PACKAGE) : null);
    }

    @Override
    protected void update(boolean installed) {
        setPluginIntent(installed);
        PreferenceGroup category = (PreferenceGroup) main.findPreference("category_more");
        Preference alternate = MainActivity.getAlternatePreference(main);
        Preference shown = installed ? alternate : primary;
        Preference hidden = installed ? primary : alternate;
        if (hidden != null)
            category.removePreference(hidden);
        // Adding only when the key is absent keeps repeated updates from inserting the entry
        // twice.
        if (shown != null && category.findPreference(shown.getKey()) == null)
            category.addPreference(shown);
    }
}
