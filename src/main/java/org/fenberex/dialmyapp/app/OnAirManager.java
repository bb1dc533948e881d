/*
 * Tracks a persisted on-air flag and reports it in the capabilities bundle. configure loads the
 * flag from preferences. setOnAir acts only when the value changes: it saves the new value, then
 * runs and clears every queued callback.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OnAirManager extends DiscoverableSubsystem {
    /**
     * Holds Runnables; saveAndNotify runs each one once under the list lock, then empties the
     * list.
     */
    public final List pendingCallbacks = Collections.synchronizedList(new ArrayList());
    public boolean onAir;

    public OnAirManager(Context context) {
        super(context, "OnAirManager");
    }

    @Override
    public void fillCapabilities(Bundle capabilities) {
        capabilities.putBoolean("onAir", onAir);
    }

    @Override
    public void configure() {
        super.configure();
        onAir = preferences.getBoolean("onAir", false);
    }

    public synchronized boolean isOnAir() {
        return onAir;
    }

    public void saveAndNotify(boolean onAir) {
        preferences.putBoolean("onAir", onAir);
        synchronized (pendingCallbacks) {
            for(Runnable callback : (List<Runnable>)pendingCallbacks)
                callback.run();
            pendingCallbacks.clear();
        }
    }

   public synchronized void setOnAir(boolean onAir) {
        if(this.onAir != onAir) {
            this.onAir = onAir;
            saveAndNotify(onAir);
        }
   }
}
