/*
 * Inherits the link handling and, after each page load, calls the page's setVersion function with
 * the app's version name quoted as a JavaScript string.
 */
package com.dordadex.pbmain;

import android.webkit.WebView;

/**
 * Web view client of the info dialog: opens links as the privacy dialog does and fills the
 * app's version into the loaded page.
 *
 */
class InfoWebViewClient extends PrivacyWebViewClient {
    InfoWebViewClient(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.evaluateJavascript("setVersion('" + MainActivity.readVersionName(activity) + "')", null);
    }
}
