package org.fenberex.dialmyapp.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;

import app.resources.DrawableIds;
import app.resources.StringIds;

public class ProcessPushDataWorker extends Worker {

    public ProcessPushDataWorker(Context context, WorkerParameters params) {
        super(context, params);

    }

    @Override
    public Result doWork() {
        try {
            String intentString = getInputData().getString("intentString");
            BaseApplication.logInfo("ProcessPushDataWorker, intent=" + intentString);

            if (intentString != null) {
                Intent intent = Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);
                BaseApplication application = InjectingRef.getApplicationInstance(getApplicationContext());
                if (application == null) {
                    BaseApplication.logInfo("ApplicationInstance is NULL");
                }

                if (intent != null && intent.getAction() != null) {
                    String action = intent.getAction();

                    switch (action) {
                        case "wellKnownSendUpdateAction": {
                            trySendWellKnownUpdate(application);
                            break;
                        }
                        case "bloomerSendUpdateAction": {
                            trySendBloomerUpdate(application);
                            break;
                        }
                        case "userDataSendUpdateAction": {
                            trySendUserDataUpdate(application);
                            break;
                        }
                        case "appConfigUpdateAction": {
                            trySendAppConfigUpdate(application);
                            break;
                        }
                        case "forceUpdateProfiles": {
                            forceUpdateProfiles(application, intent);
                            break;
                        }
                    }
                } else {
                    BaseApplication.logInfo("Error: Intent is NOT ready!");
                }
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            BaseApplication.logError("cannot ProcessPushDataWorker " + e.getLocalizedMessage());
        }
        return Result.success();
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        BaseApplication.logInfo("ProcessPushDataWorker foreground info async");
        return Futures.immediateFuture(createForegroundInfo());
    }

    public ForegroundInfo createForegroundInfo() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(getApplicationContext(), InjectingRef.RINGER_ALARM_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }

        Notification notification = builder
                .setContentTitle(getApplicationContext().getString(StringIds.updating))
                .setContentText("")
                .setSmallIcon(DrawableIds.dma_transparent_icon)
                .setWhen(System.currentTimeMillis())
                .build();

        return new ForegroundInfo(91, notification);
    }

    public final void trySendWellKnownUpdate(BaseApplication application) {
        BaseApplication.logInfo("ProcessPushDataWorker: start wellKnownManagerTrySendUpdate");
        WellknownManager reporter = InjectingRef.getManager(application).get(WellknownManager.class);
        if (reporter != null) {
            reporter.reportIfForced(true);
        }
    }

    public final void trySendBloomerUpdate(BaseApplication application) {
        BaseApplication.logInfo("ProcessPushDataWorker: start bloomerManagerTrySendUpdate");
        BloomerManager reporter = InjectingRef.getManager(application).get(BloomerManager.class);
        if (reporter != null) {
            reporter.requestUpdate();
        }
    }

    public final void trySendUserDataUpdate(BaseApplication application) {
        BaseApplication.logInfo("ProcessPushDataWorker: start userDataManagerTrySendUpdate");
        UserDataManager reporter = InjectingRef.getManager(application).get(UserDataManager.class);
        if (reporter != null) {
            reporter.reportIfForced(true);
        }
    }

    public final void trySendAppConfigUpdate(BaseApplication application) {
        BaseApplication.logInfo("ProcessPushDataWorker: start appConfigTrySendUpdate");
        ConfigurationDataManager reporter = InjectingRef.getManager(application).get(ConfigurationDataManager.class);
        if (reporter != null) {
            reporter.reportIfForced(true);
        }
    }

    public final void forceUpdateProfiles(BaseApplication application, Intent intent) {
        BaseApplication.logInfo("ProcessPushDataWorker: start forceUpdateProfiles");
        CompanyProfileManager apm = application.get(CompanyProfileManager.class);
        boolean full = intent.getBooleanExtra("full", false);
        if (intent.hasExtra("profiles")) {
            String profilesToUpdate = intent.getStringExtra("profiles");
            if (TextUtils.isEmpty(profilesToUpdate)) {
                BaseApplication.logInfo("ProcessPushDataWorker: profiles list to update is empty; stopping");
                return;
            }
            try {
                JSONArray profilesArr = new JSONArray(profilesToUpdate);
                BaseApplication.logInfo("ProcessPushDataWorker: number of profiles to update -> " + profilesArr.length());
                if (profilesArr.length() > 0) {
                    application.execute( () -> updateProfiles(apm, profilesArr, full));
                }
            } catch (Exception e) {
                BaseApplication.logInfo("ProcessPushDataWorker: errors in parsing profiles to update: " + e.getLocalizedMessage());
            }
        } else {
            BaseApplication.logInfo("ProcessPushDataWorker: no extras found for update specific profiles; Start checking all profiles!");
            application.execute(() -> updateAllProfiles(apm, full));
        }
        BaseApplication.logInfo("ProcessPushDataWorker end forceUpdateProfiles");
    }

    private static void updateProfiles(CompanyProfileManager apm, JSONArray profilesToUpdate, boolean full) {
        apm.updateProfilesWithFlags(profilesToUpdate, true, false, full);
    }

    private static void updateAllProfiles(CompanyProfileManager apm, boolean full) {
        apm.fullUpdate(null, full);
    }

}
