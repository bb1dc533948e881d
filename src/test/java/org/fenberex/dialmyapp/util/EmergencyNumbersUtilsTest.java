package org.fenberex.dialmyapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class EmergencyNumbersUtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The device's list: the first subscription knows the first number, the second the rest. */
    private static void deviceKnows(String... numbers) {
        Map<Integer, List<EmergencyNumber>> bySubscription = new HashMap<>();
        for (int i = 0; i < numbers.length; i++)
            bySubscription.computeIfAbsent(Math.min(i, 1), k -> new ArrayList<>())
                    .add(new EmergencyNumber(numbers[i], "us", "", 0, Collections.emptyList(), 0, 0));
        ShadowTelephonyManager.setEmergencyNumberList(bySubscription);
    }

    private void start(int simState) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(simState);
    }

    @Test
    public void numbersCollectedWithASimAreKeptWhileTheSimIsPresent() {
        start(TelephonyManager.SIM_STATE_READY);
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        deviceKnows("911", "112", "911");

        assertEquals(new HashSet<>(Arrays.asList("911", "112")), EmergencyNumbersUtils.getEmergencyNumbers(context, false));
        deviceKnows("999");
        assertEquals(new HashSet<>(Arrays.asList("911", "112")), EmergencyNumbersUtils.getEmergencyNumbers(context, false));
        assertEquals(Collections.singleton("999"), EmergencyNumbersUtils.getEmergencyNumbers(context, true));
    }

    @Test
    public void withoutASimNumbersAreAskedEachTimeAndNeverKept() {
        start(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        deviceKnows("112");
        assertEquals(Collections.singleton("112"), EmergencyNumbersUtils.getEmergencyNumbers(context, true));

        deviceKnows("911");
        assertEquals(Collections.singleton("911"), EmergencyNumbersUtils.getEmergencyNumbers(context, true));
        // nothing was kept without a SIM, so the device is asked again
        assertEquals(Collections.singleton("911"), EmergencyNumbersUtils.getEmergencyNumbers(context, false));
    }

    @Test
    public void withoutThePhoneStatePermissionNothingIsCollected() {
        start(TelephonyManager.SIM_STATE_READY);
        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        deviceKnows("112");
        assertTrue(EmergencyNumbersUtils.getEmergencyNumbers(context, false).isEmpty());

        // once granted, the device's numbers are collected
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        deviceKnows("110", "112", "113");
        assertEquals(new HashSet<>(Arrays.asList("110", "112", "113")), EmergencyNumbersUtils.getEmergencyNumbers(context, false));
    }
}
