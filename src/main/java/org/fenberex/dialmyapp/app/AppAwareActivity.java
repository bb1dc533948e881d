package org.fenberex.dialmyapp.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.Utils;

/**
 * An activity bound to the library's BaseApplication (null in stopped state). Before onCreate its
 * subclasses' fields of a subsystem, injectable or system service type are filled in. Once created
 * it posts ActivityStarted. The statics close, go back in, or restart the app's activities.
 */
public class AppAwareActivity extends AppCompatActivity {
    /**
     * The activities alive now, the latest created last.
     */
    static final List<AppAwareActivity> activities = new CopyOnWriteArrayList<AppAwareActivity>();

    public BaseApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        application = InjectingRef.getApplicationInstance(this);
        if (application != null)
            injectFields();
        super.onCreate(savedInstanceState);
        activities.add(this);
        EventBus.getDefault().post(new ActivityStarted());
    }

    @Override
    protected void onDestroy() {
        activities.remove(this);
        super.onDestroy();
    }

    private static AppAwareActivity getTop() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * Finishes the activities, the top one (which the calling page may be in) only with closeTop.
     */
    public static void closeApplication(BaseApplication application, final boolean closeTop) {
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AppAwareActivity top = getTop();
                for (AppAwareActivity activity : activities) {
                    if (closeTop || activity != top) {
                        activity.finish();
                    }
                }
            }
        });
    }

    /**
     * The back key, pressed in the top activity.
     */
    public static void onBackPressedTop(BaseApplication application) {
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AppAwareActivity top = getTop();
                if (top != null) {
                    top.onBackPressed();
                }
            }
        });
    }

    /**
     * Starts the app anew: its launcher activity, if it has one, is scheduled half a second
     * later, the activities close and the process ends, so that everything is read again from
     * what is stored.
     */
    public static void restartApplication(BaseApplication application) {
        final Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            application.getAlarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + 500,
                    PendingIntent.getActivity(application, 0, launch, Utils.getPendingIntentFlag()));
        }
        BaseApplication.logInfo("restarting the application");
        closeApplication(application, true);
        Process.killProcess(Process.myPid());
    }

    /**
     * Like BaseApplication.inject, but only for the fields declared below this class: the
     * framework's own fields (window manager, inflater...) must keep the activity's services.
     */
    public final void injectFields() {
        for (Class<?> c = getClass(); c != AppAwareActivity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                final Class<?> type = field.getType();
                final int modifiers = field.getModifiers();
                if (type.isPrimitive() || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers))
                    continue;
                Object value = application.lazyCreateSystemService(type);
                if (value == null && Injectable.class.isAssignableFrom(type))
                    value = application.get(type);
                if (value == null)
                    continue;
                try {
                    field.setAccessible(true);
                    field.set(this, value);
                } catch (IllegalAccessException e) {
                    logError("cannot inject " + field.getName() + ": " + e);
                }
            }
        }
    }

    public void log(String msg) {
        BaseApplication.i("@" + getClass().getSimpleName() + " " + msg);
    }

    public void logError(String msg) {
        BaseApplication.e("@" + getClass().getSimpleName() + " " + msg);
    }

    /**
     * The app's "about" box: the page's two texts, one above the other.
     */
    public void showAbout(String top, String bottom) {
        new AlertDialog.Builder(this)
                .setMessage(top + "\n\n" + bottom)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
