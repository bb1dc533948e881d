/*
 * Holds a part's application and name, so its logs carry "@name" and its work goes to the
 * application's executor and activity starter.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.Injectable;

/**
 * A named part of the library bound to its BaseApplication: logging under its name, the shared
 * executor and activity starts.
 */
public class AppAware implements Injectable {
    public final BaseApplication application;
    public final String name;

    public AppAware(Context context, String name) {
        // Any context works: the application itself is used directly, and any other context is
        // resolved through InjectingRef.
        this.application = context instanceof BaseApplication
                ? (BaseApplication) context
                : InjectingRef.getApplicationInstance(context);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Holds nothing to release.
     */
    @Override
    public void destroy() {
    }

    public void logInfo(String msg) {
        BaseApplication.i("@" + name + " " + msg);
    }

    /**
     * log and i both forward to logInfo.
     */
    public void log(String msg) {
        logInfo(msg);
    }

    public void i(String msg) {
        logInfo(msg);
    }

    public void logError(String msg) {
        BaseApplication.e("@" + name + " " + msg);
    }

    public void logError(Throwable e) {
        application.e(e);
    }

    public void e(Throwable e) {
        logError(e);
    }

    public void logError(String msg, Throwable e) {
        application.e("@" + name + " " + msg, e);
    }

    public void execute(Runnable runnable) {
        application.execute(runnable);
    }

    public void executeDelayed(Runnable runnable, long delay, TimeUnit unit) {
        application.executeDelayed(runnable, delay, unit);
    }

    public void startActivity(Intent intent) {
        application.startActivity(intent);
    }

    public void startActivity(JSONObject launchParams) {
        application.startActivity(launchParams);
    }
}
