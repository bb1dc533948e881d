/*
 * Cordova plugin that routes web-layer actions by name. "ga" forwards page views and events to
 * GAManager, or sets its default tracking id. "post" sends an authenticated JSON POST through
 * NetConnection and answers from its callback. "get" returns the contents of a bundled asset, and
 * the two encryption actions return an id produced by EncryptionUtils. The "ga send" context is
 * stored in a field and later completed from EventBus events in processGAResponses, which is why
 * the plugin registers itself on the bus and unregisters in onStop.
 */
package org.fenberex.dialmyapp.rest;

import android.text.TextUtils;

import parser.JsonResponseHandler;

import net.HttpCallback;
import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.webview.PlatformPlugin;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HttpPlugin extends PlatformPlugin {

    public NetConnection netConnection;
	public GAManager gaManager;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        netConnection = NetConnection.getInstance(application);
    }

    /**
     * Holds the context of the latest "ga send" call; each new send replaces it, and
     * processGAResponses answers only that one.
     */
    public CallbackContext callbackContext;

	@Override
	public ExecuteResult executeAction(String action, CordovaArgs args, final CallbackContext callbackContext, boolean deferred) {
		if ("ga".equals(action)) {

            String op = args.optString(0);

            if ("send".equals(op)) {
                this.callbackContext = callbackContext;

                // The isRegistered check prevents a duplicate registration when "send" is called
                // repeatedly.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }

                String type = args.optString(1);
                if ("pageview".equals(type)) {
                    gaManager.trackPageView(args.optString(2));

                }
                else if ("event".equals(type)) {
                    // Arguments 2 to 6 are passed through in order; optString yields an empty
                    // string for any that are absent.
                    gaManager.trackEventWithDefaultId(args.optString(2),args.optString(3),args.optString(4),args.optString(5),args.optString(6));
                }
            }
            else if ("set".equals(op)) {
                // The key is matched case-insensitively, so "Tracking-ID" also works; the context
                // is completed synchronously with no callback.
                if ("tracking-id".equalsIgnoreCase(args.optString(1))) {
                    String newId = args.optString(2);
                    gaManager.setDefaultTrackingId(newId);
                }
                return ExecuteResult.SYNC;
            }
		}
		// POST data to api url
		else if ("post".equals(action)) {
            // Arguments are url, body object and an optional header object.
            String url = args.optString(0);
            JSONObject postData = args.optJSONObject(1);
            JSONObject headers = args.optJSONObject(2);


            HttpRequest request = new HttpRequest(HttpMethod.POST, url);
            request.setBody(postData.toString());
            request.setAuthenticated(true);
            request.setResponseHandler(new JsonResponseHandler());

            if (headers != null) {
                Iterator<String> iterator = headers.keys();
                while (iterator.hasNext()) {
                    String header = iterator.next();
                    // With a null fallback, keys that optString cannot resolve are skipped rather
                    // than sent as empty headers.
                    String value = headers.optString(header,null);
                    if (value != null)
                        request.addHeader(header,value);
                }
            }

            request.setCallback(new HttpCallback() {
                @Override
                public void onSuccess(HttpResponse response) {

                    // A null body resolves the call with success() and no payload; otherwise the
                    // JSON object is returned as is.
                    JSONObject result = (JSONObject) response.getBody();
                    if (result == null)
                        callbackContext.success();
                    else
                        callbackContext.success(result);
                }

                @Override
                public void onFailure(Exception e) {
                    callbackContext.error(e.getMessage());
                }
            });

            // The request completes later on the callback, so this branch falls through to the
            // ASYNC return.
            netConnection.executeWithCallback(request);
		}
		else if ("get".equals(action)) {
            String path = args.optString(0);
            JSONObject params = args.optJSONObject(1);

            InputStream is = StreamUtils.openAsset(cordova.getActivity(),path);
            // If the asset cannot be opened, no callback is invoked even though SYNC is returned.
            if (is != null) {
                callbackContext.success(StreamUtils.getStreamContents(is));
            }
            return ExecuteResult.SYNC;
        }

        else if ("encryption".equalsIgnoreCase(action)) {
            String appId = args.optString(0);
            String deviceId = args.optString(1);
            String tempId = null;
            try {
                // Any exception is only printed, so a failure reaches the caller as success() with
                // no payload, the same as an empty result.
                tempId = EncryptionUtils.encrypt(appId,deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(tempId))
                callbackContext.success();
            else callbackContext.success(tempId);
        }

        else if ("encryption2".equalsIgnoreCase(action)) {
            String appId = args.optString(0);
            String deviceId = args.optString(1);
            String tempId = null;
            try {
                // Same flow as "encryption" but uses the random-IV variant, so repeated calls with
                // equal input can return different ids.
                tempId = EncryptionUtils.encryptWithRandomIv(appId,deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(tempId))
                callbackContext.success();
            else callbackContext.success(tempId);
        }

        // Reached by "ga send", post, both encryption actions and any unknown action, all of which
        // leave the context open from the plugin's view.
        return ExecuteResult.ASYNC;
	}

    @Override
    public void onStop() {
        // Pairs with the registration made on "ga send"; it runs before super.onStop().
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void processGAResponses(GAManager.GAManagerSendEvent event) {

        // The outer catch swallows any Throwable, so a failure while answering never propagates
        // back onto the EventBus delivery.
        try {
            JSONObject tempObj = new JSONObject();
            try {
                tempObj.put("data", event.getPayload());
                tempObj.put("url", event.getUrl());
                tempObj.put("response", event.getResponse());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Events arriving before any "ga send" are dropped. Otherwise the same {data, url,
            // response} object goes to success or error depending on the event's flag.
            if (callbackContext != null) {
                if (event.getSuccess())
                    callbackContext.success(tempObj);
                else callbackContext.error(tempObj);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
