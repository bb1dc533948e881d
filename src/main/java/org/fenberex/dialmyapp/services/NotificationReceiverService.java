/*
 * Accepts posted and removed status-bar notifications and passes each straight to the base
 * service.
 */
package org.fenberex.dialmyapp.services;

import android.annotation.SuppressLint;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Suppresses lint's check on overriding abstract methods of the platform service.
 */
@SuppressLint("OverrideAbstract")
public class NotificationReceiverService extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }
}
