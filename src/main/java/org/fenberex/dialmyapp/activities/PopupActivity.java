package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import inbox.PushMessage;

import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * A message shown as a popup: the inbox page with extra "push_data", the message JSON, and the
 * message's subject as title. With "turn_screen_on" it shows over the lock screen and turns the
 * screen on.
 */
public class PopupActivity extends NotificationActivity {

    public static Intent createIntent(CompanyProfileManager manager, PushMessage message) {
        return new Intent(manager.application, PopupActivity.class)
                .putExtra("url", InboxActivity.getInboxViewUrl(manager))
                .putExtra("title", message.getSubject())
                .putExtra("push_data", message.json.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void show(CompanyProfileManager manager, PushMessage message, boolean turnScreenOn) {
        manager.startActivity(createIntent(manager, message).putExtra("turn_screen_on", turnScreenOn));
    }

    // opened from a page (UiPlugin "openNotification"), so the screen is on already
    public static void showPopup(CompanyProfileManager manager, PushMessage message) {
        show(manager, message, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("turn_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        super.onCreate(savedInstanceState);
    }
}
