package org.fenberex.dialmyapp.app;

import android.content.Context;

/**
 * Opens a profile again once its delay has passed while the call is still going on; the work is
 * enqueued under this subsystem's name.
 */
public class StartProfileIfCallInProgress extends Subsystem {

    public StartProfileIfCallInProgress(Context context) {
        super(context, "StartProfileIfCallInProgress");
    }
}
