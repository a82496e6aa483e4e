/*
 * Keeps file: pages inside the web view and hands every other URL to an external viewer through
 * ACTION_VIEW.
 */
package com.dordadex.pbmain;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the privacy dialog: local pages stay in the dialog, links to other pages
 * open in the browser.
 *
 */
class PrivacyWebViewClient extends WebViewClient {
    final MainActivity activity;

    PrivacyWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load the file itself; true means the app handled the
        // URL, so the view stays on its page.
        if (url.startsWith("file:"))
            return false;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
