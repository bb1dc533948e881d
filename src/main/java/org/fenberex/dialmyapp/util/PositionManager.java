package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The location subsystem.
 */
public class PositionManager extends Subsystem {

    public PositionManager(Context context) {
        super(context, "PositionManager");
    }
}
