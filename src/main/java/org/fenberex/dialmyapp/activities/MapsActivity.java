package org.fenberex.dialmyapp.activities;

import android.app.Activity;

/**
 * The map screen where the user picks a place; UiPlugin's "startActivity" opens it by class name
 * and waits for its UIPluginBroadcastReceiver broadcast. So far only the class the plugin names.
 */
public class MapsActivity extends Activity {
}
