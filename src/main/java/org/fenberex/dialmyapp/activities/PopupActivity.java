package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import inbox.PushMessage;

import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * A message shown as a popup; extra "push_data" is the message JSON. With "turn_screen_on" it
 * shows over the lock screen and turns the screen on.
 */
public class PopupActivity extends Activity {

    public static Intent createIntent(CompanyProfileManager manager, PushMessage message) {
        return new Intent(manager.application, PopupActivity.class)
                .putExtra("push_data", message.json.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void show(CompanyProfileManager manager, PushMessage message, boolean turnScreenOn) {
        manager.startActivity(createIntent(manager, message).putExtra("turn_screen_on", turnScreenOn));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("turn_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
