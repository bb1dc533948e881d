/*
 * Shows a dialog leading to Huawei's protected-apps settings screen, unless the user opted out
 * earlier or the device lacks that screen. The opt-out is stored in the default shared preferences
 * under SKIP_PROTECTED_APPS_MESSAGE and is read before anything is built.
 */
package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.fenberex.dialmyapp.app.BaseApplication;

public class UtilsHuawei {
    public static final String SKIP_PROTECTED_APPS_MESSAGE = "dma_skip_huawei_protected_apps_message";

    /**
     * On Huawei devices that have the "protected apps" screen, asks the user to protect the app
     * there so it keeps running in the background. "Don't show again" is remembered.
     */
    public static void handleProtectedAppsAlert(final Activity activity, String title, String message, String okButton, String dontShowAgain) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(SKIP_PROTECTED_APPS_MESSAGE, false))
            return;

        final Intent intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        // Checking resolution first returns before any dialog exists, and startActivity is never
        // called for a component that is not there.
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            BaseApplication.logInfo("no Huawei protected apps screen");
            return;
        }

        // The checkbox is the dialog's whole custom view; its state is read only when OK is
        // tapped.
        final CheckBox dontShowAgainCheckBox = new CheckBox(activity);
        dontShowAgainCheckBox.setText(dontShowAgain);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(dontShowAgainCheckBox)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The state is stored whether checked or not, so OK with the box unchecked
                        // stores false and the dialog shows again next call; closing without OK
                        // stores nothing.
                        prefs.edit().putBoolean(SKIP_PROTECTED_APPS_MESSAGE, dontShowAgainCheckBox.isChecked()).apply();
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
