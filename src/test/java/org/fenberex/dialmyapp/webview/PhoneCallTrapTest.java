/*
 * Checks how the call-state plugin reports telephony changes to the page. Robolectric's shadow
 * telephony manager changes the call state, and each change arrives as a state name on the
 * callback of the most recent action. Each result keeps its callback open, so one callback
 * receives many results.
 */
package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTrapTest extends PluginTest {

    @Test
    public void everyCallStateReachesTheLatestCallbackWhichStaysOpen() throws Exception {
        startWebView("PhoneCallTrap");
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) web.getSystemService(Context.TELEPHONY_SERVICE));
        Answers first = call("onCall");
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // next returns the whole result rather than just its text, so keepCallback can be checked.
        PluginResult ringing = first.next(PluginResult.Status.OK);
        assertEquals("RINGING", ringing.getStrMessage());
        assertTrue(ringing.getKeepCallback());
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("OFFHOOK", first.ok());

        // any action, with any arguments, points the events at its own callback
        Answers second = call("whatever", 1, "x");
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("IDLE", second.ok());
        // Nothing more reached the first callback once the second one took over.
        assertTrue(first.results.isEmpty());
    }
}
