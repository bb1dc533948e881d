package org.fenberex.dialmyapp.activities;

import android.os.Bundle;
import android.text.TextUtils;

import app.company.CompanyProfile;
import app.resources.LayoutIds;

import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * Shows a loader while the profile named in extra "profile" is loaded, then opens it.
 */
public class LoadProfileActivity extends AppAwareActivity {
    public CompanyProfileManager companyProfileManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String profile = getIntent().getStringExtra("profile");
        if (application == null || TextUtils.isEmpty(profile)) {
            finish();
            return;
        }
        setContentView(LayoutIds.dma_loader);

        log("loading profile " + profile);
        companyProfileManager.updateProfileIf(profile, false, new ITypedCallback<Object>() {
            @Override
            public void onSucceed(Object o) {
                if (o == null)
                    logError("profile not found: " + profile);
                ViewProfileActivity.openLoadedProfile((CompanyProfile) o, companyProfileManager, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }
}
