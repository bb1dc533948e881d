package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.text.TextUtils;

import app.company.CompanyProfile;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * The inbox of all company messages: the inbox page, which reads the messages through
 * ProfilePlugin. The page is the "inbox-view" of the profile SUNY (the sender of messages that
 * name none), resolved against that profile's url, as ProfileRegistry prefetches it.
 */
public class InboxActivity extends NotificationActivity {
    // set by WebViewActivity when the application is launched for the first time
    public static boolean firstLaunch = false;

    public static Intent createIntent(BaseApplication application) {
        final CompanyProfileManager manager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
        return new Intent(application, InboxActivity.class)
                .putExtra("url", getInboxViewUrl(manager))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    // null while SUNY or its inbox view is not known
    public static String getInboxViewUrl(CompanyProfileManager manager) {
        final CompanyProfile suny = manager.findProfileEntry("SUNY");
        final String template = suny != null ? suny.getJson().optString("inbox-view", null) : null;
        return TextUtils.isEmpty(template) ? null : suny.resolveInboxView(template);
    }
}
