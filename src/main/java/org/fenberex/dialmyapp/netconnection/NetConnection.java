/*
 * Adapts the app's HttpRequest model to RestRequest calls on a shared RESTClient and converts the
 * results back into HttpResponse. getInstance lazily creates one process-wide instance. buildCall
 * maps the method, target, parameters, headers and flags, and each execute or run method builds
 * its call through it. executeSync sends with executeSafely and runSync with executeWithRetry, and
 * both return null on any exception. executeAsync sends without a result, and executeWithCallback
 * passes a JSON result or an error to the request's callback.
 */
package org.fenberex.dialmyapp.netconnection;

import android.content.Context;

import http.CommonHttpResponse;

import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;
import org.fenberex.dialmyapp.util.ITypedCallback;

public final class NetConnection extends DiscoverableSubsystem {
    
    public static Object lock = new Object();
    public static volatile NetConnection instance;
    public RESTClient restClient;
    /**
     * restClient is resolved once here and shared by every call that this instance builds.
     */
    public NetConnection(Context context) {
        super(context, "NetConnection");
        restClient = application.get(RESTClient.class);
    }

    /**
     * Double-checked locking: the volatile field is read once outside the lock and again inside
     * it, so racing threads create only one instance. The context of the first call is used, and
     * later contexts are ignored.
     */
    public static NetConnection getInstance (Context context) {
        NetConnection netConnection = instance;
        if (netConnection == null) {
            synchronized (NetConnection.lock) {
                netConnection = instance;
                if (netConnection == null) {
                    instance = new NetConnection(context);
                    return instance;
                }
            }
        }
        return netConnection;
    }


    public final RestRequest buildCall(HttpRequest httpRequest) {
        // Any method other than POST is sent as GET.
        RestRequest.HttpMethod httpMethod = httpRequest.getMethod() == HttpMethod.POST ? RestRequest.HttpMethod.POST : RestRequest.HttpMethod.GET;

        RestRequest call;
        // Precedence: a full URI first, then a path with the pinning flag, then a plain path.
        // A foreign (external) URL gets no "android" parameter.
        if (httpRequest.getUri() != null && httpRequest.isExternal())
            call = new RestRequest(httpMethod, httpRequest.getUri(), httpRequest.getResponseHandler(), restClient);
        else if (httpRequest.getUri() != null)
            call = restClient.createCallForUri(httpMethod, httpRequest.getUri(), httpRequest.getResponseHandler());
        else if (httpRequest.getChecked() != null)
            call = restClient.createCallChecked(httpMethod, httpRequest.getPath(), httpRequest.getResponseHandler(), httpRequest.getChecked());
        else
            call = restClient.createCall(httpMethod, httpRequest.getPath(), httpRequest.getResponseHandler());

        // Null or empty parameter and header maps are skipped; otherwise every entry is copied
        // onto the call unchanged.
        if (httpRequest.getParameters() != null && !httpRequest.getParameters().isEmpty()) {
            for (String key : httpRequest.getParameters().keySet()) {
                String value = httpRequest.getParameters().get(key);
                call.addParameter(key, value);
            }
        }

        if (httpRequest.getHeaders() != null && !httpRequest.getHeaders().isEmpty()) {
            for (String key : httpRequest.getHeaders().keySet()) {
                String value = httpRequest.getHeaders().get(key);
                call.addHeader(key, value);
            }
        }

        // Retries need both the retry flag and a non-immediate request; otherwise the RestRequest
        // keeps its default retry count.
        if (httpRequest.isRetryEnabled() && !httpRequest.isImmediate()) {
            call.setMaxRetries(RestRequest.BACKOFF_STEPS);
        }

        // Compression stays on unless the request turns it off.
        if (!httpRequest.isCompressionEnabled()) {
            call.disableCompression();
        }

        if (httpRequest.isAuthenticated()) {
            call.setCredentials(restClient.getDefaultCredentials());
        }
        // JSON encoding only adds the Content-Type header; the body itself is set by the caller
        // methods.
        if (httpRequest.isJsonEncoded()) {
            call.addHeader("Content-Type", "application/json; charset=UTF-8");
        }
        call.setAnonymous(httpRequest.isAnonymous());
        call.setLongTimeout(httpRequest.isLongTimeout());
        call.setFollowRedirects(httpRequest.isFollowRedirects());
        call.setCacheable(httpRequest.isCacheable());

        return call;
    }

    /**
     * Header names are lowercased, so "Content-Type" is stored as "content-type", and a null name
     * is stored under the empty key. A null commonResponse yields status -1 with empty headers and
     * no response text, but the parsed body and URI are still kept.
     */
    public final HttpResponse toResponse(CommonHttpResponse commonResponse, Object responseBody, String uri) {
        if (commonResponse != null) {
            Map<String, ?> respHeaders = commonResponse.response.getHeaders();

            if (respHeaders != null && !respHeaders.isEmpty()) {
                Map<String, String> headers = new HashMap<>();

                for (String key : respHeaders.keySet()) {
                    if (key == null) {
                        headers.put("", commonResponse.response.getHeader(key));
                    } else {
                        headers.put(key.toLowerCase(), commonResponse.response.getHeader(key));
                    }
                }

                return new HttpResponse(commonResponse.getResponseCode(), headers, responseBody, uri, commonResponse.getResponseText());
            } else {
                return new HttpResponse(commonResponse.getResponseCode(), new HashMap<String, String>(), responseBody, uri, commonResponse.getResponseText());
            }
        }
        return new HttpResponse(-1, new HashMap<String, String>(), responseBody, uri);
    }

    /**
     * Differs from runSync only in sending through executeSafely instead of executeWithRetry. The
     * response handler parses the result before conversion, and any exception from building,
     * sending or parsing returns null.
     */
    public HttpResponse executeSync(HttpRequest httpRequest) {
        try {
            RestRequest restRequest = buildCall(httpRequest);
            if (httpRequest.getBody() != null) {
                restRequest.setBody(httpRequest.getBody());
            }

            CommonHttpResponse commonHttpResponse = restRequest.executeSafely();

            return toResponse(commonHttpResponse, httpRequest.getResponseHandler().parse(commonHttpResponse), restRequest.getUri().toString());
        } catch (Exception e) {
            BaseApplication.logInfo("get sync response e=" + e.getMessage());
            return null;
        }
    }

    public void executeAsync(HttpRequest httpRequest) {
        RestRequest restRequest = buildCall(httpRequest);
        if (httpRequest.getBody() != null) {
            restRequest.setBody(httpRequest.getBody());
        }
        restRequest.sendAsync();
    }

    /**
     * The body goes through setJsonBody here, unlike the other senders, which use setBody.
     */
    public void executeWithCallback(final HttpRequest request) {
        RestRequest call = buildCall(request);

        if (request.getBody() != null) {
            call.setJsonBody(request.getBody());
        }
        call.setCallback(new ITypedCallback() {
            public void handleResult(JSONObject object) {
                // The success result is cast to JSONObject and wrapped with status 0, no headers
                // and no URI.
                HttpResponse response = new HttpResponse(0, null, object, null);
                request.getCallback().onSuccess(response);
            }

            @Override
            public void onError(int code, String message) {
                // The error code and message are folded into the exception text passed to
                // onFailure.
                request.getCallback().onFailure(new Exception("Error in request. Error code=" + code + " errorMessage=" + message));
            }

            @Override
            public void onSucceed(Object object) {
                handleResult((JSONObject) object);
            }
        });

        call.sendAsync();
    }

    /**
     * Run this request on the same thread. This method should only be used outside the main thread
     * @param httpRequest - request model
     */
    public HttpResponse runSync(HttpRequest httpRequest) {
        try {
            RestRequest restRequest = buildCall(httpRequest);
            if (httpRequest.getBody() != null) {
                restRequest.setBody(httpRequest.getBody());
            }

            CommonHttpResponse commonHttpResponse = restRequest.executeWithRetry();

            return toResponse(commonHttpResponse, httpRequest.getResponseHandler().parse(commonHttpResponse), restRequest.getUri().toString());
        } catch (Exception e) {
            BaseApplication.logInfo("run sync task exception e=" + e.getMessage());
            return null;
        }
    }

    /**
     * Delegates to RestRequest.uploadFile with the shared client and the request's file and file
     * name, returning its string unchanged.
     */
    public String resolveUrl(HttpRequest httpRequest) {
        return RestRequest.uploadFile(restClient, httpRequest.getFile(), httpRequest.getFileName());
    }
}
