/*
 * Checks under Robolectric that the app declares exactly one notification listener service in its
 * own package, that it requires the bind-notification-listener permission, and that the service
 * can be created and bound. The main looper is idled first so that application start-up work has
 * run before the package manager is queried.
 */
package org.fenberex.dialmyapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.NotificationListenerService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverServiceTest {
    @Test
    public void theListenerIsDeclaredForTheSystemOnlyAndBinds() {
        Context context = RuntimeEnvironment.getApplication();
        // Runs ten simulated seconds of queued main-thread work, so tasks posted during start-up
        // are finished before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // setPackage limits the query to this app's services, so listeners from other packages
        // cannot change the count of one.
        Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(bind, 0);
        assertEquals(1, found.size());
        assertEquals(NotificationReceiverService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, found.get(0).serviceInfo.permission);

        NotificationReceiverService service = Robolectric.buildService(NotificationReceiverService.class, bind).create().bind().get();
        // onBind gets the intent with an explicit component, and a non-null binder shows that the
        // listener answers the bind.
        assertNotNull(service.onBind(bind.setComponent(new ComponentName(context, NotificationReceiverService.class))));
    }
}
