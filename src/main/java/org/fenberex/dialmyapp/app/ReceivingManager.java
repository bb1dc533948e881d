package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReceivingManager extends Subsystem{
    public Map receiversByAction = new HashMap();

    public void dispatch(AppReceiver appReceiver, Intent intent) {
        String action = intent.getAction();
        List receivers = (List) this.receiversByAction.get(action);
        if(receivers != null) {
            Receiver r;
            for(Iterator iterator = receivers.iterator(); iterator.hasNext(); r.onReceive(this, appReceiver, intent)) {
                r = (Receiver)iterator.next();
            }
        }

    }

    public void configure() {
        super.configure();
        Iterator iterator = this.application.subsystems.iterator();

        while(iterator.hasNext()) {
            Subsystem s = (Subsystem)iterator.next();
            if(s instanceof ReceivingSubsystem) {
                ((ReceivingSubsystem)s).configureReceivers();
            }
        }

    }

    public void postConfigure() {
        this.receiversByAction = Collections.unmodifiableMap(this.receiversByAction);
    }

    public void registerReceiver(String action, Receiver receiver) {
        List receivers = (List)this.receiversByAction.get(action);
        if(receivers == null) {
            receivers = new ArrayList();
            this.receiversByAction.put(action, receivers);
        }

        receivers.add(receiver);
    }

    public void registerReceiver(List actions, Receiver receiver) {
        Iterator iterator = actions.iterator();

        while(iterator.hasNext()) {
            String action = (String)iterator.next();
            this.registerReceiver(action, receiver);
        }

    }

    public ReceivingManager(Context context) {
        super(context, "ReceivingManager");
    }
}
