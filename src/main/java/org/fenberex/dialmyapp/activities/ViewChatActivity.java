package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.net.Uri;

import app.company.CompanyProfile;

import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * The messages of one company: the inbox page with query parameter "profile", the profile id that
 * keys its inbox, and the profile's name as title.
 */
public class ViewChatActivity extends NotificationActivity {

    public static Intent createIntent(CompanyProfileManager manager, CompanyProfile profile) {
        final String inboxView = InboxActivity.getInboxViewUrl(manager);
        return new Intent(manager.application, ViewChatActivity.class)
                .putExtra("url", inboxView == null ? null
                        : Uri.parse(inboxView).buildUpon().appendQueryParameter("profile", profile.getName()).build().toString())
                .putExtra("title", profile.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    // the profile is loaded first when it is not known yet; an unknown company opens nothing
    public static void openChatFor(final CompanyProfileManager manager, String companyId) {
        manager.updateProfile(companyId, new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile profile) {
                if (profile != null) {
                    manager.startActivity(createIntent(manager, profile));
                }
            }
        });
    }
}
