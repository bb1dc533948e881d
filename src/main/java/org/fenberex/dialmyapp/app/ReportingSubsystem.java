/*
 * Base class for subsystems that send pending data to a server. Subclasses supply wantToSend,
 * which returns the next payload or null, and doSend, which returns true when the payload was
 * delivered. Connectivity changes, phone state changes, handled intents and package replacement
 * all call tryReport, which passes this object to its own Actor so that run makes one send
 * attempt. After nothing to send, a failure or a success, run posts a SubsystemFinishedEvent, and
 * only when the EventBus has a subscriber for it.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.util.Actor;
import org.fenberex.dialmyapp.util.NetworkManager;

import org.greenrobot.eventbus.EventBus;

public abstract class ReportingSubsystem extends DiscoverableSubsystem implements Runnable, Receiver {
    private final Actor actor;
    protected final String url;

    public void configureReceivers() {
        super.configureReceivers();
        // Both broadcasts are registered to this same object, so onReceive ignores which intent
        // arrived and simply tries a report.
        this.registerReceiver("android.net.conn.CONNECTIVITY_CHANGE", this);
        this.registerReceiver("android.intent.action.PHONE_STATE", this);
    }

    public boolean checkNetConnection() {
        // netConnection is set once in the constructor from NetConnection.getInstance, so a null
        // there makes this return false for the object's whole lifetime.
        if (netConnection != null) {
            return true;
        } else {
            BaseApplication.logInfo(String.format("@%s %s",
                    name, "netConnection=null"));

            return false;
        }
    }

    public void handleIntent(Intent intent) {
        this.logInfo(".handleIntent()");
        this.tryReport();
    }

    @Override
    public void onPackageReplaced() {
        super.onPackageReplaced();
        this.tryReport();
    }

    public void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent) {
        this.tryReport();
    }

    public abstract Object wantToSend();


    public void scheduleUpdateWhenNetworkNotAvailable() {
    }

    public abstract boolean doSend(Object data);

    /**
     * Each call handles exactly one payload; sending further pending items needs another
     * tryReport.
     */
    public final void run() {
        logInfo("before get data");
        Object data = this.wantToSend();
        logInfo("want to send");
        if (data == null) {
            logInfo("data is null, exiting");
            if (EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class))
                EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
        } else {
            boolean error = true;

            try {
                logInfo("Trying to send");
                // A Throwable from doSend is logged and treated like a false return, so error
                // stays true.
                boolean sent = this.doSend(data);
                if (sent) {
                    logInfo("Successfully sent");
                    this.retryCont.set(0);
                    error = false;
                }
            } catch (Throwable t) {
                this.logError(t);
            }
            if (error) {
                if (EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class))
                    EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
            }else{
                BaseApplication.logInfo("send SubsystemFinishedEvent for name=" + getName());
                if (EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class))
                    EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
            }

        }
    }

    public void tryReport() {
        this.actor.execute(this);
    }

    private AtomicInteger retryCont = new AtomicInteger(0);
    private final static int MAX_TRIES = 5;
    private final static int INITIAL_DELAY = 2;
    protected NetConnection netConnection;
    protected PhoneUtils phoneUtils;
    protected TelephonyManager telephonyManager;
    protected NetworkManager networkManager;

    public ReportingSubsystem(Context context, String name, String url) {
            super(context, name);
            this.netConnection = NetConnection.getInstance(application);
            this.url = url;
            // The Actor is named "Actor@" plus the subsystem name, giving each reporting subsystem
            // its own instance.
            this.actor = new Actor(this.application, "Actor@" + name);
    }
}
