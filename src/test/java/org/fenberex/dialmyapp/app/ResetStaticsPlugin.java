package org.fenberex.dialmyapp.app;

import androidx.work.impl.WorkManagerImpl;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.HawkFacade;

import java.lang.reflect.Field;

import dialer.OutgoingCallReceiver;

import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric keeps one class loader for every test of an SDK, so process-wide singletons outlive
 * a test: before each test's application is created, drop those of WorkManager (its database
 * stays open for an earlier test's tasks still ending: closed, they would throw) and NetConnection,
 * BaseApplication's file logger, AutoStartHelper's preferences and the default EventBus (a worker
 * still waiting when its test ended stays registered on it), and forget the outgoing call an earlier
 * test placed, the activities an earlier test left alive, its SMS verification and its Hawk store.
 */
public class ResetStaticsPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field logger = BaseApplication.class.getDeclaredField("logger");
            logger.setAccessible(true);
            logger.set(null, null);
            Field autoStartPreferences = AutoStartHelper.class.getDeclaredField("sharedPreferences");
            autoStartPreferences.setAccessible(true);
            autoStartPreferences.set(null, null);
            Field hawk = Hawk.class.getDeclaredField("hawkFacade");
            hawk.setAccessible(true);
            hawk.set(null, new HawkFacade.EmptyHawkFacade());
            Field verification = DmaVerificationBySmsProvider.class.getDeclaredField("instance");
            verification.setAccessible(true);
            verification.set(null, verification.getType().getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        NetConnection.instance = null;
        OutgoingCallReceiver.outgoingCallHandled = false;
        BaseApplication.removeLogsCallback();
        AppAwareActivity.activities.clear();
    }
}
