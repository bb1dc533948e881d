package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The location subsystem.
 */
public class PositionManager extends Subsystem {

    public PositionManager(Context context) {
        super(context, "PositionManager");
    }

    /**
     * The newest last known location of the enabled providers; null when location is off, no
     * provider has one yet or the app may not read it.
     */
    public Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
        } catch (SecurityException e) {
            logError("no location permission: " + e.getMessage());
        }
        return last;
    }
}
