/*
 * Keeps one lazily created instance per injectable class for each application context, and starts
 * the app's background setup. getManager maps the application context to a Manager. Manager.get
 * picks an ApplicationRef, SubsystemRef or ClassRef by type, and each ref builds its object once
 * through a double-checked lock, creating the application object before any other class.
 * defineApplication records the application class, stores the app package, creates notification
 * channels on a separate thread, and ten seconds later extracts the referrer, builds the
 * application and reschedules the data managers' periodic work on the main thread. destroyAll
 * tears down every built instance in reverse creation order and forgets the Manager.
 */
package org.fenberex.dialmyapp.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.resources.FeatureFlags;
import app.resources.RawIds;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.ReferrerHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

import compat.NotificationChannelFactory;

import verification.TokenVerification;

/**
 * Holds at most one instance of T: subclasses supply create, and get builds the instance on first
 * use. Each ref adds itself to its Manager's registered list when constructed, and that list is
 * what destroyAll walks.
 */
public abstract class InjectingRef<T extends Injectable> {
    /**
     * Keyed by the object identity of the application context, so each distinct context object
     * gets its own Manager; every access synchronizes on this map.
     */
    private static final IdentityHashMap<Context, Manager> map = new IdentityHashMap<Context, Manager>();

    private final Manager manager;

    /**
     * Volatile so the unlocked read in get sees a fully published instance; null means not built
     * yet or already destroyed.
     */
    protected volatile T instance;

    public InjectingRef(Manager manager) {
        this.manager = manager;
        // Registration happens even if this ref later loses the putIfAbsent race in Manager.get;
        // such a ref keeps a null instance, and destroyAll skips it.
        manager.registered.add(this);
    }

    /**
     * Shared setup for the start-page channel and the API 32 channel: lights, vibration, badge and
     * public lockscreen visibility on top of the factory-made channel.
     */
    private static NotificationChannel createChannel(String id, String name, int importance){
        NotificationChannel channel = NotificationChannelFactory.create(
                id,
                name,
                importance
        );

        channel.enableLights(true);
        channel.enableVibration(true);
        // Android reads this array as alternating wait and vibrate durations in milliseconds,
        // starting with a wait.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return channel;
    }

    public static final String RATE_CHANNEL_ID = "org.fenberex.dialmyapp.app.rate_channel";
    public static final String RATE_CHANNEL_NAME = "Rate channel";

    public static final String INFO_CHANNEL_ID = "org.fenberex.dialmyapp.app.info_channel";
    public static final String INFO_CHANNEL_NAME = "Info channel";

    public static final String RINGER_ALARM_CHANNEL_ID = "org.fenberex.dialmyapp.app.ringer_channel";
    public static final String RINGER_ALARM_CHANNEL_NAME = "DMA alarm channel";

    public static final String START_PAGE_FROM_BACKGROUND_CHANNEL_ID = "org.fenberex.dialmyapp.app.start_page_from_background_channel";
    public static final String START_PAGE_FROM_BACKGROUND_CHANNEL_NAME = "DMA info channel";

    /**
     * Creates the ringer channel (low importance, no vibration or lights, bundled sound with
     * notification usage) and the start-page channel (high importance, bundled sound with alarm
     * usage). Any Throwable, including one from a missing notification service, is logged and
     * leaves the created flag unset, so wereNotificationChannelsCreated keeps returning false.
     */
    public static void createNotificationChannel(Context context){
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel ringerAlarmChannel = NotificationChannelFactory.create(
                    RINGER_ALARM_CHANNEL_ID,
                    RINGER_ALARM_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            ringerAlarmChannel.enableVibration(false);
            ringerAlarmChannel.enableLights(false);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // The sound is addressed as an android.resource URI built from this package name and
            // the raw resource id.
            ringerAlarmChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + RawIds.notification_sound), att);
            notificationManager.createNotificationChannel(ringerAlarmChannel);

            NotificationChannel infoAlarmChannel = createChannel(START_PAGE_FROM_BACKGROUND_CHANNEL_ID,
                    START_PAGE_FROM_BACKGROUND_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            // A failure while setting this sound is only logged; the channel is still registered
            // below.
            try{
                AudioAttributes startPageAtt = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                infoAlarmChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + RawIds.notification_sound), startPageAtt);
            } catch (Exception ex){
                BaseApplication.logInfo("create notification channel err: " + ex.getLocalizedMessage());
            }
            notificationManager.createNotificationChannel(infoAlarmChannel);


            // Reached only when both channels were submitted without an exception; this is the
            // flag wereNotificationChannelsCreated reads.
            PreferencesHolder prefs = new PreferencesHolder(context);
            prefs.putBoolean("were_notification_channels_created", true);

        } catch (Throwable e){
            BaseApplication.logError("Could not create notification channel for some reason");
        }
    }

    private static final String DMA_API32_CHANNEL_ID = "dma_api32_channel_id";
    private static final String DMA_API32_CHANNEL_NAME = "dma_api32_channel_name";

    public static boolean wereNotificationChannelsCreated(Context context){
        PreferencesHolder prefs = new PreferencesHolder(context);
        return prefs.getBoolean("were_notification_channels_created", false);
    }

    private static final int DELAY_EXTRACT_REFERRER = 2000;
    private static final int INITIALIZE_PHONE_DELAYED = 10000;
    public static final String REF_CREATED = "Ref created";
    public static final String REF_DESTROYED = "Ref destroyed";

    /**
     * Shorthand with no app package and no token verification.
     */
    public static void defineApplication(final Context context, Class<? extends BaseApplication> clazz){
        defineApplication(context, clazz, null);
    }

    public static void defineApplication(final Context context, Class<? extends BaseApplication> clazz, String appPackage){

        defineApplication(context, clazz, appPackage, null);
    }

    /**
     * Blocks a non-main caller for about INITIALIZE_PHONE_DELAYED ms: it prepares a looper, posts
     * the delayed setup to it, and loops until that setup quits the looper. Called on the main
     * thread, it returns at once and the setup runs later on the main thread.
     */
    public static void defineApplication(final Context context, Class<? extends BaseApplication> clazz, String appPackage, TokenVerification tokenVerification) {
        BaseApplication.logInfo("defineApplication started");

        // Must be set before anything calls Manager.getApplicationInstance, which throws while
        // applicationClass is null.
        getManager(context).applicationClass = clazz;
        getManager(context).tokenVerification = tokenVerification;

        // Looper.prepare throws if the thread already has a looper, so it is called only when none
        // exists; the Handler below needs one.
        if(Looper.myLooper() == null){
            Looper.prepare();
        }
        // The setup is posted to this thread's looper with a 10000 ms delay, so it runs on the
        // calling thread, not on a new one.
        Handler trickyHandler = new Handler(Looper.myLooper());

        ////ADDING APPPACKAGE MANUALLY TO SHARED PREFS
        if (appPackage != null) {
            // The package is written only when it differs from the stored value; commit writes
            // synchronously.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String registeredAppPackage = prefs.getString("DMA_appPackage", null);

            if (!appPackage.equals(registeredAppPackage)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DMA_appPackage", appPackage);
                editor.commit();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are skipped on Android 13 and later when the flag is on, the app targets
            // below API 33 and POST_NOTIFICATIONS is not granted; the created flag then stays
            // false.
            if (FeatureFlags.NOTIFICATION_API32_CRUTCH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU
                    && !PermissionUtils.checkPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                BaseApplication.logInfo("won`t createNotificationChannel because of NOTIFICATION_API32_CRUTCH logic");
            } else {
                // Runs on a new thread, so defineApplication does not wait for it, and it may
                // finish before or after the delayed setup.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        createNotificationChannel(context);
                    }
                }).start();
            }
        }

        ////CALLING CREATION CHAIN
        trickyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 10000 ms after defineApplication. Any Throwable is logged, and the looper
                // quit in finally is reached on every path, the stopped state's return included.
                try {
                    BaseApplication.logInfo("starting defining app in InjectingRef");

                    ReferrerHelper.extractReferrer(context);

                    // After the referrer is extracted, a stopped state skips building the
                    // application and scheduling work.
                    if(DMAController.getStoppedState(context)){
                        return;
                    }

                    // May be null when the app is stopped or building throws; removeOldAlarmsIfAny
                    // then fails on the null inside its own catch and only logs it.
                    BaseApplication application = getApplicationInstance(context);

                    // Looking this manager up also builds it if needed, and through Manager.get
                    // the application as well.
                    PhoneNumberDetectionManager np = getManager(context).get(PhoneNumberDetectionManager.class);
                    np.getOwnPhoneNumber();

                    removeOldAlarmsIfAny(context, application);

                    // When phone numbers are filtered and no owner wildcard came from the server,
                    // a single catch-all pattern is stored and UserDataManager reloads it.
                    if(application != null && application.getConfiguration().shouldFilterUserPhoneNumber()
                            && application.getPreferences().getStringSet("OWNER_WILDCARD_FROM_SERVER").isEmpty()){
                        Set<String> ownerWildcard = new HashSet<>();
                        for (String wildcard : new String[]{"(.*)"}){
                            ownerWildcard.add(wildcard);
                        }
                        application.getPreferences().putStringSet("OWNER_WILDCARD_FROM_SERVER", ownerWildcard);
                        UserDataManager udm = getManager(context).get(UserDataManager.class);
                        udm.refreshOwnerWildcard();
                    }
                } catch (Throwable ex){
                    BaseApplication.logError("Cannot start DMA" + ex);
                } finally {
                    // The main looper cannot be quit, so only the looper prepared for a background
                    // caller is stopped; that ends Looper.loop below and lets defineApplication
                    // return.
                    if(!Looper.myLooper().equals(Looper.getMainLooper())){
                        Looper.myLooper().quit();
                    }
                }
            }
        }, INITIALIZE_PHONE_DELAYED);


        // Keeps a background caller here until the delayed runnable quits its looper.
        if(!Looper.myLooper().equals(Looper.getMainLooper())){
            Looper.loop();
        }
    }

    /**
     * Creates a throwaway low-importance channel and deletes it at once, leaving none behind. On
     * Android 13 and later, for apps targeting API 32 or lower, the platform shows its
     * notification-permission prompt only after the app has created a channel.
     */
    public static void requestPostNotificationsTargetingApi32(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = createChannel(
                DMA_API32_CHANNEL_ID,
                DMA_API32_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );
        manager.createNotificationChannel(notificationChannel);
        manager.deleteNotificationChannel(DMA_API32_CHANNEL_ID);
    }

    public static void destroyAll(Context context){
        getManager(context).destroyAll();
    }

    /**
     * Returns null in the stopped state and on any Throwable, including the IllegalStateException
     * raised when no application class is defined, so callers must handle null.
     */
    public static BaseApplication getApplicationInstance(Context context){
        try {
            if(DMAController.getStoppedState(context)){
                return null;
            } else {
                return getManager(context).getApplicationInstance();
            }
        } catch (Throwable th){
            return null;
        }
    }

    /**
     * Checks the field only; it never builds the application.
     */
    public static boolean ifApplicationDefined(Context context){
        return getManager(context).applicationInstance != null;
    }

    /**
     * Deletes the four named channels, then every channel still registered; errors while listing
     * or deleting the remaining channels are ignored.
     */
    public static void removeNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(RINGER_ALARM_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(START_PAGE_FROM_BACKGROUND_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(RATE_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(INFO_CHANNEL_ID);

        try {
            for(NotificationChannel channel : notificationManager.getNotificationChannels()) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs the cleanup directly when already on the main thread and otherwise posts it to the main
     * looper, so the work always runs on the main thread.
     */
    public static void removeOldAlarmsIfAny(final Context context, final BaseApplication application){
        BaseApplication.logInfo("removeOldAlarmsIfAny started");

        Handler trickyHandler = new Handler(Looper.getMainLooper());

        if(Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())){
            removeOldAramsIfAnyMainThread(context, application);
        } else {
            trickyHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeOldAramsIfAnyMainThread(context, application);
                }
            });
        }
    }

    private static void removeOldAramsIfAnyMainThread(final Context context, final BaseApplication application){
        try {
            // One-time cleanup, skipped once old_alarms_removed3 is set. The flag is set only
            // after every cancelWakeup call succeeds, so a failure there repeats the cleanup on
            // the next start.
            if(application.getPreferences().getBoolean("old_alarms_removed3", false)) {
                BaseApplication.logInfo("old alarms already removed");
            }
            else {

                final WorkManager workManager = WakeUpServiceJob.getWorkManager(application);

                // Cancels work tagged android-job-0 through android-job-99.
                for (int i = 0; i < 100; i++) {
                    String jobTag = "android-job-" + i;
                    workManager.cancelAllWorkByTag(jobTag);
                }

                if(FeatureFlags.CANCEL_ALL_WORK_ON_START) {
                    workManager.cancelAllWork();
                    workManager.pruneWork();
                }

                try {
                    BaseApplication.cancelWakeup("UserDataManager", context);
                    BaseApplication.cancelWakeup("PhoneNumberDetectionManager", context);
                    BaseApplication.cancelWakeup("WellknownManager", context);
                    BaseApplication.cancelWakeup("GCMManager", context);
                    BaseApplication.cancelWakeup("ConfigurationDataManager", context);
                    application.getPreferences().putBoolean("old_alarms_removed3", true);
                } catch (Exception ex) {
                    BaseApplication.logInfo(ex);
                }
            }

            // The same pattern repeats for each manager. On the first run, periodic work is
            // enqueued with the server-configured period or the manager's default, and a flag is
            // set. On later runs, immediate work is enqueued only when the stored last-update time
            // is older than the default reporting interval.
            if(!application.getPreferences().getBoolean("new_alarm_created_UDM", false)){
                WakeUpServiceJob.enqueueWork("UserDataManager", getConfiguredUpdatePeriod(application,
                        "UserDataManager", UserDataManager.DEFAULT_UPDATE_PERIOD),
                        new Bundle(), application);
                application.getPreferences().putBoolean("new_alarm_created_UDM", true);
            } else if (isNeedToUpdate("UserDataManager_lastUpdate", ValueReportingSubsystem.getDefaultInterval(), application)){
                WakeUpServiceJob.enqueueImmediateWork("UserDataManager", new Bundle(), application);
            }

            // PhoneNumberDetectionManager gets no periodic work here: if an earlier run set its
            // flag, the work is cancelled and the flag cleared, so this happens at most once after
            // each set.
            if(application.getPreferences().getBoolean("new_alarm_created_PNDM", false)) {
                WakeUpServiceJob.cancelWork("PhoneNumberDetectionManager", application);
                application.getPreferences().putBoolean("new_alarm_created_PNDM", false);
            }

            if(!application.getPreferences().getBoolean("new_alarm_created_WM", false)){
                WakeUpServiceJob.enqueueWork("WellknownManager", getConfiguredUpdatePeriod(application,
                        "WellknownManager", WellknownManager.DAY_MILLIS),
                        new Bundle(), application);
                application.getPreferences().putBoolean("new_alarm_created_WM", true);
            } else if (isNeedToUpdate("WellknownManager_lastUpdate", ValueReportingSubsystem.getDefaultInterval(), application)){
                WakeUpServiceJob.enqueueImmediateWork("WellknownManager", new Bundle(), application);
            }

            if(application.getConfiguration().canRegisterPush()){
                application.getPreferences().getBoolean("new_alarm_created_GCM", false);
            }

            if(!application.getPreferences().getBoolean("new_alarm_created_CDM", false)){
                WakeUpServiceJob.enqueueWork("ConfigurationDataManager", getConfiguredUpdatePeriod(application,
                        "ConfigurationDataManager", ConfigurationDataManager.DEFAULT_UPDATE_PERIOD),
                        new Bundle(), application);
                application.getPreferences().putBoolean("new_alarm_created_CDM", true);
            } else if (isNeedToUpdate("ConfigurationDataManager_lastUpdate", ValueReportingSubsystem.getDefaultInterval(), application)){
                WakeUpServiceJob.enqueueImmediateWork("ConfigurationDataManager", new Bundle(), application);
            }

            if(!application.getPreferences().getBoolean("new_alarm_created_CPM", false)){
                WakeUpServiceJob.enqueueWork("CompanyProfileManager", getConfiguredUpdatePeriod(application,
                        "CompanyProfileManager", CompanyProfileManager.ONE_DAY_MILLIS),
                        new Bundle(), application);
                application.getPreferences().putBoolean("new_alarm_created_CPM", true);
            } else if (isNeedToUpdate("CompanyProfileManager_lastUpdate", ValueReportingSubsystem.getDefaultInterval(), application)){
                WakeUpServiceJob.enqueueImmediateWork("CompanyProfileManager", new Bundle(), application);
            }


            // Runs on every call after scheduling, whether or not the one-time cleanup ran.
            FcmHandler.checkPushSubscription(application);

        } catch (Exception e) {
            // An exception stops the remaining steps and is only logged; for example, a null
            // application fails at the first preference read.
            BaseApplication.logInfo(e);
        }
    }

    /**
     * Reads a server-provided override stored under UPDATE_INTERVAL_FROM_SERVER_ plus the manager
     * name, for example UPDATE_INTERVAL_FROM_SERVER_WellknownManager, and falls back to
     * defaultDelay.
     */
    public static Long getConfiguredUpdatePeriod(BaseApplication application, String managerName, Long defaultDelay){
        return application.getPreferences().getLong("UPDATE_INTERVAL_FROM_SERVER_" + managerName, defaultDelay);
    }

    /**
     * Due when at least intervalMillis has passed since the stored time. A missing entry reads as
     * 0, so the work is always due then; with an interval of 3600000 and a last update 1800000 ms
     * ago, the result is false.
     */
    private static boolean isNeedToUpdate(String prefsParamName, Long intervalMillis, BaseApplication application){
        long lastUpdate = application.preferences.getLong(prefsParamName, 0L);
        BaseApplication.logInfo(prefsParamName + "= " + lastUpdate + " | need to update period= " + intervalMillis);
        return System.currentTimeMillis() - lastUpdate >= intervalMillis;
    }

    /**
     * Registry for one application context: refs maps class names to refs, registered lists refs
     * in construction order, and applicationInstance caches the built application.
     */
    static public class Manager {
        private final ConcurrentHashMap<String, InjectingRef> refs = new ConcurrentHashMap<String, InjectingRef>();
        private final CopyOnWriteArrayList<InjectingRef> registered = new CopyOnWriteArrayList<InjectingRef>();
        private final Context context;
        private Class<? extends BaseApplication> applicationClass;
        private BaseApplication applicationInstance;
        private TokenVerification tokenVerification;

        private volatile boolean whileDestroy;

        public Manager(Context context) {
            super();
            this.context = context;
        }

        public TokenVerification getTokenVerification() {
            return tokenVerification;
        }

        /**
         * Stores the application once; a second call while one is held throws
         * IllegalStateException, so a Manager never holds two application objects.
         */
        public void checkApplicationInstance(BaseApplication application) {
            if(applicationInstance != null)
                throw new IllegalStateException();
            applicationInstance = application;
        }
        /**
         * Builds the application through get(applicationClass) when none is cached. The return
         * value is the field, not what get returned, so it is whatever checkApplicationInstance
         * stored while that object was built.
         */
        public BaseApplication getApplicationInstance() {
            if(applicationInstance != null)
                return applicationInstance;
            if(applicationClass == null)
                throw new IllegalStateException("Application class not defined");
            try {
                getManager(context).get(applicationClass);
                return applicationInstance;
            } catch (Exception e) {
                throw (RuntimeException)e;
            }
        }

        public void get(Class[] classes){
            for (Class cls : classes) {
                get(cls);
            }
        }

        /**
         * Picks the ref kind by type: Subsystem classes get SubsystemRef, BaseApplication classes
         * get ApplicationRef, and anything else gets ClassRef; Subsystem is checked first.
         */
        public <C> C get(Class<C> clazz) {
            boolean isApplication = BaseApplication.class.isAssignableFrom(clazz);
            // Every non-application lookup first makes sure the application exists, so a subsystem
            // built next can reach it.
            if(!isApplication)
                InjectingRef.getApplicationInstance(context);
            InjectingRef<?> ref = refs.get(clazz.getName());
            if(ref == null) {
                if(Subsystem.class.isAssignableFrom(clazz))
                    ref = new SubsystemRef(this, clazz);
                else if(isApplication)
                    ref = new ApplicationRef(this, clazz);
                else
                    ref = new ClassRef(this, clazz);
                // If two threads race, putIfAbsent keeps the first ref and both threads use it, so
                // each class name maps to exactly one ref.
                final InjectingRef<?> existing = refs.putIfAbsent(clazz.getName(), ref);
                if(existing != null)
                    ref = existing;
            }
            //noinspection unchecked
            return (C)ref.get(context);
        }

        public void destroyAll() {
            whileDestroy = true;
            // Walks from newest to oldest, so objects are destroyed in reverse order of their
            // refs' creation.
            for(int i = registered.size() - 1; i >= 0; --i) {
                final InjectingRef ref = registered.get(i);
                Injectable instance = ref.instance;
                if (instance != null) {
                    // Cleared before destroy, so the ref no longer hands out the object being torn
                    // down.
                    ref.instance = null;
                    ref.destroy(instance);
                    final String name = instance.getClass().getSimpleName();
                    BaseApplication.logInfo(name + " destroyed");
                    if (BaseApplication.IS_TEST)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BaseApplication.LUCY_ME_DEBUG).putExtra("event", REF_DESTROYED).putExtra("name", name));
                }
            }
            // These resets empty the Manager; removing it from the map makes the next getManager
            // build a new one.
            applicationInstance = null;
            refs.clear();
            registered.clear();
            whileDestroy = false;
            synchronized (map) {
                map.remove(context);
            }
        }
    }

    static public class ApplicationRef extends ClassRef {
        public final Manager manager;

        public ApplicationRef(Manager manager, Class type) {
            super(manager, type);
            this.manager = manager;
        }

        /**
         * Only the application this Manager holds may be destroyed; clearing the field lets a
         * later get build a new one.
         */
        public void destroyApplication(BaseApplication application) {
            if(manager.applicationInstance != application)
                throw new IllegalStateException();
            manager.applicationInstance = null;
            BaseApplication.TAG = "DMA:";
            super.destroy(application);
        }

        /**
         * Builds the application, then runs preConfigure, createSubsystems, configure and
         * postConfigure in that order. When the crash-handler flag is on, the application first
         * becomes the default uncaught-exception handler.
         */
        @Override
        public BaseApplication init(Context context) {
            BaseApplication application = (BaseApplication)super.init(context);
            if (FeatureFlags.ENABLE_CRASH_HANDLER)
                Thread.setDefaultUncaughtExceptionHandler(application);
            application.preConfigure();
            application.createSubsystems();
            application.configure();
            application.postConfigure();
            return application;
        }

        /**
         * Routes the generic destroy to destroyApplication, so the identity check and the field
         * reset always apply.
         */
        @Override
        public void destroy(Injectable application) {
            destroyApplication((BaseApplication)application);
        }
    }

    /**
     * Builds instances of a concrete class by reflection from a constructor that takes a Context.
     */
    static public class ClassRef extends InjectingRef {
        public final Class type;

        public ClassRef(Manager manager, Class type) {
            super(manager);
            this.type = type;
        }

        /**
         * Uses the public (Context) constructor. If that constructor is not public and a
         * getInstance(Context) method exists, that method is used instead. Any failure throws,
         * with its cause.
         */
        @Override
        public Injectable create(Context context) {
            try {
                final Constructor declaredConstructor = type.getDeclaredConstructor(Context.class);
                if(!Modifier.isPublic(declaredConstructor.getModifiers())) {
                    if(hasGetInstanceMethod()) {
                        return (Injectable) type.getDeclaredMethod("getInstance", Context.class).invoke(type, context);
                    }
                }
                return (Injectable) declaredConstructor.newInstance(context);
            } catch (Exception e) {
                String message = "Failed to create " + type.getName();
                throw new IllegalStateException(message, e);
            }
        }

        /**
         * True only when type itself declares getInstance(Context); getDeclaredMethod does not
         * find inherited methods.
         */
        public final boolean hasGetInstanceMethod() {
            try {
                type.getDeclaredMethod("getInstance", Context.class);
                return true;
            } catch (NoSuchMethodException e) {
                return false;
            }
        }
    }

    static public class SubsystemRef extends ClassRef {
        public SubsystemRef(Manager manager, Class type) {
            super(manager, type);
        }

        /**
         * After the subsystem is built, it is added to its application and then injected; this
         * runs inside the ref's lock, before get returns it.
         */
        @Override
        public Subsystem init(Context context) {
            Subsystem subsystem = (Subsystem)super.init(context);
            subsystem.application.addSubsystem(subsystem);
            subsystem.application.inject(subsystem);
            return subsystem;
        }
    }

    /**
     * Builds a new instance; in the shown code it is called only from init, inside the ref's lock.
     */
    public abstract T create(Context context);
    /**
     * Default teardown just forgets the instance.
     */
    public void destroy(T instance){
        this.instance = null;
    }

    /**
     * Double-checked locking: the unlocked read covers the common already-built case, and the
     * second read under the lock ensures only one thread calls init per ref.
     */
    public final T get(Context context) {
        T instance = this.instance;
        if(instance == null) {
            synchronized (this) {
                instance = this.instance;
                if(instance == null)
                    instance = init(context);
            }
        }
        return instance;
    }

    public T init(Context context) {
        // Creation always receives the application context, never the caller's own context.
        T instance = create(context.getApplicationContext());
        this.instance = instance;
        BaseApplication.logInfo("@Injector " + instance.getName() + " created");
        if (BaseApplication.IS_TEST)
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BaseApplication.LUCY_ME_DEBUG).putExtra("event", REF_CREATED).putExtra("name", instance.getName()));
        return instance;
    }

    /**
     * Normalizes to the application context first, so every component of the same app shares one
     * Manager, which is created on first request.
     */
    public static Manager getManager(Context context) {
        synchronized(map) {
            context = context.getApplicationContext();
            Manager manager = map.get(context);
            if(manager == null)
                map.put(context, manager = new Manager(context));
            return manager;
        }
    }
}
