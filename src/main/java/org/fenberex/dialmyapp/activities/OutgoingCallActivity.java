package org.fenberex.dialmyapp.activities;

/**
 * The profile page shown for an intercepted outgoing call: extras "url" (the page),
 * "contact_point" (the number dialled), "profile json", "originalPhoneNumber", and "hangup_call",
 * which ends the call once the page is up.
 */
public class OutgoingCallActivity extends NotificationActivity {

    @Override
    public void onAfterCreate() {
        if (getIntent().getBooleanExtra("hangup_call", false)) {
            log("ending the call to " + getIntent().getStringExtra("contact_point"));
            phoneManager.endCall();
        }
    }
}
