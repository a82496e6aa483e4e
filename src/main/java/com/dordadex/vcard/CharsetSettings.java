/*
 * Reads the charset name from the default shared preferences, with UTF-8 when none is stored; the
 * name is returned unchecked.
 */
package com.dordadex.vcard;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The character set the vCards are sent in (preference "charset").
 */
public class CharsetSettings {

    public static String getCharset(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("charset", "UTF-8");
    }
}
