package org.fenberex.dialmyapp.app;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.Injectable;

/**
 * An activity bound to the library's BaseApplication (null in stopped state). Before onCreate its
 * subclasses' fields of a subsystem, injectable or system service type are filled in. Once created
 * it posts ActivityStarted.
 */
public class AppAwareActivity extends AppCompatActivity {
    public BaseApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        application = InjectingRef.getApplicationInstance(this);
        if (application != null)
            injectFields();
        super.onCreate(savedInstanceState);
        EventBus.getDefault().post(new ActivityStarted());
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
