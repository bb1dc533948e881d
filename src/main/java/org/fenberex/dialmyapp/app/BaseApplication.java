/*
 * Base context for the app's components: it keeps a registry of subsystems and runs their
 * configure, post-configure and startup hooks, and fills object fields by reflection. Field
 * filling draws on a static map from type name to either a Context service name or a
 * ServiceFactory, and falls back to the injection manager or a Context constructor. Static logging
 * methods send each message to an optional FileLogger and an optional callback, both held in
 * static fields. Background, delayed and UI-thread work all goes through the shared executor
 * obtained from the manager. getPreferences returns null until preConfigure has created the
 * preferences, and postConfigure freezes the subsystem list, so later additions are rejected.
 */
package org.fenberex.dialmyapp.app;

import logging.FileLogger;
import device.DeviceIdProvider;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.configuration.ConfigurationDefault;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.services.WakeupService;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.AppUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public abstract class BaseApplication extends ContextWrapperEx implements Thread.UncaughtExceptionHandler, Injectable {
    /**
     * Gates the local broadcast in debugBroadcast; the event is always logged, but only broadcast
     * when this is true.
     */
    public static boolean IS_TEST = false;

    private final String name;
    private final InjectingRef.Manager manager;

    /**
     * Cached id from DeviceIdProvider; getDmaDeviceId replaces it and recomputes secretKeySpec
     * whenever the provider returns a different value.
     */
    private String deviceId = null;
    private SecretKeySpec secretKeySpec;
    private static final int AES_KEY_LENGTH = 16;
    /**
     * Null when the app was built in the stopped state, so execute, executeDelayed and the
     * runOnUiThread methods need the non-stopped constructor path.
     */
    public final SharedExecutor sharedExecutor;
    /**
     * Copy-on-write so subsystems can be added while another thread iterates; postConfigure later
     * swaps in an unmodifiable view, which is what makes addSubsystem fail afterwards.
     */
    public List<Subsystem> subsystems = new CopyOnWriteArrayList<Subsystem>();
    public Map<String, Subsystem> subsystemsByName =
            Collections.synchronizedMap(new HashMap<String, Subsystem>()) ;

    /**
     * Flips once from false to true in startup so onStartup runs at most once per instance, even
     * with concurrent callers.
     */
    private final AtomicBoolean startupFlag = new AtomicBoolean();

    protected PreferencesHolder preferences;
    private Context testContext;
    private IConfiguration configuration;

    public static final String LUCY_ME_DEBUG = "lucy.me.debug.events";

    /**
     * Static and shared by every instance: each non-stopped constructor overwrites it, so the last
     * app built sets the prefix for all log output.
     */
    public static String TAG = "DMA:";

    /**
     * In the stopped state manager and sharedExecutor stay null and the device id is not read, so
     * get, inject for subsystems and all executor calls depend on the other branch.
     */
    public BaseApplication(Context context, String name) {
        super(context);
        this.configuration = new ConfigurationDefault();
        if(DMAController.getStoppedState(context)){
            this.name = name;
            this.manager = null;
            deviceId = null;
            sharedExecutor = null;

        } else {
            this.manager = InjectingRef.getManager(context);
            // The manager is asked to check this instance before getDmaDeviceId runs, which also
            // derives secretKeySpec from the id.
            manager.checkApplicationInstance(this);
            deviceId = getDmaDeviceId();
            this.name = name;
            TAG = "DMA:" + name;
            sharedExecutor = manager.get(SharedExecutor.class);
        }
    }

    /**
     * Concrete app with an empty createSubsystems, so no subsystem classes are handed to the
     * manager by that step.
     */
    public static class Empty extends BaseApplication {
        public Empty(Context context) {
            super(context, "Empty");
        }

        @Override
        public void createSubsystems() {}
    }

    /**
     * Does nothing when deviceId is null, and a failed UTF-8 encoding leaves secretKeySpec
     * unchanged.
     */
    private void calculateSecretKeySpec(){
        if(deviceId != null) {
            try {
                byte[] key = (deviceId).getBytes("UTF-8");
                // the key is the reversed device id, cut or padded to the AES key length
                int size = key.length-1;
                // Swaps from both ends toward the middle; for "abc", size starts at 2, i=0 swaps
                // bytes 0 and 2 giving "cba", then i=1 and size=1 stop the loop.
                for(int i=0;i<size;i++, size--){
                    byte c = key[i];
                    key[i] = key[size];
                    key[size] = c;
                }

                // Arrays.copyOf pads with zero bytes or truncates: a 3-byte id gives "cba" plus 13
                // zeros, and a 20-byte id keeps the first 16 bytes of its reversed form.
                secretKeySpec = new SecretKeySpec(Arrays.copyOf(key, AES_KEY_LENGTH), "AES");

            } catch (UnsupportedEncodingException e){
                // nothing
            }
        }
    }

    /**
     * Adding to the list comes first, so if the list is already frozen the exception skips the
     * name map too and both stay consistent.
     */
    public void addSubsystem(Subsystem subsystem) {
        try {
            subsystems.add(subsystem);
            subsystemsByName.put(subsystem.name, subsystem);
        } catch(UnsupportedOperationException e) {
            e(subsystem.name + " created after startup()", e);
        }
    }

    /**
     * Calls every registered subsystem's configure in the order they were added.
     */
    public void configure() {
        i("configure: app " + this.getClass().getSimpleName());
        for (Subsystem subsystem : subsystems) {
            subsystem.configure();
        }
    }

    public PreferencesHolder createPreferences() {
        return new PreferencesHolder(this);
    }

    /**
     * Builds the same PendingIntent as scheduleWakeup (WakeupService, same action, request code
     * 0), so it matches an alarm set there, since extras do not count toward intent equality; it
     * cancels both the alarm and the PendingIntent.
     */
    public static void cancelWakeup(String action, Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent service = new Intent(ctx, WakeupService.class);
        service.setAction(action);

        PendingIntent pi = PendingIntent.getService(ctx, 0, service, Utils.getPendingIntentFlag());

        am.cancel(pi);
        pi.cancel();
    }

    private boolean checkIfCreateShortcutSupported() {
        IConfiguration c = this.getConfiguration();
        return c.shouldCreateShortcut();
    }

    /**
     * Requires sharedExecutor, so this throws a NullPointerException on an app built in the
     * stopped state.
     */
    public final void execute(final Runnable r) {
        sharedExecutor.execute2(r);
    }

    /**
     * The scheduler only times the delay; the runnable is then handed to execute2 so it runs the
     * same way as an undelayed execute call rather than on the scheduler's own thread.
     */
    public final void executeDelayed(final Runnable r, long delay, TimeUnit unit) {
        sharedExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                sharedExecutor.execute2(r);
            }
        }, delay, unit);
    }

    public static String decode(String base64) throws UnsupportedEncodingException {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        String text = new String(data, "UTF-8");

        return text;
    }

    /**
     * Always clears the default uncaught-exception handler, but turns off the persisted
     * debug_log_activated flag only if a logger exists.
     */
    public static void disableFileLogging(BaseApplication ap) {
        Thread.setDefaultUncaughtExceptionHandler(null);
        if(logger != null) {
            ap.getPreferences().putBoolean("debug_log_activated", false);
            logger = null;
        }
    }

    /**
     * start() is called only when the persisted flag was still false; when preConfigure re-enables
     * logging at launch the flag is already true, so start is skipped. This app also becomes the
     * default uncaught-exception handler. An IOException from the FileLogger constructor or start
     * leaves the flag unchanged.
     */
    public static void enableFileLogging(BaseApplication ap, long maxFileSize) {
        try {
            logger = new FileLogger(ap.getFilesDir());
            logger.setMaxFileSize(maxFileSize);
            if(!ap.getPreferences().getBoolean("debug_log_activated", false))
                logger.start();
            ap.getPreferences().putBoolean("debug_log_activated", true);
            Thread.setDefaultUncaughtExceptionHandler(ap);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public static String encode(String text) throws UnsupportedEncodingException {
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
    }

    /**
     * Recurses to the superclass first, so inherited fields come before the class's own.
     * Primitive, static and final fields are skipped; a PowerManager field qualifies through the
     * services map, while a plain String field does not.
     */
    private List<Field> findInjectableFields(Class<?> clazz) {
        final Class<?> superclass = clazz.getSuperclass();
        final List<Field> fields =  superclass != null ? findInjectableFields(superclass) : new ArrayList<Field>(2);

        for(Field field : clazz.getDeclaredFields()) {
            final Class<?> fieldType = field.getType();
            if(fieldType.isPrimitive())
                continue;

            final int modifiers = field.getModifiers();
            if(Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers))
                continue;

            if(Injectable.class.isAssignableFrom(fieldType) || services.get(fieldType.getName()) != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * A null throwable gives an empty string; otherwise it gives one header line of class and
     * message, then one " at Class.method(File:line)" line per stack frame.
     */
    private static String formatException(Throwable ex) {
        if(ex == null)
            return "";
        StringBuilder sb = new StringBuilder(256);
        sb
            .append( ex.getClass() )
            .append( ": " )
            .append( ex.getMessage() )
            .append( '\n' );
        for(StackTraceElement se : ex.getStackTrace() ) {
            sb.append( " at " )
              .append( se.getClassName() )
              .append( '.' )
              .append( se.getMethodName() )
              .append( '(' )
              .append( se.getFileName() )
              .append( ':' )
              .append( se.getLineNumber() )
              .append( ')' )
              .append( '\n' );
        }

        return sb.toString();
    }


    /**
     * Falls back to this context's own package name when the DMA_appPackage preference is missing
     * or empty.
     */
    public static String getPackageForNetwork(final Context context) {
        String packageToUse = PreferenceManager.getDefaultSharedPreferences(context).getString("DMA_appPackage", null);
        return TextUtils.isEmpty(packageToUse) ? context.getPackageName() : packageToUse;
    }

    /**
     * Each sink is tried independently and a NullPointerException inside either is swallowed, so a
     * broken logger does not stop the callback from being called.
     */
    public static void i(Throwable e) {
        if(logger != null) try {
            logger.logInfoThrowable("", TAG, e);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(logsCallback != null) try {
            logsCallback.onSucceed(TAG+formatException(e));
        } catch(NullPointerException npe) {
            // nothing
        }

        if(app.BuildConfig.DEBUG) {
            e.getMessage();
        }
    }

    /**
     * Must use the same master key alias and both encryption schemes as writeEncryptedFile, or the
     * stored content cannot be decrypted.
     */
    public static String readEncryptedFile(Context context, File parentDir, String fileName) throws GeneralSecurityException, IOException {
        final MasterKey masterKey = new MasterKey.Builder(context, "_androidx_security_master_key_")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        final File file = new File(parentDir, fileName);

        final EncryptedFile r = new EncryptedFile.Builder(
                context,
                file,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build();

        return StreamUtils.getStreamContents(r.openFileInput());
    }

    public static void writeEncryptedFile(Context context, File parentDir, String fileName, String content) throws GeneralSecurityException, IOException {
        final MasterKey masterKey = new MasterKey.Builder(context, "_androidx_security_master_key_")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        final File file = new File(parentDir, fileName);
        // An existing file is deleted first because EncryptedFile refuses to open output over a
        // file that already exists.
        if(file.exists())
            file.delete();

        final FileOutputStream stream = new EncryptedFile.Builder(
                context,
                file,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build().openFileOutput();

        // Encodes with the platform default charset, and the stream is closed only when the copy
        // succeeds.
        IOUtils.copy(new StringReader(content), stream, Charset.defaultCharset());
        stream.close();
    }

    public static void removeLogsCallback() {
        logsCallback = null;
    }

    public static void setLogsCallback(ITypedCallback<String> callback) {
        logsCallback = callback;
    }

    /**
     * Passes the current static logger, which is null while file logging is disabled.
     */
    public static void sendLogsThroughHttp(BaseApplication ap) {
        LogsSender.send(ap, logger);
    }

    /**
     * Posts to the UI thread to build an explicit launch intent with NEW_TASK and CLEAR_TOP, then
     * delegates to the Intent overload, which checks the install permission and configuration
     * again and posts once more.
     */
    public void createShortcut(final String shortcutName, final int iconResId, final Class<? extends Activity> activity) {
        if(!checkIfCreateShortcutSupported())return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent shortcutIntent = new Intent();
                shortcutIntent.setClassName(BaseApplication.this, activity.getName());
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                createShortcut(shortcutName, iconResId, shortcutIntent);
            }
        });
    }

    /**
     * Returns silently when the launcher install permission is missing or the configuration
     * disables shortcuts; otherwise the install broadcast is sent from the UI thread.
     */
    public void createShortcut(final String title, final int iconResId, final Intent shortcutIntent) {
        boolean permissionGranted = PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.INSTALL_SHORTCUT");
        if(!permissionGranted)return;
        if(!checkIfCreateShortcutSupported())return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

                final Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(BaseApplication.this, iconResId);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                //Never allow to add two shortcut with the same name !!!
                addIntent.putExtra("duplicate", false);

                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendBroadcast(addIntent);
            }
        });
    }

    /**
     * Same as the resource-id overload, except the icon is sent as a bitmap extra instead of a
     * resource reference.
     */
    public void createShortcut(final String title, final Bitmap icon, final Intent shortcutIntent) {
        boolean permissionGranted = PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.INSTALL_SHORTCUT");
        if(!permissionGranted)return;
        if(!checkIfCreateShortcutSupported())return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                addIntent.putExtra("duplicate", false);

                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendBroadcast(addIntent);
            }
        });
    }

    /**
     * Only checks the uninstall permission; unlike the create methods it does not consult the
     * configuration's shortcut setting.
     */
    public void removeShortcut(final String title, final Intent shortcutIntent) {
        boolean permissionGranted = PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.UNINSTALL_SHORTCUT");
        if(!permissionGranted)return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

                addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                sendBroadcast(addIntent);
            }
        });
    }

    /**
     * Collects the subsystem classes in this order and passes them to the manager in one call
     * through get(Class...); subclasses override this to choose a different set.
     */
    public void createSubsystems() {
        final ArrayList<Class<?>> ss = new ArrayList<Class<?>>();
        ss.add(MessageManager.class);
        ss.add(GCMManager.class);
        ss.add(SIM.class);
        ss.add(UserDataManager.class);
        ss.add(PhoneManager.class);
        ss.add(PositionManager.class);
        ss.add(GAManager.class);
        ss.add(ConfigurationDataManager.class);
        ss.add(StartProfileIfCallInProgress.class);
        ss.add(IntercommunicationWorkHelper.class);
        ss.add(PushSubscribeWorkHelper.class);
        ss.add(WellknownManager.class);

        get(ss.toArray(new Class[0]));
    }

    /**
     * args[0] is the event name and the rest are key/value pairs; ("start","id","7") logs "ev:
     * start, id: 7". Empty args, or a key without a value as in ("start","id"), throws
     * ArrayIndexOutOfBoundsException.
     */
    public void debugBroadcast(final String... args) {
        StringBuilder text = new StringBuilder("ev: ");
        text.append(args[0]);
        Intent intent = new Intent(LUCY_ME_DEBUG).putExtra("event", args[0]);
        for(int i = 1; i < args.length; i+=2) {
            intent.putExtra(args[i],args[i+1]);
            text.append(", ").append(args[i]).append(": ").append(args[i+1]);
        }
        i(text.toString());
        if(IS_TEST)
            localBroadcast(intent);
    }

    public void d(final Throwable e) {
        if(app.BuildConfig.DEBUG) {
            e.getMessage();
        }
    }

    /**
     * Sends the throwable to the logger as an error; the callback receives TAG followed by the
     * formatted stack trace.
     */
    public void e(final Throwable e) {
        if(logger != null) try {
            logger.logErrorThrowable("", TAG, e);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(logsCallback != null) try {
            logsCallback.onSucceed(TAG+formatException(e));
        } catch(NullPointerException npe) {
            // nothing
        }

        if(app.BuildConfig.DEBUG) {
            e.getMessage();
        }
    }

    public void v(final Throwable e) {
        if(app.BuildConfig.DEBUG) {
            e.getMessage();
        }
    }

    public void d(String msg) {
        if(app.BuildConfig.DEBUG) {
        }
    }

    /**
     * Static, so it can log before any instance exists; both sinks receive msg with the current
     * TAG.
     */
    public static void e(String msg) {
        if(logger != null) try {
            logger.logError(msg, TAG);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(logsCallback != null) try {
            logsCallback.onSucceed(TAG+msg);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(app.BuildConfig.DEBUG) {
        }
    }

    public static void logInfo(String msg) {
        i(msg);
    }

    public static void logInfo(Throwable e) {
        i(e);
    }

    public static void logError(String msg) {
        e(msg);
    }

    /**
     * Formats the throwable into text and routes it through e(String), so the file logger records
     * it as a plain error message, not through logErrorThrowable.
     */
    public static void logError(Throwable e) {
        e(formatException(e));
    }

    public static void i(String msg) {
        if(logger != null) try {
            logger.logInfo(msg, TAG);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(logsCallback != null) try {
            logsCallback.onSucceed(TAG+msg);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(app.BuildConfig.DEBUG) {
        }
    }

    public void v(String msg) {
        if(app.BuildConfig.DEBUG) {
        }
    }

    public static void w(String msg) {
        if(logger != null) try {
            logger.logWarning(msg, TAG);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(logsCallback != null) try {
            logsCallback.onSucceed(TAG+msg);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(app.BuildConfig.DEBUG) {
        }
    }

    public void d(String msg, Throwable e) {
        if(app.BuildConfig.DEBUG) {
        }
    }

    /**
     * The logger receives both msg and the throwable, while the callback receives only TAG plus
     * the formatted throwable, without msg.
     */
    public void e(String msg, Throwable e) {
        if(logger != null) try {
            logger.logErrorThrowable(msg, TAG, e);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(logsCallback != null) try {
            logsCallback.onSucceed(TAG+formatException(e));
        } catch(NullPointerException npe) {
            // nothing
        }

        if(app.BuildConfig.DEBUG) {
        }
    }

    /**
     * Unlike e(String, Throwable), the callback text here includes msg before the formatted
     * throwable.
     */
    public static void i(String msg, Throwable e) {
        if(logger != null) try {
            logger.logInfoThrowable(msg, TAG, e);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(logsCallback != null) try {
            logsCallback.onSucceed(TAG+msg+formatException(e));
        } catch(NullPointerException npe) {
            // nothing
        }

        if(app.BuildConfig.DEBUG) {
        }
    }

    public void v(String msg, Throwable e) {
        if(app.BuildConfig.DEBUG) {
        }
    }

    public static void w(String msg, Throwable e) {
        if(logger != null) try {
            logger.logWarningThrowable(msg, TAG, e);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(logsCallback != null) try {
            logsCallback.onSucceed(TAG+msg+formatException(e));
        } catch(NullPointerException npe) {
            // nothing
        }

        if(app.BuildConfig.DEBUG) {
        }
    }

    public static void w(Throwable e) {
        if(logger != null) try {
            logger.logWarningThrowable("", TAG, e);
        } catch(NullPointerException npe) {
            // nothing
        }

        if(logsCallback != null) try {
            logsCallback.onSucceed(TAG+formatException(e));
        } catch(NullPointerException npe) {
            // nothing
        }

        if(app.BuildConfig.DEBUG) {
            e.getMessage();
        }
    }

    /**
     * Delegates to the manager, which is null in the stopped state.
     */
    public <C> C get(Class<C> klass) {
        return manager.get(klass);
    }

    public void get(Class... klasses) {
        manager.get(klasses);
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Reads the provider on every call and recomputes the key only when the cached id is empty or
     * differs, so repeated calls with an unchanged id do not redo the key.
     */
    public String getDmaDeviceId() {
        String dId = DeviceIdProvider.getDeviceId(this);
        if(TextUtils.isEmpty(deviceId) || !deviceId.equals(dId)) {
            deviceId = dId;
            calculateSecretKeySpec();
        }
        return deviceId;
    }

    // wraps the json, base64-encoded, together with the device id
    public JSONObject encriptJson(JSONObject json) {
        try {
            JSONObject wrapped = new JSONObject();
            wrapped.put("imei", getDmaDeviceId());
            wrapped.put("signature", encode(json.toString()));
            wrapped.put("version", 2);
            return wrapped;
        } catch (Exception e) {
            return json;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public PreferencesHolder getPreferences() {
        return preferences;
    }

    public SharedExecutor getSharedExecutor() {
        return sharedExecutor;
    }

    public Context getTestContext() {
        return testContext;
    }

    /**
     * Per field, a String entry in the services map resolves through getSystemService and a
     * ServiceFactory entry through create. Without an entry, a Subsystem type comes from the
     * manager and any other type is built through its Context constructor. Checked exceptions are
     * wrapped in RuntimeException, so one failing field aborts the remaining ones.
     */
    public void inject(final Object object) {
        final List<Field> fields = findInjectableFields(object.getClass());

        for(Field field : fields) {
            field.setAccessible(true);
            try {
                final Class<?> fieldType = field.getType();
                final Object service = services.get(fieldType.getName());
                if(service != null) {
                    if(service instanceof String)
                        field.set(object, getSystemService((String)service));
                    else
                        field.set(object, ((ServiceFactory)service).create(this));
                } else {
                    if(Subsystem.class.isAssignableFrom(fieldType)) {
                        field.set(object, get(fieldType));
                    } else {
                        // Reached for Injectable types that are neither mapped nor subsystems; a
                        // type with no (Context) constructor makes this throw
                        // NoSuchMethodException, which is then wrapped.
                        field.set(object, fieldType.getDeclaredConstructor(Context.class).newInstance(this));
                    }
                }
            } catch(Exception e) {
                if(e instanceof RuntimeException)
                    throw (RuntimeException)e;
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same lookup as inject without the fallbacks: unmapped types return null, and factory entries
     * such as Geocoder build a new object on each call.
     */
    public Object lazyCreateSystemService(Class<?> cls) {
        final Object service = services.get(cls.getName());
        if(service != null) {
            if(service instanceof String)
                return getSystemService((String)service);
            else
                return ((ServiceFactory)service).create(this);
        }
        return null;
    }

    public void localBroadcast(Intent intent) {
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Skipped entirely while the controller reports the stopped state, so no subsystem's onStartup
     * runs then.
     */
    public void onStartup() {
        if(DMAController.getStoppedState(getApplicationContext()))
            return;
        for(Subsystem subsystem : subsystems) {
            subsystem.onStartup();
        }
    }

    /**
     * Returns true only for ActivityNotFoundException, which tells uncaughtException to keep the
     * process alive.
     */
    public boolean onUncaughtException(Thread t, Throwable e) {
        debugBroadcast("onUncaughtException", "message", e.getMessage());
        return (e instanceof ActivityNotFoundException);
    }

    public void postConfigure() {
        // Replaces the list with an unmodifiable view, so any later addSubsystem call hits
        // UnsupportedOperationException and is logged instead.
        subsystems = Collections.unmodifiableList(subsystems);
        for(Subsystem subsystem : subsystems)
            subsystem.postConfigure();
    }

    /**
     * Creates the preferences that getPreferences returns, then turns file logging back on with a
     * size limit of 1000000 if it was left enabled.
     */
    public void preConfigure() {
        i("preConfigure: app " + this.getClass().getSimpleName());
        preferences = createPreferences();
        if(getPreferences().getBoolean("debug_log_activated", false)) {
            enableFileLogging(BaseApplication.this, DEFAULT_MAX_LOG_FILE_SIZE);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        sharedExecutor.runOnUiThread(runnable);
    }

    public void runOnUiThreadDelayed(Runnable runnable, long time, TimeUnit unit) {
        sharedExecutor.runOnUiThreadDelayed(runnable, time, unit);
    }

    /**
     * Hands the action, interval and extras to WakeUpServiceJob; the when argument is not passed
     * on.
     */
    public void scheduleRepeatingWakeup(String action, long when, long interval, Bundle extras) {
        WakeUpServiceJob.enqueueWork(action, interval, extras, getApplicationContext());
    }

    public void scheduleWakeup(String action, long when, Bundle extras) {
        Intent service = new Intent(this, WakeupService.class);
        service.setAction(action);

        if(extras != null)
            service.putExtras(extras);

        PendingIntent pi = PendingIntent.getService(this, 0, service, Utils.getPendingIntentFlag());

        AlarmManager am = getAlarmManager();
        // Uses wall-clock RTC time; an equal PendingIntent (same action, request code 0) replaces
        // any earlier alarm set for that action.
        am.set(AlarmManager.RTC, when, pi);
    }

    public void scheduleWakeupOnce(String action, long delay, Bundle extras) {
        // The second bound is delay plus 5 * 60 * 1000 = 300000, so with delay 1000 the job gets
        // the bounds 1000 and 301000.
        WakeUpServiceJob.enqueueOneTimeWorkOnMainThread(action, delay, delay + 5 * 60 * 1000, extras, getApplicationContext());
    }

    public void setTestContext(Context testContext) {
        this.testContext = testContext;
    }

    public void startActivity(final JSONObject launchParams) {
        AppUtils.startActivity(this, launchParams, null);
    }

    public void startActivity(final JSONObject launchParams, CallbackContext ctx) {
        AppUtils.startActivity(this, launchParams, ctx);
    }

    /**
     * compareAndSet lets exactly one caller move the flag from false to true; every later call, on
     * any thread, does nothing.
     */
    public void startup() {
        if(startupFlag.compareAndSet(false, true))
            onStartup();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logs first so the trace reaches the file and callback, then exits with status 2 unless
        // onUncaughtException reports the error as handled.
        e("uncaughtException: "+e.getMessage(), e);
        if(!onUncaughtException(t, e))
            System.exit(2);
    }

    @Override
    public void destroy() {
    }

    //######################  impl

    private static final Map<String,Object> services= new HashMap<String,Object>();

    /**
     * Size limit passed to the FileLogger when preConfigure restores logging.
     */
    private static final long DEFAULT_MAX_LOG_FILE_SIZE = 1000000L;
    private static FileLogger logger = null;
    private static ITypedCallback<String> logsCallback = null;

    //#######################  static init
    static {
        // Each String value is a Context service name that inject and lazyCreateSystemService pass
        // to getSystemService.
        services.put(WindowManager.class.getName(), Context.WINDOW_SERVICE);
        services.put(LayoutInflater.class.getName(), Context.LAYOUT_INFLATER_SERVICE);
        services.put(ActivityManager.class.getName(), Context.ACTIVITY_SERVICE);
        services.put(PowerManager.class.getName(), Context.POWER_SERVICE);
        services.put(AlarmManager.class.getName(), Context.ALARM_SERVICE);
        services.put(NotificationManager.class.getName(), Context.NOTIFICATION_SERVICE);
        services.put(KeyguardManager.class.getName(), Context.KEYGUARD_SERVICE);
        services.put(LocationManager.class.getName(), Context.LOCATION_SERVICE);
        services.put(SearchManager.class.getName(), Context.SEARCH_SERVICE);
        services.put(SensorManager.class.getName(), Context.SENSOR_SERVICE);
        services.put(StorageManager.class.getName(), Context.STORAGE_SERVICE);
        services.put(Vibrator.class.getName(), Context.VIBRATOR_SERVICE);
        services.put(ConnectivityManager.class.getName(), Context.CONNECTIVITY_SERVICE);
        services.put(WifiManager.class.getName(), Context.WIFI_SERVICE);
        services.put(AudioManager.class.getName(), Context.AUDIO_SERVICE);
        services.put(TelephonyManager.class.getName(), Context.TELEPHONY_SERVICE);
        services.put(InputMethodManager.class.getName(), Context.INPUT_METHOD_SERVICE);
        services.put(UiModeManager.class.getName(), Context.UI_MODE_SERVICE);

        // Factory entries cover objects that are not fetched by a service name; this one resolves
        // a BaseApplication field to the application that runs the injection.
        services.put(BaseApplication.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return application;
            }
        });
        services.put(ContentResolver.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return application.getContentResolver();
            }
        });
        services.put(PackageManager.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return application.getPackageManager();
            }
        });
        services.put(LocalBroadcastManager.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return LocalBroadcastManager.getInstance(application);
            }
        });
        // Returns whatever preferences the application holds at injection time, which is null
        // before preConfigure.
        services.put(PreferencesHolder.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return application.getPreferences();
            }
        });
        services.put(Geocoder.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return new Geocoder(application);
            }
        });
    }

    /**
     * Map values that are not Strings are cast to this type, so every non-String entry in services
     * must extend it.
     */
    public static abstract class ServiceFactory {
        public abstract Object create(BaseApplication context);
    }
}
