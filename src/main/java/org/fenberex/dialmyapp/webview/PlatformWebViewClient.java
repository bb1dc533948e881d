/*
 * Bridges a Cordova WebView to the app by intercepting resource loads and navigations. Resource
 * requests lose their query and fragment, then are served from the well-known/asset store, zip
 * archives or the prefetch cache, falling back to the superclass. Navigations are routed by
 * prefix: shared-profile links, other service links, phone numbers, assets, store and external
 * links, and on one manufacturer mail links. Anything unmatched goes to the Cordova default. The
 * static showProgress flag is shared with other code, which clears it through resetShowProgress to
 * cancel the delayed progress bar and reload in onPageStarted.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.resources.FeatureFlags;
import app.resources.ViewIds;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class PlatformWebViewClient extends SystemWebViewClient {
    /**
     * Static, so one flag serves every client instance; onPageStarted sets it and the delayed
     * checks act only while it is still true.
     */
    public static boolean showProgress = false;
    public final Context context;
    /**
     * Field initializers run after super(), so this takes the engine the constructor passed to the
     * superclass; the constructor relies on that when it reads this.engine.
     */
    public SystemWebViewEngine engine = parentEngine;
    /**
     * Keys include the leading dot and are case-sensitive, so ".PNG" or ".jpeg" finds no type.
     */
    public final static Map<String, String> mimeTypes = new HashMap<String, String>();


    /**
     * WebView subclass that ignores network-state changes while its hosting WebViewActivity
     * reports itself stopped.
     */
    public static class MyWebView extends SystemWebView {
        public MyWebView(Context context) {
            super(context);
        }

        @Override
        public void setNetworkAvailable(final boolean networkUp) {
            try {
                // Only a WebViewActivity host is asked about its stopped state; any other context
                // passes the change straight through.
                if (getContext() instanceof WebViewActivity) {
                    final boolean isStopped = ((WebViewActivity) getContext()).isWebViewStopped();
                    if (!isStopped) {
                        super.setNetworkAvailable(networkUp);
                    }
                } else
                    super.setNetworkAvailable(networkUp);
            } catch (Throwable ignored) {
            }
        }

        public MyWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }


    static {
        mimeTypes.put(".js", "text/javascript");
        mimeTypes.put(".css", "text/css");
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".png", "image/png");
        mimeTypes.put(".jpg", "image/jpg");
        mimeTypes.put(".json", "application/json");
    }

    /**
     * None of these four managers is assigned in this class, yet the request and navigation paths
     * use them without null checks, so they must be set before the WebView issues requests.
     */
    public ZipCacheManager zipCacheManager;

    public PrefetchManager prefetchManager;
    public WellknownManager wellknownManager;
    public PhoneManager phoneManager;

    public PlatformWebViewClient(Context appContext, CordovaPreferences prefs) {
        super(new SystemWebViewEngine(new MyWebView(appContext), prefs));
        context = appContext;
        // Injection runs after context is set and before the view is wired, so the managers can be
        // filled before the first callback.
        InjectingRef.getApplicationInstance(appContext).inject(this);

        final SystemWebView view = (SystemWebView) this.engine.getView();
        // Registers this instance as the view's client, so both shouldInterceptRequest overloads
        // and shouldOverrideUrlLoading receive its traffic.
        view.setWebViewClient(this);
    }


    public final String getProfileFromUrl(String url) {
        final Uri u = Uri.parse(url);
        // Returns null when the query has no "profile" parameter.
        return u.getQueryParameter("profile");
    }

    public SystemWebViewEngine getEngine() {
        return engine;
    }

    public final String getMimeType(String url) {
        final int ix = url.lastIndexOf('.');

        if (ix != -1) {
            final String ext = url.substring(ix);
            return mimeTypes.get(ext);
        }

        return null;
    }

    public final WebResourceResponse createResponse(String mimeType, String encoding, InputStream stream) {
        final WebResourceResponse result = new WebResourceResponse(mimeType, encoding, stream);

        final Map<String, String> headers = new HashMap<String, String>();
        // Every response built here carries a wildcard CORS header, letting pages from any origin
        // read the served bytes.
        headers.put("access-control-allow-origin", "*");

        result.setResponseHeaders(headers);

        return result;
    }

    public final void storeCallIdAndCallServiceName(String url) {
        try {
            final Uri u = Uri.parse(url);
            final String callServiceNameFromUrl = u.getQueryParameter("callServiceName");
            final String callIdFromUrl = u.getQueryParameter("callId");

            BaseApplication.logInfo("storeCallIdAndCallServiceNameFromUrl: " + callServiceNameFromUrl + " " + callIdFromUrl);

            // Both values must be non-empty; storing only one would leave the two preference keys
            // out of step.
            if (TextUtils.isEmpty(callServiceNameFromUrl) || TextUtils.isEmpty(callIdFromUrl)) {
                BaseApplication.logInfo("storeCallIdAndCallServiceNameFromUrl: callId or name is empty; break");
                return;
            }

            final PreferencesHolder pHolder = new PreferencesHolder(context);
            pHolder.putString("callservice.callId", callIdFromUrl);
            pHolder.putString("callservice.name", callServiceNameFromUrl);
        } catch (Exception e) {
            BaseApplication.logInfo("storeCallIdAndCallServiceNameFromUrl: " + e.getLocalizedMessage());
        }
    }

    public final void handlePhoneUrl(String url) {
        final Uri u = Uri.parse(url);
        final String number = u.getQueryParameter("to");
        final String fingerprint = u.getQueryParameter("ph");
        BaseApplication.logInfo("phone number from query string:" + number);
        // The number is trimmed only when non-empty; a missing "to" is passed on as null, and the
        // "ph" fingerprint is passed as is, possibly null.
        InjectingRef.getManager(context).get(PhoneManager.class).setVerifiedUrlNumber(!TextUtils.isEmpty(number) ? number.trim() : number, fingerprint);
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Only the two standard profile pages get the delayed progress check.
        if (url.contains("standard.html?profile=") || url.contains("standard-modern.html?profile=")) {
            //show the progress bar if the page is still not loaded after 3 seconds
            showProgress = true;
            BaseApplication.logInfo("showProgress set to true");
            // A no-argument Handler uses the current thread's Looper, so both delayed runnables
            // run on the thread that delivered onPageStarted.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseApplication.logInfo("check showProgress in handler");
                        //check showProgress again, it may have been reset meanwhile
                        if (showProgress) {
                            BaseApplication.logInfo("check showProgress, result - still true");
                            // Assumes the WebView sits two levels below a RelativeLayout holding
                            // the progress bar; a different layout throws and is caught below.
                            final RelativeLayout layout = (RelativeLayout) view.getParent().getParent();

                            final ProgressBar pb = (ProgressBar) layout.findViewById(ViewIds.progress1);
                            pb.setVisibility(View.VISIBLE);

                            //reload webview for L
                            if (FeatureFlags.reloadStalledWebView) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //check again once more
                                        if (view != null && showProgress) {
                                            try {
                                                BaseApplication.logInfo("reloading webview");
                                                // Reloads the current URL only when the flag is
                                                // still set 500 ms after the bar appears, 3.5 s
                                                // after the page started.
                                                view.loadUrl(view.getUrl());
                                            } catch (Throwable t) {
                                            }
                                        }
                                    }

                                }, 500L);
                            }
                        }
                    } catch (Exception e) {
                        BaseApplication.logInfo("exception in progressBar:" + e.getMessage());
                    }
                }
            }, 3000L);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Newer callback form; it reduces the request to its URL string so both overloads share
        // one routing path.
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Strips the 7-character "unsafe:" prefix and routes again, so "unsafe:tel:123" is handled
        // as "tel:123".
        if (url.startsWith("unsafe:"))
            return shouldOverrideUrlLoading(view, url.substring(7));

        if (url.startsWith("https://links.service.example/") && url.contains("shareId")) {
            final BaseApplication appInstance = InjectingRef.getApplicationInstance(context);
            if (appInstance.getPreferences().getBoolean("allowToOpenSharedProfiles", false)) {
                final Uri u = Uri.parse(url);
                final String query = u.getEncodedQuery();
                // Keeps the encoded query but turns '+' into %20, so "shareId=a+b" becomes
                // "shareId=a%20b" on the profile URL.
                final String newUrl = "https://service.example/profile?" + query.replaceAll("\\+", "%20");

                BaseApplication.logInfo("Updated url to load profile: " + newUrl);

                ViewProfileActivity.loadSharedProfile(newUrl, context, null);
            } else {
                // When shared profiles are disallowed, the assistant profile opens with the
                // original link encoded in redirectTo.
                final String newUrl = "https://service.example/profile?profile=DialMyApp%20Assistant&sharedProfilesAreNotAllowed&redirectTo=" + Uri.encode(url);
                ViewProfileActivity.loadSharedProfile(newUrl, context, null);
            }
            return true;
        } else if (url.startsWith("https://links.service.example/")) {
            // Phone data and call-service data are recorded before the profile check, so they are
            // stored even when no profile is opened.
            handlePhoneUrl(url);
            storeCallIdAndCallServiceName(url);

            final String profile = getProfileFromUrl(url);
            final BaseApplication appInstance = InjectingRef.getApplicationInstance(context);

            if (appInstance.getPreferences().getBoolean("allowToOpenSharedProfiles", false)) {
                final CompanyProfileManager profMan = InjectingRef.getManager(appInstance).get(CompanyProfileManager.class);
                profMan.addSharedProfile(profile);
            }

            // With no profile parameter this branch does not return, and the link continues to the
            // later prefix checks and finally the superclass.
            if (!TextUtils.isEmpty(profile)) {
                final Intent intent = new Intent();
                intent.setClass(context, LoadProfileActivity.class);
                intent.putExtra("profile", profile);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                // Finishing an Activity context with CLEAR_TOP leaves LoadProfileActivity in
                // charge of the task.
                if (context instanceof Activity)
                    ((Activity) context).finish();
                return true;
            }
        }
        if (url.startsWith("tel:")) {
            final String title = url.substring(4);
            try {
                // The raw remainder, including any "xx:" prefix before the number, is kept as the
                // pending number.
                phoneManager.pendingNumber.set(title);

                String titleWithoutLang = title;
                // Drops everything up to the first colon, so "tel:en:+1 555" dials "+1 555".
                int i = title.indexOf(':');
                if (i != -1)
                    titleWithoutLang = title.substring(i + 1);
                String action = Intent.ACTION_CALL;
                // Without CALL_PHONE the dialer only opens pre-filled instead of calling.
                if (!PermissionUtils.checkPermissionGranted(context, Manifest.permission.CALL_PHONE)) {
                    action = Intent.ACTION_DIAL;
                }
                // Encoding first turns '+' into %2B and the space into '+', which then becomes
                // %20, so "+1 555" becomes "tel:%2B1%20555" and keeps its plus sign.
                final Intent phoneIntent = new Intent(action, Uri.parse("tel:" + URLEncoder.encode(titleWithoutLang, "UTF-8").replace("+", "%20")));
                context.startActivity(phoneIntent);
            } catch (UnsupportedEncodingException e) {
            }
            // Returns true even if encoding failed, so the WebView never navigates to a tel: URL
            // itself.
            return true;
        }

        if (StreamUtils.isAssetCandidate(context, url)) {
            // Returning false lets the WebView load asset URLs itself; their content then comes
            // through shouldInterceptRequest.
            return false;
        }
        if (url.startsWith("market:")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            context.startActivity(intent);
            return true;
        }
        if (url.startsWith("outapp:")) {
            // The 7-character "outapp:" prefix is removed and the rest is opened by whatever app
            // handles it.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(7)));

            context.startActivity(intent);
            return true;
        }
        // Only on this manufacturer are mailto links turned into a send intent; elsewhere they
        // fall through to the superclass.
        if (url.startsWith("mailto:") && "HUAWEI".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            MailTo mailTo = MailTo.parse(url);
            BaseApplication.logInfo("mailto=" + mailTo);
            BaseApplication.logInfo("url=" + url);
            Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.setType("text/html");
            if (!TextUtils.isEmpty(mailTo.getSubject())) {
                i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            }
            if (!TextUtils.isEmpty(mailTo.getBody())) {
                i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            }
            if (!TextUtils.isEmpty(mailTo.getTo())) {
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Needs an Activity to start for a result (request code 22); otherwise the mail intent
            // is dropped after logging, and the link is still consumed.
            if (view.getContext() instanceof Activity) {
                ((Activity) view.getContext()).startActivityForResult(i, 22);
            } else {
                BaseApplication.logError("mContext should be an instanceof Activity.");
            }
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.startsWith("unsafe:"))
            return shouldInterceptRequest(view, url.substring(7));


        int ix = url.indexOf('?');
        String ourl = (ix != -1) ? url.substring(0, ix) : url;

        ix = ourl.indexOf('#');
        ourl = (ix != -1) ? ourl.substring(0, ix) : ourl;

        final String mimeType = getMimeType(ourl);
        // Only text types get UTF-8; JSON and images pass a null encoding.
        final String encoding = ((mimeType != null) && mimeType.startsWith("text/")) ? "UTF-8" : null;
        BaseApplication.logInfo("web: " + url);

        // well-known and asset URLs are served by the WellknownManager
        if (WellknownManager.isZipWellknownUrl(ourl) || WellknownManager.isAssetUrl(ourl)) {
            final byte[] bytes = wellknownManager.readResource(ourl);
            // A null read falls through to the superclass instead of returning an empty response.
            if (bytes != null)
                return createResponse(mimeType, encoding, new ByteArrayInputStream(bytes));
        } else if (ourl.startsWith("zip://")) {
            return createResponse(mimeType, encoding, zipCacheManager.openResource(ourl));
        } else {
            final InputStream st = prefetchManager.getIfCached(ourl);
            // Uncached URLs fall through to the superclass.
            if (st != null)
                return createResponse(mimeType, encoding, st);
        }

        return super.shouldInterceptRequest(view, url);
    }


    /**
     * Exposes the shared flag that the delayed checks in onPageStarted read.
     */
    public static boolean isShowProgress() {
        return showProgress;
    }

    /**
     * Clearing the flag cancels a pending progress bar and reload, because both delayed runnables
     * check it before acting.
     */
    public static void resetShowProgress() {
        showProgress = false;
    }
}
