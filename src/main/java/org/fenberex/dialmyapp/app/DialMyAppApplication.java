package org.fenberex.dialmyapp.app;

import android.app.Application;
import android.content.Context;

/**
 * The program's start: the Android application defines the library, which InjectingRef then
 * creates and starts.
 */
public class DialMyAppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        InjectingRef.defineApplication(this, DialMyApp.class, getPackageName());
    }

    /**
     * The library with the default subsystems; it starts them once they are configured.
     */
    public static class DialMyApp extends BaseApplication {
        public DialMyApp(Context context) {
            super(context, "DialMyApp");
        }

        @Override
        public void postConfigure() {
            super.postConfigure();
            startup();
        }
    }
}
