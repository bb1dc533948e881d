/*
 * Finds which permissions requested in the app's manifest are dangerous-level and not granted yet,
 * and asks for all of them in one request, either through an Activity or through a Cordova plugin.
 * Both checkAllPermissions overloads share missingPermissions, which reads the manifest through
 * permissionsFromManifest and keeps a permission only if isDangerous and not
 * checkPermissionGranted. Lookups that fail are not passed on: an unreadable package gives an
 * empty list, and an unknown permission counts as not dangerous.
 */
package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.fenberex.dialmyapp.app.BaseApplication;

public class PermissionUtils {

    public static boolean checkPermissionGranted(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, such as denied, reads as false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for every dangerous permission the manifest declares and the app does not hold yet; the
     * answer comes to the activity's onRequestPermissionsResult with requestCode.
     * Returns true when nothing had to be asked.
     */
    public static boolean checkAllPermissions(Activity activity, int requestCode) {
        final List<String> missing = missingPermissions(activity);
        if (missing.isEmpty())
            return true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * The same for a Cordova plugin: the answer comes to the plugin's onRequestPermissionResult.
     */
    public static boolean checkAllPermissions(CordovaPlugin plugin, int requestCode) {
        final List<String> missing = missingPermissions(plugin.cordova.getActivity());
        if (missing.isEmpty())
            return true;
        // Cordova takes the plugin and requestCode before the permissions array, unlike
        // ActivityCompat.
        plugin.cordova.requestPermissions(plugin, requestCode, missing.toArray(new String[0]));
        return false;
    }

    private static List<String> missingPermissions(Context context) {
        final List<String> missing = new ArrayList<String>();
        for (String permission : permissionsFromManifest(context)) {
            // Normal and signature permissions are dropped here, so only runtime-grantable ones
            // reach the request.
            if (isDangerous(context, permission) && !checkPermissionGranted(context, permission))
                missing.add(permission);
        }
        return missing;
    }

    public static List<String> permissionsFromManifest(Context context) {
        try {
            // GET_PERMISSIONS is what fills requestedPermissions; without that flag the array
            // would stay null.
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // The array is null when the manifest requests nothing, which falls through to the
            // empty list.
            if (info.requestedPermissions != null)
                return new ArrayList<String>(Arrays.asList(info.requestedPermissions));
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package only logs, so the empty list makes
            // checkAllPermissions return true.
            BaseApplication.logError(e);
        }
        return new ArrayList<String>();
    }

    private static boolean isDangerous(Context context, String permission) {
        try {
            final PermissionInfo info = context.getPackageManager().getPermissionInfo(permission, 0);
            // The mask strips flag bits such as development or appop, so a dangerous permission
            // that also carries flags still counts.
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            // not known on this platform version
            return false;
        }
    }
}
