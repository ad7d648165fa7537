/*
 * Shows the page whose address arrives in the "url" extra inside a WebView with JavaScript, DOM
 * storage, file access and geolocation turned on. CarePlanWebViewClient keeps navigations inside
 * the same WebView. GeolocationChromeClient answers location prompts without asking the user,
 * granting them only to origins under OnePlan.server. The back key walks the WebView history first
 * and closes the activity only when there is nothing left to go back to.
 */
package com.apps.oneplansoftware.oneplan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CarePlanWebViewActivity extends Activity {


    String pageUrl;
    WebView webView;

    public class CarePlanWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets this WebView load the request itself instead of handing it to
            // another app; this overload exists from API 24, as the annotation marks.
            return false;
        }
    }

    public class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Location only for the app's own server, whose origin may end with "/"
            callback.invoke(origin, (origin + "/").startsWith(OnePlan.server + "/"), false);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.care_plan_webview);
        Bundle extras = getIntent().getExtras();
        pageUrl = extras.getString("url");

        webView = (WebView) findViewById(R.id.careplanwv);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new CarePlanWebViewClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new GeolocationChromeClient());
        // Passing true also drops cached files on disk, so each launch fetches the page fresh.
        webView.clearCache(true);

        webView.loadUrl(pageUrl);


        // API 19 and up renders the WebView on a hardware layer, API 11 to 18 on a software layer;
        // below 11 nothing is set.
        int sdkBuild = Build.VERSION.SDK_INT;
        if(sdkBuild >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else if(sdkBuild >= Build.VERSION_CODES.HONEYCOMB && sdkBuild <Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default handling, which would finish the
        // activity, does not run while history remains.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }
}
