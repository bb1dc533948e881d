/*
 * Connects the web page's OTP actions to the DmaVerificationBySmsProvider singleton for
 * requesting, confirming and clearing SMS phone verification. initialize must run first, since it
 * sets application and builds verificationCallback, the one listener handed to the provider. Each
 * provider event is reported through whichever CallbackContext the latest non-clear action stored,
 * so a later request takes over replies meant for an earlier one.
 */
package org.fenberex.dialmyapp.webview;

import android.text.TextUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;

public class VerificationSmsPlugin extends SubscribePlugin {
	public CallbackContext callbackContext;
	public DmaVerificationBySmsProvider.OnVerificationCallbackClass verificationCallback;
	public BaseApplication application;

	@Override
	public ExecuteResult executeAction(String action, CordovaArgs args, CallbackContext callback, boolean deferred) {
		// Clearing is answered synchronously, so it leaves the stored callback alone and pending
		// OTP events still reach the earlier caller.
		if (!"clearSmsVerifiedPhoneNumber".equals(action))
			this.callbackContext = callback;
		if ("requestOtp".equals(action)) {
			String phone = args.optString(0);
			boolean doInBg = args.optBoolean(1);
			DmaVerificationBySmsProvider.getInstance().verifyPhoneNumber(application, phone, verificationCallback, doInBg);
			return ExecuteResult.ASYNC;
		} else if ("confirmOtp".equals(action)) {
			String otp = args.optString(0);
			if (TextUtils.isEmpty(otp)) {
				// An empty OTP never reaches the provider; it fails through the same path as
				// provider errors, with code 13.
				verificationCallback.onVerificationFailed(13, "OTP is empty, should be filled");
			} else {
				DmaVerificationBySmsProvider.getInstance().confirmOtpCode(otp);
			}
			return ExecuteResult.ASYNC;
		} else if ("clearSmsVerifiedPhoneNumber".equals(action)) {
			boolean doInBg = args.optBoolean(0);
			DmaVerificationBySmsProvider.clearSmsVerifiedPhoneNumber(application, doInBg);
			return ExecuteResult.SYNC;
		} else if ("startWaitOtp".equals(action)) {
			return ExecuteResult.ASYNC;
		}
		return ExecuteResult.WRONG;
	}

	/**
	 * A JSONException while filling the object is ignored and the object is returned as is.
	 */
	public final JSONObject prepareOtpJson(String otp) {
        JSONObject json = new JSONObject();
        try {json.put("otp", otp);} catch (JSONException e) {
        }
        return json;
	}

    public final JSONObject prepareErrorJson(int errCode, String errMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("errCode", errCode);
            json.put("errMsg", errMsg);
        } catch (JSONException e) {
        }
        return json;
    }

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		application = InjectingRef.getApplicationInstance(webView.getContext());
		// Fills this plugin's injected fields from the application graph before any action can
		// run.
		application.inject(this);
		verificationCallback = new DmaVerificationBySmsProvider.OnVerificationCallbackClass() {
			@Override
			public void onStartWaitingSms() {
				super.onStartWaitingSms();
				// Each event checks for a stored callback because the provider may report before
				// any action has stored one. The three success replies take different shapes: a
				// fixed string, the bare code, or a JSON object with an otp key.
				if (callbackContext != null) callbackContext.success("onStartWaitingSms");
			}

			@Override
			public void onVerificationCompleted(String otpCode) {
				if (callbackContext != null) callbackContext.success(otpCode);
			}

			@Override
			public void onVerificationFailed(int errorCode, String errorMessage) {
				if (callbackContext != null) callbackContext.error(prepareErrorJson(errorCode, errorMessage));
			}

			@Override
			public void onCodeReceived(String otpCode) {
				super.onCodeReceived(otpCode);
				if (callbackContext != null) callbackContext.success(prepareOtpJson(otpCode));
			}
		};
	}
}
