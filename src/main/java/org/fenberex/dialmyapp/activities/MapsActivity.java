/*
 * Takes the device's last known position once and resolves it to a street address on the
 * application executor. The result is shown in an AddressEditFragment for the user to edit and
 * send. The position field and the tagged NoLocationDialog keep later onResume calls from
 * repeating the lookup or adding a second fragment. A send becomes a package-scoped broadcast and
 * ends the activity.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import app.mapdialog.AddressEditFragment;
import app.mapdialog.NoLocationDialog;

import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.util.GoogleAddressResolver;
import org.fenberex.dialmyapp.util.PositionManager;

/**
 * Lets the user send where they are: the address found for the position PositionManager knows is
 * shown for editing in AddressEditFragment, and sending it broadcasts ACTION_COORDINATES_SELECTED
 * to this package with "latitude", "longitude" (double), "address" and "number" (String). Without
 * a known position NoLocationDialog offers the location settings.
 */
public class MapsActivity extends AppAwareActivity implements AddressEditFragment.OnSendListener, NoLocationDialog.OnEnableListener {
    public static final String ACTION_COORDINATES_SELECTED = "ACTION_COORDINATES_SELECTED";
    /**
     * Fragment tag that lets onResume see that the no-location dialog is still attached.
     */
    private static final String NO_LOCATION = "no_location";

    public PositionManager positionManager;
    /**
     * Set once a position is known, so later resumes return at once.
     */
    private Location position;

    /** Also runs on the way back from the location settings. */
    @Override
    protected void onResume() {
        super.onResume();
        final FragmentManager fragments = getSupportFragmentManager();
        // Returns when a lookup already ran or the dialog is still attached. For example, coming
        // back from the location settings with the dialog gone and position still null, the
        // position is read again.
        if (position != null || fragments.findFragmentByTag(NO_LOCATION) != null)
            return;
        position = positionManager.getLastKnownLocation();
        if (position == null) {
            new NoLocationDialog().show(fragments, NO_LOCATION);
            return;
        }
        final double latitude = position.getLatitude();
        final double longitude = position.getLongitude();
        // The address lookup goes over HTTP, so it runs on the executor. The coordinates were
        // copied into final locals for the runnable.
        application.execute(new Runnable() {
            @Override
            public void run() {
                final Bundle arguments = new Bundle();
                arguments.putDouble("ARG_LAT", latitude);
                arguments.putDouble("ARG_LONG", longitude);
                try {
                    // Only the first result is used. With no result or an exception, the fragment
                    // still opens, carrying just ARG_LAT and ARG_LONG.
                    List<Address> found = GoogleAddressResolver.getFromLocationHttp(latitude, longitude, Locale.getDefault(), application);
                    if (found != null && !found.isEmpty()) {
                        arguments.putString("ARG_ADDRESS", found.get(0).getThoroughfare());
                        arguments.putString("ARG_CITY", found.get(0).getLocality());
                        arguments.putString("ARG_NUMBER", found.get(0).getSubThoroughfare());
                    }
                } catch (Exception e) {
                    logError("no address for " + latitude + "," + longitude + ": " + e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A commit after the state is saved would throw, and a finishing activity
                        // needs no fragment, so a late result is dropped.
                        if (isFinishing() || fragments.isStateSaved())
                            return;
                        AddressEditFragment fragment = new AddressEditFragment();
                        fragment.setArguments(arguments);
                        fragments.beginTransaction().add(android.R.id.content, fragment).commit();
                    }
                });
            }
        });
    }

    @Override
    public void onSend(String address, String number, LatLng latLng) {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(ACTION_COORDINATES_SELECTED).setPackage(getPackageName())
                .putExtra("latitude", latLng.latitude).putExtra("longitude", latLng.longitude)
                .putExtra("address", address).putExtra("number", number));
        finish();
    }

    @Override
    public void onEnableConfirmed() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
