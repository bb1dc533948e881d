package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UiPluginTest.Sms.class)
public class VerificationSmsPluginTest extends PluginTest {
    static final String NUMBER = "+525512345678";

    /** The SMS as the phone delivers it to the apps. */
    void receiveSms(String from, String text) {
        com.android.internal.telephony.gsm.SmsMessage.SubmitPdu pdu =
                com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, text, System.currentTimeMillis());
        byte[] withoutCenter = new byte[pdu.encodedMessage.length + 1];
        System.arraycopy(pdu.encodedMessage, 0, withoutCenter, 1, pdu.encodedMessage.length);
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{withoutCenter}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCodeSentBySmsComesBackAndConfirmsTheNumber() throws Exception {
        startWebView("VerificationSmsPlugin");
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS);
        assertEquals("onStartWaitingSms", call("requestOtp", NUMBER, false).ok());
        String sms = String.join("", shadowOf(UiPluginTest.Sms.manager).getLastSentMultipartTextMessageParams().getParts());
        assertEquals(NUMBER, shadowOf(UiPluginTest.Sms.manager).getLastSentMultipartTextMessageParams().getDestinationAddress());
        String code = sms.substring(DmaVerificationBySmsProvider.SMS_TEXT.length());

        Answers waiting = call("startWaitOtp");
        receiveSms("+5511999999999", "another text");
        receiveSms(NUMBER, sms);
        assertEquals(code, waiting.json().getString("otp"));

        assertEquals(2, new JSONObject(call("confirmOtp", "000000".equals(code) ? "111111" : "000000").error()).getInt("errCode"));
        assertEquals(code, call("confirmOtp", code).ok());
        PreferencesHolder preferences = InjectingRef.getApplicationInstance(context).getPreferences();
        assertEquals(NUMBER, preferences.getString(DmaVerificationBySmsProvider.VERIFIED_PHONE_NUMBER, null));

        Answers cleared = call("clearSmsVerifiedPhoneNumber", false);
        assertNull(preferences.getString(DmaVerificationBySmsProvider.VERIFIED_PHONE_NUMBER, null));
        assertEquals("OK", cleared.ok());
    }

    @Test
    public void anEmptyCodeOrAMissingPermissionFails() throws Exception {
        startWebView("VerificationSmsPlugin");
        JSONObject empty = new JSONObject(call("confirmOtp", "").error());
        assertEquals(13, empty.getInt("errCode"));
        assertEquals("OTP is empty, should be filled", empty.getString("errMsg"));
        assertEquals(DmaVerificationBySmsProvider.ERROR_SMS_NOT_SENT, new JSONObject(call("requestOtp", NUMBER, true).error()).getInt("errCode"));
    }
}
