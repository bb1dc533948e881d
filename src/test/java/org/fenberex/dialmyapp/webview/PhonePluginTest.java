package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import auth.AuthTokenUtils;
import dialer.AbstractCallReceiver;
import stubs.StandInRule;
import stubs.StandInServer;
import telcel.TelcelTokenUtils;

import org.fenberex.dialmyapp.activities.PopupActivity;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.configuration.ConfigurationDefault;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhonePluginTest.RecordingTelecom.class, UiPluginTest.Sms.class, PhonePluginTest.Player.class})
public class PhonePluginTest extends PluginTest {
    /** Robolectric's player; while broken, preparing fails as it does for a damaged file. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        static boolean broken;

        @Implementation
        protected void prepare() {
            if (broken)
                throw new IllegalStateException("damaged file");
            super.prepare();
        }
    }

    /** Robolectric's telecom service, counting the calls answered and ended. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        static int answered, ended;

        @Implementation
        protected void acceptRingingCall() {
            answered++;
        }

        @Implementation
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    @Rule
    public final StandInRule standIn = new StandInRule();
    ShadowTelephonyManager telephony;

    @Before
    public void start() {
        telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("334020");
        telephony.setSimOperator("334020");
        startWebView("PhonePlugin");
        RecordingTelecom.answered = RecordingTelecom.ended = 0;
    }

    @Test
    public void subscribeSendsTheStateAndInfoThenEachChange() throws Exception {
        Answers events = call("subscribe");
        JSONObject first = events.json();
        assertEquals(TelephonyManager.CALL_STATE_IDLE, first.getJSONObject("state").getInt("callState"));
        assertEquals("334020", first.getJSONObject("info").getJSONObject("network").getString("operator"));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        JSONObject ringing = events.json();
        assertEquals(TelephonyManager.CALL_STATE_RINGING, ringing.getInt("callState"));
        assertEquals("5551234", ringing.getString("incomingNumber"));
    }

    @Test
    public void phoneInfoTellsTheSimNumbersCellAndTelcelToken() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(RequestSendPrivateInfoHelper.DMA_SEND_PRIVATE_INFO, true).commit();
        telephony.setLine1Number("+525511112222");
        telephony.setAllCellInfo(Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(4321).build()).build()));
        Field configuration = BaseApplication.class.getDeclaredField("configuration");
        configuration.setAccessible(true);
        configuration.set(InjectingRef.getApplicationInstance(context), new ConfigurationDefault() {
            @Override
            public boolean shouldDiscoverTelcelPhoneNumberOverWebPage() {
                return true;
            }
        });

        JSONObject info = call("getPhoneInfo").json();
        JSONObject device = info.getJSONObject("device");
        assertEquals("+525511112222", device.getString("guessNumber"));
        assertEquals(TelcelTokenUtils.getTelcelToken(context), device.getString("telcelToken"));
        assertEquals(36, device.getString("telcelToken").length());
        assertEquals(4321, info.getJSONObject("network").getInt("cellId"));
        assertEquals("334020", info.getJSONObject("sim").getString("operator"));
        assertEquals("+525511112222", info.getJSONObject("me").getJSONArray("phoneNumbers").getString(0));
    }

    @Test
    public void customInterceptorsReachTheCallReceiver() throws Exception {
        String intent = new Intent().setComponent(new ComponentName(context, PopupActivity.class)).toUri(Intent.URI_INTENT_SCHEME);
        call("setCustomInterceptors", new JSONArray().put(new JSONObject().put("phoneNumber", "*321").put("intent", intent))).ok();
        Interceptor interceptor = AbstractCallReceiver.loadInterceptors(context).get("*321");
        assertEquals(PopupActivity.class.getName(), interceptor.getIntent().getComponent().getClassName());
        assertNull(interceptor.getSimCountryIso());
        // an empty list sets nothing: the numbers set before stay
        call("setCustomInterceptors", new JSONArray()).ok();
        assertTrue(AbstractCallReceiver.loadInterceptors(context).containsKey("*321"));
    }

    @Test
    public void smsCallsAndRoaming() throws Exception {
        call("sendSms", "5551234", "hello").ok();
        answerPermissions(127, true);
        assertEquals(List.of("hello"), shadowOf(UiPluginTest.Sms.manager).getLastSentMultipartTextMessageParams().getParts());

        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        call("callNumber", "5551234", true, false, true, 2).ok();
        Intent dialled = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialled.getAction());
        assertEquals("tel:5551234", dialled.getDataString());
        assertEquals("5551234", InjectingRef.getApplicationInstance(context).get(PhoneManager.class).pendingNumber.get());
        call("answerCall").ok();
        call("endCall").ok();
        assertEquals(1, RecordingTelecom.answered);
        assertEquals(1, RecordingTelecom.ended);

        assertEquals("false", call("isInRoaming").ok());
        telephony.setIsNetworkRoaming(true);
        assertEquals("true", call("isInRoaming").ok());
        call("getLocation").ok();
        call("updateEmergencyPhones").ok();
    }

    @Test
    public void permissionsTokensAndSims() throws Exception {
        assertEquals("false", call("hasPermission", Manifest.permission.READ_CONTACTS).ok());
        Answers asked = call("getPermissions", new JSONArray().put(Manifest.permission.READ_CONTACTS));
        answerPermissions(1121, false);
        assertEquals("\"NOK\"", asked.error());
        asked = call("getPermissions", new JSONArray().put(Manifest.permission.READ_CONTACTS));
        answerPermissions(1121, true);
        assertEquals("OK", asked.ok());
        assertEquals("true", call("hasPermission", Manifest.permission.READ_CONTACTS).ok());

        assertEquals("true", call("isAuthTokenExpired").ok());
        long expiration = System.currentTimeMillis() + 3600_000;
        new PreferencesHolder(context).putString(AuthTokenUtils.AUTH_TOKEN, "token-1");
        new PreferencesHolder(context).putLong(AuthTokenUtils.AUTH_TOKEN_EXPIRATION, expiration);
        assertEquals("token-1", call("getAuthToken").ok());
        assertEquals(String.valueOf(expiration), call("getAuthTokenExpiration").ok());
        assertEquals("false", call("isAuthTokenExpired").ok());
        assertEquals(String.valueOf(expiration), call("refreshAuthToken").ok());
        assertEquals("-1", call("externalEncryptPhoneNumber").error());

        assertEquals("false", call("isMultipleSIMActive").ok());
        assertEquals(0, call("getMultipleSIMActive").json().length());
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        for (String id : new String[]{"sim1", "sim2"})
            telecom.registerPhoneAccount(PhoneAccount.builder(new PhoneAccountHandle(new ComponentName(context, PopupActivity.class), id), id)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Telcel").buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("AT&T").buildSubscriptionInfo());
        assertEquals("true", call("isMultipleSIMActive").ok());
        JSONArray sims = call("getMultipleSIMActive").json().getJSONArray("SIMs");
        assertEquals("AT&T", sims.getJSONObject(1).getString("displayName"));
        assertEquals(2, sims.getJSONObject(1).getInt("simSlotIndex"));

        call("askNotificationPermission", true, "Settings", "Later", "End calls from the page?").ok();
        assertTrue(InjectingRef.getApplicationInstance(context).getPreferences().getBoolean("can_use_notification_listener", false));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anInCallSoundGoesToTheEarpieceUntilItEnds() throws Exception {
        standIn.server.handle("/sounds/ding.mp3", exchange -> StandInServer.answer(exchange, 200, "audio/mpeg", new byte[]{1, 2, 3}));
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setSpeakerphoneOn(true);
        String url = "http://" + standIn.httpHost() + "/sounds/ding.mp3";
        PhonePlugin phone = (PhonePlugin) plugin;
        // a sound the player cannot read does not keep the next one out
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        call("playSound", url, false, false).ok();
        StandInRule.waitFor("the unreadable sound", () -> !PhonePlugin.playingOrLoadingSound);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        call("playSound", url, true, false).ok();
        StandInRule.waitFor("the sound", () -> phone.mediaPlayer.isPlaying());
        MediaPlayer player = phone.mediaPlayer;
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(player).getAudioAttributes().getVolumeControlStream());
        call("playSound", url, false, false).ok();
        assertSame("refused while one plays", player, phone.mediaPlayer);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player.isPlaying());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        // stopped while it plays, or failing to prepare: the audio and the sensor are given back all the same
        SensorManager sensors = context.getSystemService(SensorManager.class);
        call("playSound", url, true, true).ok();
        StandInRule.waitFor("the second sound", () -> phone.mediaPlayer.isPlaying());
        assertEquals("OK", call("stopSound").ok());
        assertFalse(phone.mediaPlayer.isPlaying());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        Player.broken = true;
        call("playSound", url, true, true).ok();
        StandInRule.waitFor("the damaged sound", () -> !PhonePlugin.playingOrLoadingSound);
        Player.broken = false;
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
