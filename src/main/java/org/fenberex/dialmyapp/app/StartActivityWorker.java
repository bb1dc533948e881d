package org.fenberex.dialmyapp.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.play.core.assetpacks.b0_2;
import com.google.android.play.core.assetpacks.c0_2;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URISyntaxException;

import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.XiaomiUtils;

import app.resources.DrawableIds;
import app.resources.StringIds;

import rm.m_2;

public class StartActivityWorker extends Worker {
    public Handler handler;

    public StartActivityWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        handler = new Handler(Looper.getMainLooper());
        rm.c_2.c().q(this);
        BaseApplication.logInfo("StartActivityWorker start");
        try {
            String activityIntentString = getInputData().getString("activityIntentString");
            BaseApplication.logInfo("StartActivityWorker, intent=" + activityIntentString);

            if (activityIntentString != null) {
                Intent intent = Intent.parseUri(activityIntentString, Intent.URI_INTENT_SCHEME);
                getApplicationContext().startActivity(intent);
                scheduleXiaomiCheck();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.logInfo("StartActivityWorker, repeat open Activity");
                        getApplicationContext().startActivity(intent);
                    }
                }, 1800);

            } else {
                rm.c_2.c().s(this);
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
            rm.c_2.c().s(this);
        } catch (Throwable e) {
            BaseApplication.logError("cannot startactivityworker " + e.toString());
            rm.c_2.c().s(this);
        }
        return Result.success();
    }

    public final void scheduleXiaomiCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runXiaomiCheck(StartActivityWorker.this);
            }
        }, 2500);
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        BaseApplication.logInfo("StartActivityWorker foreground info async");
        return Futures.immediateFuture(createForegroundInfo());
    }

    public ForegroundInfo createForegroundInfo() {
        BaseApplication.logInfo("StartActivityWorker foreground info");
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c0_2.a();
            builder = b0_2.a(getApplicationContext(), "org.fenberex.dialmyapp.app.ringer_channel");
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }

        Notification notification = builder
            .setContentTitle(getApplicationContext().getString(StringIds.app_name_notification))
            .setContentText("")
            .setSmallIcon(DrawableIds.dma_transparent_icon)
            .setWhen(System.currentTimeMillis())
            .build();
        return new ForegroundInfo(1, notification);
    }

    @m_2
    public void onEvent(ActivityStarted m) {
        BaseApplication.logInfo("StartActivityWorker open activity event received, stopping");
        handler.removeCallbacksAndMessages(null);
        rm.c_2.c().s(this);
    }

    public final void checkXiaomiRestriction() {
        try {
            XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(getApplicationContext());

            if (xiaomiUtils != null && xiaomiUtils.isAllowedDisplayRestrictionDetectedNotification(getApplicationContext())) {
                xiaomiUtils.startCheckingLong(getApplicationContext(), new XiaomiUtils.OnCheckPreLaunchFlagListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            xiaomiUtils.showNotificationXiaomiRestriction(getApplicationContext(), true);
                        }
                    }
                });
            }
        } catch (Exception e) {
            BaseApplication.logInfo("StartActivityWorker: checkXiaomiRunFromBgRestriction " + e.getLocalizedMessage());
        }
    }

    private static void runXiaomiCheck(StartActivityWorker worker) {
        worker.checkXiaomiRestriction();
    }



}
