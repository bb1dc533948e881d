package org.fenberex.dialmyapp.app;

import android.content.Intent;

/**
 * Takes the broadcasts that ReceivingManager dispatches for the actions it registered.
 */
public interface Receiver {
    void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent);
}
