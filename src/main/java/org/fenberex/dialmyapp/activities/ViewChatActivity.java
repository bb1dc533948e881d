package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.content.Intent;

import app.company.CompanyProfile;

import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * The messages of one company; extra "profile" is the profile id, the key of its inbox.
 */
public class ViewChatActivity extends Activity {

    public static Intent createIntent(CompanyProfileManager manager, CompanyProfile profile) {
        return new Intent(manager.application, ViewChatActivity.class)
                .putExtra("profile", profile.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static void openChatFor(CompanyProfileManager manager, String profileId) {
        manager.startActivity(createIntent(manager, manager.findProfileEntry(profileId)));
    }
}
