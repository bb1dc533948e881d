package org.fenberex.dialmyapp.app;

import org.greenrobot.eventbus.EventBus;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URISyntaxException;

import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.XiaomiUtils;

import app.resources.DrawableIds;
import app.resources.StringIds;

import org.greenrobot.eventbus.Subscribe;

public class StartActivityWorker extends Worker {
    public Handler handler;

    public StartActivityWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        handler = new Handler(Looper.getMainLooper());
        EventBus.getDefault().register(this);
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
                EventBus.getDefault().unregister(this);
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
            BaseApplication.logError("cannot startactivityworker " + e.toString());
            EventBus.getDefault().unregister(this);
        }
        return Result.success();
    }

    public final void scheduleXiaomiCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runXiaomiCheck(StartActivityWorker.this);
                EventBus.getDefault().unregister(StartActivityWorker.this);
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
            builder = new Notification.Builder(getApplicationContext(), InjectingRef.RINGER_ALARM_CHANNEL_ID);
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

    @Subscribe
    public void onEvent(ActivityStarted event) {
        BaseApplication.logInfo("StartActivityWorker open activity event received, stopping");
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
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
