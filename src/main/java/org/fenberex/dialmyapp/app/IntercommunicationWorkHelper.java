package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs the work that an intercepted call enqueues under this subsystem's name while
 * intercommunication is on.
 */
public class IntercommunicationWorkHelper extends Subsystem {

    public IntercommunicationWorkHelper(Context context) {
        super(context, "IntercommunicationWorkHelper");
    }

    /**
     * Keeps the time of the intercepted call, which opens the window in which pushes are ignored.
     */
    @Override
    public void handleIntent(Intent intent) {
        preferences.putLong(IntercommunicationHelper.LAST_INTERCEPT_EVENT_TIME,
                intent.getLongExtra(IntercommunicationHelper.LAST_INTERCEPT_EVENT_TIME, 0L));
        EventBus.getDefault().post(new SubsystemFinishedEvent(name));
    }
}
