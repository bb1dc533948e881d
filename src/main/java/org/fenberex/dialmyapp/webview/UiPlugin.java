/*
 * Carries actions from the web page's script bridge to native Android screen work: toasts, window
 * title and icon, popups, profile and chat screens, links, activity launches, SMS sending and
 * package checks. For actions that touch the UI, executeAction returns UI_SYNC on a call without
 * deferred set and does the work only on a call with deferred set. ASYNC results leave the
 * callback to be answered later from a UI-thread task, a broadcast receiver, an event or a
 * permission result. The shared callbackContext field hands the callback of the latest openProfile
 * or sendSms call to onEvent, sendSmsNow and onRequestPermissionResult, so a newer such call
 * replaces an older pending one.
 */
package org.fenberex.dialmyapp.webview;

import inbox.PushMessage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.resources.ViewIds;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.MapsActivity;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.activities.PopupActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.util.AppUtils;
import org.fenberex.dialmyapp.util.HawkHelper;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.util.SmsUtils;

import app.company.CompanyProfile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UiPlugin extends PlatformPlugin {
	public CompanyProfileManager companyProfileManager;
	
	public MessageManager messageManager;
	
	public IconManager iconManager;
	
	/**
	 * Set only for openProfile and sendSms, and read after executeAction has returned, when the
	 * profile event or the permission result arrives.
	 */
	public CallbackContext callbackContext;
	/**
	 * SMS parameters are kept here rather than passed along because sending may wait for the
	 * permission dialog and then run from onRequestPermissionResult.
	 */
	public String smsBody = "";
	public String smsRecipient = "";
	public String smsLocale = "";
	
	@Override
	public ExecuteResult executeAction(String action, CordovaArgs args, final CallbackContext callback, boolean deferred) throws JSONException {
		if ("openProfile".equals(action) || "sendSms".equals(action))
			callbackContext = callback;
		if ("makeToast".equals(action)) {
			// A toast needs the UI, so the first pass only reports UI_SYNC and the message is read
			// and shown on the deferred pass.
			if(!deferred)
				return ExecuteResult.UI_SYNC;
            
			String message = args.getString(0);
			boolean isLong = args.getBoolean(1);
			Toast.makeText(application, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		} else if ("setWindowTitle".equals(action)) {
			if(!deferred)
				return ExecuteResult.UI_SYNC;
			final String title = args.getString(0);
			cordova.getActivity().setTitle(title);
		} else if ("setWindowIcon".equals(action)) {
			String url = args.getString(0);
			// Not gated on deferred: the bitmap is fetched through iconManager and the callback
			// succeeds only after the icon is actually set, hence ASYNC.
			iconManager.getData(url, new ITypedCallback<Bitmap>() {
				@Override
				public void onSucceed(final Bitmap bitmap) {
					onBitmapLoaded(bitmap);
				}

				public void onBitmapLoaded(final Bitmap bitmap) {
					// Action bar views may only be changed on the UI thread, so the icon update is
					// posted there.
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cordova.getActivity().getSupportActionBar().setIcon(new BitmapDrawable(application.getResources(), bitmap));
							callback.success();
						}
					});
				}
			});
			return ExecuteResult.ASYNC;
		} else if ("openNotification".equals(action)) {
			if(!deferred)
				return ExecuteResult.UI_SYNC;
			JSONObject push = args.optJSONObject(0);
			PushMessage pMsg = new PushMessage(messageManager, push);
			PopupActivity.showPopup(companyProfileManager, pMsg);
		} else if ("openProfile".equals(action)) {
			// The result comes back through onEvent, which unregisters after the first
			// ProfileEvent, so each openProfile call listens for one event.
			EventBus.getDefault().register(this);
			final String profileID = args.optString(0);
			final boolean readOnly = args.optBoolean(1);
			final boolean isCallExpected = args.optBoolean(2);
			int shareFlag = args.optInt(3);
			String phoneNumber = args.optString(4);
			ViewProfileActivity.openProfileUrlWithCallback(companyProfileManager, profileID, readOnly, isCallExpected, shareFlag, phoneNumber);
			return ExecuteResult.ASYNC;
		} else if ("openChat".equals(action)) {
			if(!deferred)
				return ExecuteResult.UI_SYNC;
			final String companyID = args.optString(0);
			ViewChatActivity.openChatFor(companyProfileManager, companyID);
		} else if ("openLink".equals(action)) {
			if(!deferred)
				return ExecuteResult.UI_SYNC;
			openLink(args);
		} else if ("showAppAbout".equals(action)) {
			if(!deferred)
				return ExecuteResult.UI_SYNC;
			final String appTop = args.optString(0);
			final String appBottom = args.optString(1);
			((AppAwareActivity)cordova.getActivity()).showAbout(appTop, appBottom);
		} else if ("deviceReady".equals(action)) {
			// Hides the loading progress bar once the page reports ready; a layout without that
			// view gives null and the step is skipped.
			final ProgressBar bar = (ProgressBar) cordova.getActivity().findViewById(ViewIds.progress1);
			try {
				if (bar != null) {
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PlatformWebViewClient.resetShowProgress();
								bar.setVisibility(View.GONE);
						}
					});

				}
			} catch (Throwable th) {
				BaseApplication.logInfo("progressbar failed " + th.getMessage());
			}
			return ExecuteResult.SYNC;
		} else if("startActivity".equals(action)) {
			// Three launch paths: a SEND intent gets the callback passed along, MapsActivity is
			// answered by a broadcast receiver when coordinates are selected, and any other intent
			// is started on the deferred pass.
			String systemAction = args.optJSONObject(0).optString("action");
			String className = args.optJSONObject(0).optString("class");

			if (!TextUtils.isEmpty(systemAction) && systemAction.equals("android.intent.action.SEND")) {
				application.startActivity(args.optJSONObject(0), callback);
				return ExecuteResult.ASYNC;
			} else if (!TextUtils.isEmpty(className) && className.equals(MapsActivity.class.getName())) {
				application.startActivity(args.optJSONObject(0));
				UIPluginBroadcastReceiver broadcastReceiver = new UIPluginBroadcastReceiver(application, callback);
				IntentFilter intentFilter = new IntentFilter(MapsActivity.ACTION_COORDINATES_SELECTED);
				// From Android 13 on, the receiver is registered as not exported so broadcasts
				// from other apps do not reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					application.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				else
					application.registerReceiver(broadcastReceiver, intentFilter);
				return ExecuteResult.ASYNC;
			} else {
				if(!deferred)
					return ExecuteResult.UI_SYNC;
				application.startActivity(args.optJSONObject(0));
			}
		} else if ("debugEvent".equals(action)) {
			String msg = args.optString(0);
			application.debugBroadcast(msg);
			return ExecuteResult.SYNC;
		} else if ("addProfileToAddressBook".equals(action)) {
			JSONObject json = args.optJSONObject(0);
			String profileIdToAdd = json.getString("profile");
			if (profileIdToAdd == null) {
				callback.error(1);
				return ExecuteResult.ASYNC;
			}
			return ExecuteResult.SYNC;
		} else if ("removeProfileFromAddressBook".equals(action)) {
			JSONObject json = args.optJSONObject(0);
			String profileIdToRemove = json.getString("profile");
			JSONObject command = new JSONObject();
			command.put("action", "phone.profile.linkage");
			command.put("sub-action", "remove");
			JSONArray profileArray = new JSONArray();
			profileArray.put(profileIdToRemove);
			command.put("profiles", profileArray);
			return ExecuteResult.SYNC;
		} else if ("sendSms".equals(action)) {
			JSONObject json = args.optJSONObject(0);
			// getString throws JSONException when body, to or locale is missing, and that
			// exception leaves executeAction before anything is sent.
			smsBody = json.getString("body");
			smsRecipient = json.getString("to");
			smsLocale = json.getString("locale");
			// With the permission already granted the SMS goes at once; otherwise request code 127
			// routes the user's answer to onRequestPermissionResult.
			if(cordova.hasPermission(Manifest.permission.SEND_SMS)) {
				sendSmsNow();
			} else {
				cordova.requestPermissions(this, 127, new String[]{Manifest.permission.SEND_SMS});
			}
			return ExecuteResult.ASYNC;
		} else if ("checkPackageInstalled".equals(action)) {
			JSONObject object = args.optJSONObject(0);
			String packageName = object.getString("package");
			// The reply is the string "true" or "false", not a boolean, sent from the UI thread.
			application.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				if(AppUtils.isPackageInstalled(application, packageName)) {
					callback.success("true");
				} else {
					callback.success("false");
				}
				}
			});
			return ExecuteResult.ASYNC;
		} else {
			// These three actions are matched ignoring case, unlike every action above.
			if ("getPackageName".equalsIgnoreCase(action)) {
				JSONObject object = new JSONObject();
				object.put("packageName", BaseApplication.getPackageForNetwork(application));
				callback.success(object);
				return ExecuteResult.SYNC;
			} else if ("getHawkPreference".equalsIgnoreCase(action)) {
                callback.success(HawkHelper.getJson(args.optString(0), application));
                return ExecuteResult.SYNC;
            } else if ("openWebView".equalsIgnoreCase(action)) {
                String url = args.getString(0);
                // An empty URL opens nothing but still returns SYNC without calling the callback.
                if (url != null && !url.isEmpty()) {
                    application.startActivity(SimpleWebViewActivity.createIntent(application, url));
                }
                return ExecuteResult.SYNC;
            }
        }
		// Reached both for unknown actions and after the deferred pass of the UI actions that do
		// not return inside their branch, such as makeToast, openChat and openLink.
		return ExecuteResult.WRONG;
	}

	/**
	 * Chooses one of four ways to show a link. A configured link handler takes precedence when
	 * argument 4 is set. Otherwise an external link goes to a system viewer, a native link goes to
	 * NotificationActivity, and any other link loads in this web view. Example: isExternal true
	 * with isNative false still takes the external branch, because it is tested first.
	 */
	public final void openLink(CordovaArgs args) {
		String url = args.optString(0);
		boolean isExternal = args.optBoolean(1);
		String title = args.optString(2);
		boolean isNative = args.optBoolean(3);
		boolean isHandledByLinkHandler = args.optBoolean(4);

		isNative |= isExternal;
		if (application.getConfiguration().getLinkHandler() != null && isHandledByLinkHandler) {
			application.getConfiguration().getLinkHandler().handleLink(Uri.parse(url));
			return;
		}

		Intent result = null;

		if (isExternal) {
			result = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (isNative) {
			// The title doubles as a key into the company profiles, so a matching profile also
			// supplies its logo as the icon extra.
			result = new Intent(application, NotificationActivity.class).putExtra("url", url);
			if (title != null) {
				result.putExtra("title", title);
				CompanyProfile cp = companyProfileManager.findProfileEntry(title);
				if (cp != null) {
					result.putExtra("icon", cp.getLogo());
				}
			}
		} else {
			// For an in-place load the action bar gets the title, and the matching company logo
			// once iconManager delivers it.
			if (!TextUtils.isEmpty(title)) {
				cordova.getActivity().getSupportActionBar().setTitle(title);
				CompanyProfile cp = companyProfileManager.findProfileEntry(title);
				if (cp != null) {
					iconManager.getData(cp.getLogo(), new ITypedCallback<Bitmap>() {
						@Override
						public void onSucceed(final Bitmap bitmap) {
							onBitmapLoaded(bitmap);
						}

						public void onBitmapLoaded(final Bitmap bitmap) {
							cordova.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									cordova.getActivity().getSupportActionBar().setIcon(new BitmapDrawable(application.getResources(), bitmap));
								}
							});
						}
					});
				}
			}
			webView.loadUrl(url);
		}

		if (result != null) {
			// The intents are started from the application context, not an activity, which
			// requires FLAG_ACTIVITY_NEW_TASK.
			result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			application.startActivity(result);
		}
	}
	/**
	 * Reads the fields stored by the sendSms action and reports success once SmsUtils.sendSMS
	 * returns.
	 */
	public final void sendSmsNow() {
		SmsUtils.sendSMS(application, smsRecipient, smsBody, smsLocale);
		callbackContext.success();
	}


	@Subscribe(sticky = false)
	public void onEvent(final ViewProfileActivity.ProfileEvent profileEvent){
		try {
			BaseApplication.logInfo("ProfileEvents received:" + profileEvent.getType());
			if(profileEvent.getType() == ViewProfileActivity.ProfileEvent.SUCCESS){
				callbackContext.success(1);
			}
			if(profileEvent.getType() == ViewProfileActivity.ProfileEvent.FAILURE){
				callbackContext.error(2);
			}
			EventBus.getDefault().unregister(this);
		} catch (Throwable th){
			BaseApplication.logInfo("exception in UiPlugin:" + th);
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// A single denied permission fails the whole request; if no result is denied, the loop
		// falls through and the stored SMS is sent. The request code is not checked.
		for(int r: grantResults) {
			if(r == PackageManager.PERMISSION_DENIED) {
				callbackContext.error("SEND_SMS denied");
				return;
			}
		}
		sendSmsNow();
	}
}
