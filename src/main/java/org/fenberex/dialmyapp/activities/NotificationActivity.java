package org.fenberex.dialmyapp.activities;

import android.os.Bundle;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.webview.WebViewActivity;

/**
 * A web page opened for the user (a profile, a link, a message), with extras "url", "title" and
 * "no_title". Subclasses decide in afterWebViewCreated what the built web view loads.
 */
public class NotificationActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DMAController.getStoppedState(getApplicationContext()))
            return;

        final String title = getIntent().getStringExtra("title");
        if (title != null)
            setTitle(title);
        if (getIntent().getBooleanExtra("no_title", false) && getSupportActionBar() != null)
            getSupportActionBar().hide();

        onAfterCreate();
    }

    /**
     * WebViewActivity loads the intent's url once the JavaScript bridge is in place; here that
     * moment goes through afterWebViewCreated.
     */
    @Override
    public void loadUrlFromIntent() {
        afterWebViewCreated();
    }

    public void afterWebViewCreated() {
        super.loadUrlFromIntent();
    }

    /**
     * Runs at the end of onCreate, once the web view is built.
     */
    public void onAfterCreate() {
    }

    /**
     * The profile shown here was just loaded for the first time.
     */
    public void onNewProfileLoaded() {
        log("new profile loaded");
    }
}
