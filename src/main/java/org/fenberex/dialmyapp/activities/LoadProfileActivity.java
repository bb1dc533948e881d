/*
 * Opens a company profile, or looks up a dialled number, while a loader layout is shown, then
 * finishes itself. The "phoneNumber" path is tried first and wins over "profile". Without an
 * application (stopped state), or with neither extra, the activity finishes at once. Both lookups
 * call back asynchronously, and the finish is posted to the UI thread.
 */
package org.fenberex.dialmyapp.activities;

import android.os.Bundle;
import android.text.TextUtils;

import app.company.CallInfo;
import app.company.CompanyProfile;
import app.resources.LayoutIds;

import dialer.AbstractCallReceiver;
import dialer.OutgoingCallReceiver;

import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * Shows a loader while the profile named in extra "profile" is loaded, then opens it. Started by
 * a call receiver instead (extra "phoneNumber"), it looks the dialled number up and hands a found
 * phone to the receiver's onPhoneFound.
 */
public class LoadProfileActivity extends AppAwareActivity {
    /**
     * Filled by AppAwareActivity.injectFields during super.onCreate, and only when application is
     * not null, which is why every use below sits behind that check.
     */
    public CompanyProfileManager companyProfileManager;
    public PhoneManager phoneManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String phoneNumber = getIntent().getStringExtra("phoneNumber");
        if (application != null && !TextUtils.isEmpty(phoneNumber)) {
            setContentView(LayoutIds.dma_loader);
            loadPhone(phoneNumber);
            return;
        }
        final String profile = getIntent().getStringExtra("profile");
        if (application == null || TextUtils.isEmpty(profile)) {
            finish();
            return;
        }
        setContentView(LayoutIds.dma_loader);

        log("loading profile " + profile);
        // The callback receives the CompanyProfile, or null when the profile is not found.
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

    /**
     * The registry asks the server for a number it does not know yet and calls back with its
     * CallInfo, or null.
     */
    public final void loadPhone(final String phoneNumber) {
        log("loading phone " + phoneNumber);
        // The callback may run off the UI thread, so its work is posted with runOnUiThread before
        // any receiver is built.
        companyProfileManager.fetchProfileWithCallback(phoneNumber, new ITypedCallback() {
            @Override
            public void onSucceed(final Object callInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callInfo == null) {
                            logError("no profile for " + phoneNumber);
                        } else {
                            // A fresh receiver is built for this one lookup and injected before
                            // use, so its fields are set when onPhoneFoundOnUi runs. The intent
                            // and its "originalPhoneNumber" extra are passed along.
                            final AbstractCallReceiver receiver = new OutgoingCallReceiver(phoneManager);
                            application.inject(receiver);
                            AbstractCallReceiver.onPhoneFoundOnUi(receiver, application, true, phoneNumber, (CallInfo) callInfo,
                                    getIntent(), getIntent().getStringExtra("originalPhoneNumber"));
                        }
                        // Runs in both branches, so the loader never stays on screen.
                        finish();
                    }
                });
            }
        });
    }
}
