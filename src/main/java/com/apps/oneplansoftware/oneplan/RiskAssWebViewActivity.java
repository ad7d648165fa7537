/*
 * Shows a web page whose address arrives in the launching intent's "url" extra, inside a WebView
 * with JavaScript, DOM storage, zoom and geolocation turned on. RiskAssWebViewClient keeps every
 * navigation inside this same view. GeolocationChromeClient answers each location prompt by
 * comparing the page origin with OnePlan.server. onCreate wires both clients and the settings,
 * clears the cache and then loads the page.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RiskAssWebViewActivity extends Activity {

    WebView webView;
    String pageUrl;
    /**
     * Every link the page opens is loaded back into the same WebView, and returning true stops the
     * system from handing the address to another app.
     */
    public class RiskAssWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }
    }
    public class GeolocationChromeClient extends WebChromeClient {
        /**
         * A slash is added to both sides so the match stops at a path boundary. An origin equal to
         * the server passes. An origin that only extends the server string, such as the server
         * followed by ".uk", fails because the next character is not a slash.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Grants location access only to the app's own server, without remembering the decision
            callback.invoke(origin, (origin + "/").startsWith(OnePlan.server + "/"), false);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.care_plan_webview);

        // The intent must carry extras with a "url" entry. With no extras, getExtras returns null
        // and the next line throws.
        Bundle extras = getIntent().getExtras();
        pageUrl = extras.getString("url");

        webView = (WebView)findViewById(R.id.careplanwv);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The clients and settings are all applied before loadUrl, so the first page load already
        // uses them.
        webView.setWebViewClient(new RiskAssWebViewClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new GeolocationChromeClient());
        // Passing true also removes cached files on disk, so the page is fetched fresh each time
        // the screen opens.
        webView.clearCache(true);
        webView.loadUrl(pageUrl);
        // Hardware layer from KitKat on, software layer from Honeycomb up to KitKat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
