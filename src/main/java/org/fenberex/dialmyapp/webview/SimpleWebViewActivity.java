/*
 * Opens one URL in a full-screen WebView with JavaScript on and file access, geolocation and
 * plugins off, and keeps every followed link inside that same view. A close button finishes the
 * activity, and onDestroy releases the WebView.
 */
package org.fenberex.dialmyapp.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.ViewIds;
import app.resources.LayoutIds;

public class SimpleWebViewActivity extends AppCompatActivity {

    public static String URL_EXTRA_KEY = "urlExtraKey";

    public WebView webView;
    public ImageButton closeButton;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start it from a non-activity context, such as the
     * application.
     */
    public static Intent createIntent(Context packageContext, String url) {
        Intent intent = new Intent(packageContext, SimpleWebViewActivity.class).putExtra(URL_EXTRA_KEY, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_simple_web_view);

        webView = (WebView) findViewById(ViewIds.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);

        webView.setWebChromeClient(new WebChromeClient());

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null) {
                    view.loadUrl(request.getUrl().toString());
                }

                return true;
            }
        };

        webView.setWebViewClient(webViewClient);

        // Without the extra the URL is null.
        String url = getIntent().getStringExtra(URL_EXTRA_KEY);
        webView.loadUrl(url);

        closeButton = (ImageButton) findViewById(ViewIds.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy so the WebView's resources are released while the
        // activity is still valid.
        webView.destroy();
        super.onDestroy();
    }

}
