package com.dradato.components.commoncomponents.webbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser, started by name (PapyrusConst.EXTERNAL_BROWSER_CLASS) with the page to show
 * as "browserUrl" in the "BundleExtra" bundle: web links of the store, its banners and the books.
 */
public class ExternalBrowser extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links on the page open here too.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        // Without the bundle or its url, the activity closes at once and loads nothing.
        Bundle bundle = getIntent().getBundleExtra("BundleExtra");
        String url = bundle == null ? null : bundle.getString("browserUrl");
        if (url == null) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages opened here before it leaves the browser.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
