package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.content.Intent;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * The inbox of all company messages.
 */
public class InboxActivity extends Activity {
    // set by WebViewActivity when the application is launched for the first time
    public static boolean firstLaunch = false;

    public static Intent createIntent(BaseApplication application) {
        return new Intent(application, InboxActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
