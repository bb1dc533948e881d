/*
 * Traces a wakeup from start to finish. BaseApplication.scheduleWakeup sets an alarm, firing its
 * PendingIntent starts WakeupService, and that service passes the intent to the subsystem named
 * when scheduling. Here that subsystem is the configuration manager, and its forced run posts one
 * report to the rule's server. Cancelling by the same name must then leave no alarm. StandInRule
 * supplies the server and the waitFor polling that the asynchronous report needs.
 */
package org.fenberex.dialmyapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DialMyAppWorkerTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class WakeupServiceTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aWakeupAlarmStartsTheServiceThatHandsItsIntentToTheNamedSubsystem() throws Exception {
        // The later check expects exactly one /phone.config record, so no configuration report may
        // have gone out before the alarm fires.
        BaseApplication application = DialMyAppWorkerTest.startWithNothingDue(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Bundle extras = new Bundle();
        // The "force" extra rides inside the alarm's intent, and the configuration report that
        // follows depends on it reaching the subsystem.
        extras.putBoolean("force", true);
        // One minute ahead, so the alarm lies in the future and its trigger time must come back
        // unchanged from the shadow.
        long when = System.currentTimeMillis() + 60000;

        application.scheduleWakeup("ConfigurationDataManager", when, extras);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(when, alarm.getTriggerAtMs());
        // Sending the PendingIntent plays the part of the alarm firing, but Robolectric only
        // records the service start, so the service is built and started by hand below.
        alarm.operation.send();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(WakeupService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 drive onStartCommand with the recorded intent.
        Robolectric.buildService(WakeupService.class, started).create().startCommand(0, 1);
        waitFor("the forced configuration report", () -> standIn.server.recorded("/phone.config").size() == 1);

        // Cancelling is static and keyed by the same subsystem name used to schedule.
        BaseApplication.cancelWakeup("ConfigurationDataManager", context);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
