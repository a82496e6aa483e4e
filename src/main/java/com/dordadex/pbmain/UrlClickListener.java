package com.dordadex.pbmain;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * Receives click notifications from a preference and starts the (implicit) activity for a fixed
 * intent action and data Uri.
 *
 */
class UrlClickListener implements Preference.OnPreferenceClickListener {
    final MainActivity activity;
    private static final String[] urls;

    static {
        // decodes the packed strings; each one after the first is prefixed by its length
        final String[] strings = new String[2];
        final String packed = "{\022\0103o\0245<\026\020\"e\000}|\t\033/y\000y|\013S0hAhvI\0353l]5w\003\010\"uBi,\017\030~\u007fAw=\002\0231xO~v\036R*nCy\032r\010\0301sG~=\017\0227y@n=\007\0377uAt=05\006K";
        int start = 0;
        int count = 63;
        int index = 0;
        while (true) {
            final char[] chars = packed.substring(start, start + count).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) ((i % 7 == 0 ? 47 : i % 7 == 1 ? 90 : i % 7 == 2 ? 64 : i % 7 == 3 ? 127 : i % 7 == 4 ? 32 : i % 7 == 5 ? 18 : 38) ^ 0x3c ^ chars[i]);
                i++;
            } while (chars.length > i);
            strings[index++] = new String(chars).intern();
            start += count;
            if (start >= packed.length())
                break;
            count = packed.charAt(start);
            start++;
        }
        urls = strings;
    }

    UrlClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        Intent intent = new Intent(UrlClickListener.urls[1]).setData(Uri.parse(UrlClickListener.urls[0]));
        activity.startActivity(intent);
        return true;
    }
}
