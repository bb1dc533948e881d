package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import device.DeviceIdProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.MobileNetworkUtils;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.PrefetchManager;

import dialer.PrivateInfoCollector;
import auth.AuthTokenUtils;
import telcel.TelcelTokenUtils;

public class PhonePlugin extends SubscribePlugin {

    private static final int SEND_SMS_ON_PERMISSION = 127;
    private static final int GET_STATE_ON_PERMISSION = 1121;

    public final PhoneStateTracker phoneStateTracker = new PhoneStateTracker();
    public PhoneManager phoneManager;
    public PrefetchManager prefetchManager;
    public NetworkManager networkManager;
    public TelephonyManager telephonyManager;
    public MediaPlayer mediaPlayer = null;
    public MediaPlayer.OnCompletionListener soundEnd = null;
    public static volatile Boolean playingOrLoadingSound = false;
    public static final Object soundLock = new Object();

    public CordovaArgs pendingArgs=null;
    public CallbackContext callbackContext;

    @Override
    public ExecuteResult executeAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean deferred) throws JSONException {
        this.callbackContext = callbackContext;
        if ("subscribe".equals(action)) {
            subscribeCallback = callbackContext;
            final JSONObject result = new JSONObject();
            try {
                result.put("state", new JSONObject(phoneStateTracker.getLastStates()));
                result.put("info", getPhoneInfo());
            } catch (JSONException ignored) {
            }
            sendEvent(result);
            return ExecuteResult.ASYNC;
        } else if ("getPhoneInfo".equals(action)) {
            callbackContext.success(getPhoneInfo());
            return ExecuteResult.SYNC;
        } else if ("sendSms".equals(action)) {
            this.pendingArgs = args;
            if (cordova.hasPermission(Manifest.permission.SEND_SMS)) {
                sendSms(pendingArgs);
            } else {
                cordova.requestPermissions(this, SEND_SMS_ON_PERMISSION, new String[]{Manifest.permission.SEND_SMS});
            }
            return ExecuteResult.SYNC;
        } else if (action.equals("getLocation")) {
            //deleted
            BaseApplication.logInfo("functionality of action getLocation was deleted");
            return ExecuteResult.SYNC;
        } else if (action.equals("setCustomInterceptors")) {
            Map<String, Interceptor> interceptorMap = new HashMap<>();
            JSONArray interceptors = args.optJSONArray(0);

            if (interceptors == null || interceptors.length() <= 0) {
                return ExecuteResult.SYNC;
            }

            for (int i = 0; i < interceptors.length(); i++) {
                JSONObject interceptor = interceptors.getJSONObject(i);
                String phoneNumber = interceptor.optString("phoneNumber", "");
                Interceptor intent = Interceptor.fromString(interceptor.optString("intent", ""));
                interceptorMap.put(phoneNumber, intent);
            }
            DMAController.setCustomInterceptionNumbers(cordova.getActivity(), interceptorMap);
            return ExecuteResult.SYNC;
        } else if (action.equals("updateEmergencyPhones")) {
            //deleted
            BaseApplication.logInfo("functionality of action updateEmergencyPhones was deleted");
            return ExecuteResult.SYNC;
        } else if ("endCall".equals(action)) {
            phoneManager.endCall();
            return ExecuteResult.SYNC;
        } else if ("answerCall".equals(action)) {
            phoneManager.answerCall();
            return ExecuteResult.SYNC;
        } else if ("callNumber".equals(action)) {
            if (deferred) {
                doCallNumber(args);
            } else {
                return ExecuteResult.UI_SYNC;
            }
        } else if ("isInRoaming".equals(action)) {
            callbackContext.success(String.valueOf(networkManager.ifInRoaming()));
            return ExecuteResult.SYNC;
        } else if ("hasPermission".equals(action)) {
            String permission = args.optString(0);
            callbackContext.success(String.valueOf(cordova.hasPermission(permission)));
            return ExecuteResult.SYNC;
        } else if ("getPermissions".equals(action)) {
            String[] permissions = toStringArray(args.optJSONArray(0));
            cordova.requestPermissions(this, GET_STATE_ON_PERMISSION, permissions);
            return ExecuteResult.ASYNC;
        } else if ("playSound".equals(action)) {
            synchronized (soundLock) {
                BaseApplication.logInfo("playSound called, action=" + action);
                if (mediaPlayer != null ) {
                    boolean reset = args.optBoolean(2);
                    if ((mediaPlayer.isPlaying() || playingOrLoadingSound) && reset == false) {
                        BaseApplication.logInfo("playSound called reject, as either mediaPlayer isPlaying or loadingSound, action=" + action);
                        return ExecuteResult.SYNC;
                    }
                }

                String uri = args.optString(0);
                final boolean inCallAudio = args.optBoolean(1);
                playingOrLoadingSound = true;
                mediaPlayer = new MediaPlayer();
                soundEnd = null;
                prefetchManager.getData(uri, new ITypedCallback() {
                    @Override
                    public void onError(int code, String message) {
                        playingOrLoadingSound = false;
                    }

                    @Override
                    public void onSucceed(Object data) {
                        InputStream stream = ((InputStream) data);
                        if (stream == null) {
                            playingOrLoadingSound = false;
                            return;
                        }
                        try {
                            mediaPlayer.setDataSource(((FileInputStream) stream).getFD());
                            if (inCallAudio) {
                                final AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
                                final boolean isSpeaker = audioManager.isSpeakerphoneOn();
                                final int defaultMode = audioManager.getMode();
                                AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build();
                                mediaPlayer.setAudioAttributes(audioAttributes);
                                if (isWiredHeadsetOn(audioManager)) {
                                    BaseApplication.logInfo("audioManager set MODE_IN_CALL");
                                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                                } else {
                                    BaseApplication.logInfo("audioManager set MODE_IN_COMMUNICATION");
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                }

                                audioManager.setSpeakerphoneOn(false);

                                final SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
                                final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                                final SensorEventListener sensorEventListener = new SensorEventListener() {
                                    private int rangeState = -1;

                                    public void onSensorChanged(SensorEvent event) {
                                        BaseApplication.logInfo("SensorEvent received accuracy=" + event.accuracy + " values=" + event.values[0]);

                                        if (isWiredHeadsetOn(audioManager)) {
                                            return;
                                        }
                                        if (event.values[0] < sensor.getMaximumRange()) {
                                            if (rangeState != 0) {
                                                rangeState = 0;
                                                BaseApplication.logInfo("SensorEvent range change to near");
                                                audioManager.setSpeakerphoneOn(false);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                    AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                                                    BaseApplication.logInfo("got AudioDeviceInfo[]=" + audioDevices.length);
                                                    if (audioDevices.length > 0) {
                                                        AudioDeviceInfo info = audioDevices[0];
                                                        setCommunicationDeviceType(application, info.getType());
                                                    } else {
                                                        setCommunicationDeviceType(application, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                                                    }
                                                }
                                            }
                                        } else if (rangeState != 1) {
                                            BaseApplication.logInfo("SensorEvent Range changed to far");
                                            BaseApplication.logInfo("changing to speaker");
                                            rangeState = 1;
                                            audioManager.setSpeakerphoneOn(true);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                setCommunicationDeviceType(application, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                                            }
                                        }
                                    }

                                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                    }
                                };
                                sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);

                                mediaPlayer.setOnCompletionListener(soundEnd = new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        if (sensorManager != null) {
                                            sensorManager.unregisterListener(sensorEventListener);
                                        }
                                        audioManager.setMode(defaultMode);
                                        audioManager.setSpeakerphoneOn(isSpeaker);
                                        if (stream != null) {
                                            try {
                                                stream.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } else {
                                mediaPlayer.setVolume(1.0f, 1.0f);
                                stream.close();
                            }
                            mediaPlayer.prepare();
                            mediaPlayer.setLooping(false);
                            mediaPlayer.start();
                            playingOrLoadingSound = false;
                        } catch (Exception e) {
                            if (soundEnd != null) {
                                soundEnd.onCompletion(mediaPlayer);
                            }
                            playingOrLoadingSound = false;
                            e.printStackTrace();
                        }
                    }
                });
            }
            return ExecuteResult.SYNC;
        } else if ("stopSound".equalsIgnoreCase(action)) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying() && soundEnd != null) {
                    soundEnd.onCompletion(mediaPlayer);
                }
                mediaPlayer.stop();
            }
            return ExecuteResult.SYNC;
        } else if ("askNotificationPermission".equals(action)) {
            boolean allowNotification = args.optBoolean(0);
            final String positiveSettings = args.optString(1);
            final String negativeSettings = args.optString(2);
            final String title = args.optString(3);
            PhoneUtils.askNotificationPermission(phoneManager, cordova.getActivity(), allowNotification, positiveSettings, negativeSettings, title);
            return ExecuteResult.SYNC;
        } else if ("getAuthToken".equals(action)) {
            callbackContext.success(AuthTokenUtils.getAuthToken(this.application));
            return ExecuteResult.SYNC;
        } else if ("getAuthTokenExpiration".equals(action)) {
            callbackContext.success(AuthTokenUtils.getAuthTokenExpiration(this.application)+"");
            return ExecuteResult.SYNC;
        } else if ("isAuthTokenExpired".equals(action)) {
            callbackContext.success(AuthTokenUtils.isAuthTokenExpired(this.application,0L)+"");
            return ExecuteResult.SYNC;
        } else if ("refreshAuthToken".equals(action)) {
            InjectingRef.getManager(this.application).getTokenVerification();
            callbackContext.success(AuthTokenUtils.getAuthTokenExpiration(this.application)+"");
            return ExecuteResult.ASYNC;
        } else if ("externalEncryptPhoneNumber".equals(action)) {
            InjectingRef.getManager(this.application).getTokenVerification();
            callbackContext.error(-1);
            return ExecuteResult.SYNC;
        } else if ("isMultipleSIMActive".equalsIgnoreCase(action)) {
            boolean isMultipleSIM = false;
            TelecomManager telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
            List<PhoneAccountHandle> handles = telecomManager.getCallCapablePhoneAccounts();
            if (handles != null && handles.size() > 1) {
                isMultipleSIM = true;
            }
            if (isMultipleSIM) {
                callbackContext.success("true");
            } else {
                callbackContext.success("false");
            }
            return ExecuteResult.SYNC;
        } else if ("getMultipleSIMActive".equalsIgnoreCase(action)) {
            JSONObject json = new JSONObject();

            TelecomManager telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
            List<PhoneAccountHandle> handles = telecomManager.getCallCapablePhoneAccounts();
            if (handles != null && handles.size() > 1) {
                try {
                    SubscriptionManager subscriptionManager = (SubscriptionManager) application.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

                    JSONArray arr = new JSONArray();
                    for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                        JSONObject jsonSIM = new JSONObject();
                        jsonSIM.put("displayName", subscriptionInfo.getDisplayName());
                        jsonSIM.put("simSlotIndex", subscriptionInfo.getSimSlotIndex() + 1);
                        arr.put(jsonSIM);
                    }
                    json.put("SIMs", arr);
                } catch (Exception e) {
                    BaseApplication.logInfo("exception during retrieving the SIM card information: " + e);
                }
            }
            callbackContext.success(json);
            return ExecuteResult.SYNC;
        }
        return ExecuteResult.WRONG;
    }

    public static boolean isWiredHeadsetOn(AudioManager audioManager) {
        return hasWiredHeadset(audioManager);
    }

    public static int getNetworkTypeOf(PhonePlugin plugin, TelephonyManager telephonyManager) {
        return plugin.getNetworkType(telephonyManager);
    }

    public static boolean hasWiredHeadset(AudioManager audioManager) {
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        BaseApplication.logInfo("got AudioDeviceInfo[]");
        boolean hasWired = false;
        for (int i = 0; i < audioDevices.length; i++) {
            if (audioDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || audioDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || audioDevices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                BaseApplication.logInfo("find wiredHeadset!!!");
                hasWired = true;
            } else {
                BaseApplication.logInfo("find device type: " + audioDevices[i].getType() + ", id: " + audioDevices[i].getProductName());
            }
        }
        return hasWired;
    }

    public static void setCommunicationDeviceType(Context context, Integer type) {
        boolean requestResult;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();

        for (AudioDeviceInfo device : devices) {
            if (device.getType() == type) {
                requestResult = audioManager.setCommunicationDevice(device);
                BaseApplication.logInfo("result change to device type " + type + " = " + requestResult);
            }
        }
    }

    public static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }

        String[] strings = new String[array.length()];

        for (int i = 0; i < strings.length; ++i) {
            strings[i] = array.optString(i);
        }

        return strings;
    }

    public void doCallNumber(CordovaArgs args) {
        String phoneNumber = args.optString(0);
        boolean outgoing = args.optBoolean(1);
        boolean incoming = args.optBoolean(2);
        boolean withCall = args.optBoolean(3);
        int from = args.optInt(4);

        phoneManager.dialNumberInternal(phoneNumber, outgoing, incoming, withCall, from);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            telephonyManager.listen(phoneStateTracker,
                    PhoneStateListener.LISTEN_CALL_STATE |
                    PhoneStateListener.LISTEN_DATA_ACTIVITY |
                    PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            phoneStateTracker.updateFromManager(telephonyManager);
        } catch (Exception e) {
            BaseApplication.logInfo("Exception in TelephonyManager listener: " + e);
        }
    }

    public final int getNetworkType(TelephonyManager telephonyManager) {
        return telephonyManager == null
                ? 0
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? telephonyManager.getDataNetworkType()
                    : telephonyManager.getNetworkType();
    }

    public final JSONObject getPhoneInfo() {
        JSONObject result = new JSONObject();
        try {
            PrivateInfoCollector dt = phoneManager.getDialerTask(false);
            JSONObject deviceInfo = new JSONObject();
            try {
                deviceInfo.put("id", DeviceIdProvider.getDeviceId(application));
                deviceInfo.put("softwareVersion", telephonyManager.getDeviceSoftwareVersion());
            } catch (SecurityException e) {
                BaseApplication.logInfo("getDeviceId not possible to call, as READ_PHONE_STATE is not granted, continue without it");
            }
            deviceInfo.put("number", phoneManager.getPhoneNumber());
            if (application.getConfiguration().shouldDiscoverTelcelPhoneNumberOverWebPage()) {
                deviceInfo.put("telcelToken", TelcelTokenUtils.getTelcelToken(this.application));
            }
            Set<String> numbers = dt.getPhoneNumbers();
            deviceInfo.put("guessNumber", numbers.isEmpty() ? null : numbers.iterator().next());
            result.put("device", deviceInfo);

            JSONObject networkInfo = new JSONObject();
            networkInfo.put("countryISO", telephonyManager.getNetworkCountryIso());
            networkInfo.put("operator", telephonyManager.getNetworkOperator());
            networkInfo.put("operatorName", telephonyManager.getNetworkOperatorName());
            try {
                int networkType = getNetworkType(telephonyManager);
                networkInfo.put("type", networkType);
            } catch (SecurityException e) {
                BaseApplication.logInfo("getNetworkType(preparePhoneInfo) not possible to call, as READ_PHONE_STATE is not granted, continue without it");
            }
            networkInfo.put("cellId", MobileNetworkUtils.getCellId(application));
            result.put("network", networkInfo);
            JSONObject simInfo = new JSONObject();
            simInfo.put("countryISO", telephonyManager.getSimCountryIso());
            simInfo.put("operator", telephonyManager.getSimOperator());
            simInfo.put("operatorName", telephonyManager.getSimOperatorName());
            result.put("sim", simInfo);
            result.put("me", dt.toJson(true, application));
        } catch (JSONException ignored) {
            // ignore
        }
        return result;
    }

    public final void sendSms(CordovaArgs args) {
        String phoneNumber = args.optString(0);
        String message = args.optString(1);
        phoneManager.sendSms(phoneNumber, message);
    }

    @Override
    public void onDestroy() {
        try {
            telephonyManager.listen(phoneStateTracker, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            BaseApplication.logInfo("Exception in TelephonyManager listener: " + e);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SEND_SMS_ON_PERMISSION) {
            for (int r:grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
            sendSms(pendingArgs);
        }

        if (requestCode == GET_STATE_ON_PERMISSION) {
            for (int r:grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    callbackContext.error("NOK");
                    return;
                }
            }
            callbackContext.success("OK");
        }
    }


        @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class PhoneStateTracker extends PhoneStateListener {
        public final Map callStates = new HashMap();
        public final Map lastStates = new HashMap();

        @Override
        public synchronized void onCallStateChanged(int state, String incomingNumber) {
            callStates.put("callState", state);
            callStates.put("incomingNumber", incomingNumber);
            notifyIfChanged();
        }

        @Override
        public synchronized void onDataConnectionStateChanged(int state, int networkType) {
            callStates.put("dataConnectionState", state);
            callStates.put("networkType", networkType);

            notifyIfChanged();
        }

        public synchronized void updateFromManager(TelephonyManager telephonyManager) {
            callStates.put("callState", telephonyManager.getCallState());
            callStates.put("dataConnectionState", telephonyManager.getDataState());
            try {
                callStates.put("networkType", getNetworkTypeOf(PhonePlugin.this, telephonyManager));
            } catch (SecurityException e) {
                BaseApplication.logInfo("getNetworkType(init) not possible to call, as READ_PHONE_STATE is not granted, continue without it");
            }
            callStates.put("dataActivity", telephonyManager.getDataActivity());
        }

        @Override
        public synchronized void onDataActivity(int dataActivity) {
            callStates.put("dataActivity", dataActivity);
            notifyIfChanged();
        }

        @Override
        public synchronized void onDataConnectionStateChanged(int state) {
            callStates.put("dataConnectionState", state);
            notifyIfChanged();
        }

        public final synchronized void notifyIfChanged() {
            if (callStates.equals(lastStates)) {
                return;
            }

            lastStates.clear();
            lastStates.putAll(callStates);

            if (subscribeCallback != null) {
                sendEvent(new JSONObject(lastStates));
            }
        }

        public Map getLastStates() {
            return lastStates;
        }
    }
}
