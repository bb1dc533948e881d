package org.fenberex.dialmyapp.app;

import android.content.Context;

/**
 * Runs the work that tells the other library-enabled apps about an intercepted call; the work is
 * enqueued under this subsystem's name.
 */
public class IntercommunicationWorkHelper extends Subsystem {

    public IntercommunicationWorkHelper(Context context) {
        super(context, "IntercommunicationWorkHelper");
    }
}
