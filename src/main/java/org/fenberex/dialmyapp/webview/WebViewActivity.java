/*
 * Hosts a Cordova web view that shows portal pages passed in the launching intent, and acts as the
 * CordovaInterface its plugins call back into. onCreate builds the layout, then the web view from
 * the parsed config and intent extras, then registers the LucyConnector JavaScript bridge and
 * loads the URL only if it passes a host check. Plugin permission requests and activity results
 * are routed back through a per-request-code map and a single stored callback plugin. A phone
 * call-state listener, registered between onResume and onPause, shows an end-call panel while a
 * call rings or is active. Most lifecycle methods bail out early when DMAController reports the
 * stopped state.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.resources.AppConfigXmlParser;
import app.resources.AppWebChromeClient;
import app.resources.FeatureFlags;
import app.resources.LayoutIds;
import app.resources.LucyConnector;
import app.resources.StringIds;
import app.resources.ViewIds;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.UtilsHuawei;

public class WebViewActivity extends AppAwareActivity implements CordovaInterface
{
    /**
     * Created in initWebView and set to null at the end of onDestroy; lifecycle methods that may
     * run without it test for null first.
     */
    public CordovaWebView webView;
    public AppConfigXmlParser config;
    /**
     * Set false when initWebView builds the view and true by destroyWebView, whether or not the
     * engine was initialized.
     */
    public boolean webViewStopped = false;
    public LucyConnector lucyConnector;
    public GCMManager gcmManager;
    public DiscoveryManager discoveryManager;
    /**
     * Cleared by startActivityForResult when a plugin is given; its earlier value is kept in
     * previousResultPending.
     */
    public boolean resultPending;

    /**
     * Request code for the app's own permission batch; onRequestPermissionsResult treats it apart
     * from the plugin codes kept in pluginsByRequestCode.
     */
    public final int permissionRequestCode = 124;
    /**
     * Maps each pending permission request code to the plugin that asked, so the result goes back
     * to it; an entry is removed when its result is handed over.
     */
    public Map<Integer, CordovaPlugin> pluginsByRequestCode = new HashMap<Integer, CordovaPlugin>();
    /**
     * Only one callback is held at a time; each new startActivityForResult or
     * setActivityResultCallback replaces it.
     */
    public CordovaPlugin activityResultPlugin;
    public boolean previousResultPending;
    /**
     * Static, so the protected-apps alert in onCreate is offered at most once per process, not
     * once per activity instance.
     */
    public static boolean huaweiDialogShown;
    public PhoneStateListener callStateListener;
    public LinearLayout  buttonPanel;
    public Button endCallButton;
    /**
     * Passed to the before-destroy hook, which runs only while this is non-null.
     */
    public View leView= null;
    public TelephonyManager telephonyManager;
    public PhoneManager phoneManager;


    public WebViewActivity()
    {

        // The panel shown for RINGING and OFFHOOK is hidden again on IDLE, so a finished or missed
        // call clears it. buttonPanel must already be set by initLayout; onResume registers this
        // listener after onCreate has run it.
        callStateListener = new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int i_state, String i_incomingNumber)
            {
                log("onCallStateChanged, state=" + i_state + " , incomingNumber=" + i_incomingNumber);

                switch (i_state)
                {
                    // call finished
                    case TelephonyManager.CALL_STATE_IDLE:
                        buttonPanel.setVisibility(View.GONE);
                        break;
                    // miss call, receive call
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Both the build flag and the stored preference (which defaults to true)
                        // must allow the reject button before it is shown.
                        if (FeatureFlags.showRejectButton && application.getPreferences().getBoolean("DMA_show_reject_button", true))
                        {
                            buttonPanel.setVisibility(View.VISIBLE);
                            endCallButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (FeatureFlags.showRejectButton && application.getPreferences().getBoolean("DMA_show_reject_button", true))
                        {
                            buttonPanel.setVisibility(View.VISIBLE);
                            endCallButton.setVisibility(View.VISIBLE);
                        }
                        break;
                }

            }
        };

    }


    /**
     * Reads the "url" extra and loads it, but only after the host check; a missing intent or
     * missing URL loads nothing. Web settings are applied again here before loading.
     */
    public void loadUrlFromIntent()
    {
        Intent intent = getIntent();
        if (intent == null)
            return;
        String url = intent.getStringExtra("url");

        configureWebSettings();

        if (url != null)
        {
            // Lower-cases the URL, then accepts only http or https with one label of letters,
            // digits or hyphens in front of the fixed portal domain, an optional port, and then
            // only a path, query or fragment; anything else is logged and skipped.
            if (!url.toLowerCase().matches("https?://[a-zA-Z0-9-]*\\.appportal\\.example(:[0-9]*)?([/?#].*)?"))
            {
                BaseApplication.i("url mismatch; skip loading");
                return;
            }

            if (FeatureFlags.useModernStandardPage)
            {
                url = url.replace("standard.html", "standard-modern.html");
            }

            //Checking if noOpenEvent parameter is set to true
            if (getIntent().getBooleanExtra("noOpenEvent", false))
            {
                // Adds the flag with the right separator: "page?x=1" becomes
                // "page?x=1&noOpenEvent=true", while "page" becomes "page?noOpenEvent=true".
                String urlWithNoOpenEvent = url + (url.contains("?") ? "&" : "?") + "noOpenEvent=true";
                BaseApplication.i("Url noOpenEvent=" + urlWithNoOpenEvent);
                webView.loadUrl(urlWithNoOpenEvent);
            }
            else
                webView.loadUrl(url);
        }
    }


    /**
     * Plugins are told about the destroy before the engine is destroyed, so they can still reach
     * it; on an engine that was never initialized, only the stopped flag changes.
     */
    public void destroyWebView()
    {
        if (webView.isInitialized())
        {
            webView.stopLoading();
            webView.getPluginManager().onDestroy();
            webView.getEngine().destroy();
            webView.hideCustomView();
        }
        webViewStopped = true;
    }


    /**
     * Must run before initWebView, which looks up the web view container in this layout.
     */
    public void initLayout()
    {
        setContentView(LayoutIds.dma_webview);
        findViewById(ViewIds.button_close_advert).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closeAdvert(view);
            }
        });
        buttonPanel = findViewById(ViewIds.button_panel);
        endCallButton = findViewById(ViewIds.endCallButton);
        endCallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tries phoneManager.endCall first. Only if that returns false,
                // notification-listener use is allowed by the flag or the stored preference
                // (default false), and READ_PHONE_STATE is granted, does it fall back to
                // PhoneUtils.rejectCall. The panel is hidden in every case.
                if(!phoneManager.endCall()&& (FeatureFlags.canUseNotificationListener || phoneManager.application.getPreferences().getBoolean( "can_use_notification_listener", false) )
                     && ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    PhoneUtils.rejectCall(phoneManager,  WebViewActivity.this, true, null, null, null  );
                }
                buttonPanel.setVisibility(View.GONE);;

            }
        });

    }

    /**
     * Overlays the parsed config preferences with the intent extras, so extras can change them.
     * One engine, taken from the web view client, is shared by the chrome client and the
     * CordovaWebViewImpl.
     */
    public void initWebView()
    {
        Bundle extras = getIntent().getExtras();
        LinearLayout container = (LinearLayout) findViewById(ViewIds.webview);
        AppConfigXmlParser parser = new AppConfigXmlParser();
        parser.parse(this);
        config = parser;
        CordovaPreferences preferences = parser.getPreferences();
        preferences.setPreferencesBundle(extras);

        ArrayList<PluginEntry> pluginEntries = parser.getPluginEntries();

        PlatformWebViewClient webViewClient = createWebViewClient(this, preferences);
        AppWebChromeClient chromeClient = createChromeClient(this, preferences, webViewClient.getEngine());

        webView = new CordovaWebViewImpl(webViewClient.getEngine());
        webView.init(this, pluginEntries, preferences);

        ((WebView)webView.getView()).setWebChromeClient(chromeClient);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.getView().setLayoutParams(params);
        container.addView(webView.getView());

        // The sync manager instance is created before cookies are turned on, for platform levels
        // that still use it.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        configureWebSettings();
        webViewStopped = false;
    }


    public boolean isWebViewStopped()
    {
        return webViewStopped;
    }


    @SuppressWarnings("unused")
    public void closeAdvert(View view)
    {
        invokeBeforeDestroyHook();
    }

    /**
     * Looks up the static beforeWebViewDestroyed(Activity, View, View) method by reflection and
     * invokes it with a null receiver, passing leView and the web view container. The four
     * reflective exceptions are only printed; any other exception reaches the caller.
     */
    public void invokeBeforeDestroyHook()
    {
        if (leView != null)
        {
            try
            {
                Class myclass = Class.forName("org.fenberex.dialmyapp.util.ProdFlavorBehavior");
                Method mymethod = myclass.getDeclaredMethod("beforeWebViewDestroyed",
                                                            Activity.class,
                                                            View.class,
                                                            View.class);
                mymethod.invoke(null, WebViewActivity.this,
                                      leView,
                                      findViewById(ViewIds.webview));
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean checkAllPermissions()
    {
        return PermissionUtils.checkAllPermissions(this, permissionRequestCode);
    }

    /**
     * Restores the intent stored in preferences when the activity is launched from history,
     * otherwise stores the current intent.
     */
    public final void restoreIntentIfRecreated()
    {
        try
        {
            // A launch from history may carry a stale intent, so the one saved on the previous
            // normal launch is used in its place.
            if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            {
                try
                {
                    BaseApplication.i("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY detected");
                    String intentStr = application.getPreferences().getString("intent_key");
                    Intent recreatedIntent = Intent.parseUri(intentStr, Intent.URI_INTENT_SCHEME);
                    if (recreatedIntent != null)
                    {
                        // no action was stored, so keep the action null
                        if (!intentStr.contains("action="))
                        {
                            recreatedIntent.setAction(null);
                        }
                        setIntent(recreatedIntent);
                        BaseApplication.i("ReCreate: intent restored: " + recreatedIntent.toUri(Intent.URI_INTENT_SCHEME));
                    }
                }
                catch (Exception e)
                {
                    BaseApplication.i("ReCreate: restore intent exception: " + e.getLocalizedMessage());
                }
            }
            else
            {
                // On a normal launch the intent is saved as an intent-scheme URI, for a later
                // launch from history to restore.
                if (getIntent() != null)
                {
                    String intentStr = getIntent().toUri(Intent.URI_INTENT_SCHEME);
                    application.getPreferences().putString("intent_key", intentStr);
                    BaseApplication.i("ReCreate: intent stored: " + intentStr);
                }
            }
        }
        catch (Exception e)
        {
            BaseApplication.i("checkReCreateLogic ex: " + e.getLocalizedMessage());
        }
    }

    public final AppWebChromeClient createChromeClient(Context ctx, CordovaPreferences preferences, SystemWebViewEngine engine)
    {
        return new AppWebChromeClient(ctx, getString(StringIds.dialmyapp_name), preferences, engine);

    }

    public PlatformWebViewClient createWebViewClient(WebViewActivity cordova, CordovaPreferences preferences)
    {
        return new PlatformWebViewClient(cordova, preferences);
    }


    public void callSuperOnBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * The first-launch flag is cleared at once, so later calls skip this block. The listener
     * removes itself on its first update, so its body runs at most once.
     */
    public void handleFirstLaunch()
    {
        final CompanyProfileManager companyProfileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
        boolean firstLaunch = companyProfileManager.isFirstLaunch();
        BaseApplication.i("firstLaunch=" + firstLaunch);
        if (firstLaunch)
        {
            companyProfileManager.setFirstLaunch(false);
            InboxActivity.firstLaunch = true;
            BaseApplication.i("firstLaunch inside");
            final BloomerManager bloomerManager = InjectingRef.getManager(application).get(BloomerManager.class);
            bloomerManager.addListener(new BloomerManager.BloomerListener()
            {
                @Override
                public void onUpdate()
                {
                    BaseApplication.i("bloomer updated");
                    bloomerManager.removeListener(this);
                    try
                    {
                        final String id = getProfileToShow(WebViewActivity.this);
                        BaseApplication.i("profileToShow=" + id);
                        // Acts only when the profile id is non-empty and differs from the reserved
                        // default name; the web view is stopped so the profile page can take its
                        // place.
                        if (!TextUtils.isEmpty(id) && !"DialMyApp".equals(id))
                        {
                            // Posted to the UI thread, since WebView calls must run there and this
                            // listener is not known to run on it.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (webView != null)
                                    {
                                        webView.stopLoading();
                                    }
                                }
                            });

                            if (FeatureFlags.openProfileOnFirstLaunch)
                            {
                                ViewProfileActivity.openProfileUrl(companyProfileManager, id);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
    }


    /**
     * Needs webView to be set already, so it can only run after initWebView.
     */
    public void configureWebSettings()
    {
        WebSettings s = ((WebView)webView.getView()).getSettings();
        s.setDomStorageEnabled(true);
        s.setJavaScriptEnabled(true);
        s.setTextZoom(100);
        s.setJavaScriptCanOpenWindowsAutomatically(true);

        IConfiguration conf = application.getConfiguration();

        // With a configuration, the string has the form "<prefix>.DMA/<versionName>:<versionCode>
        // (Linux; U; Android <release>; <model> Build/<id>) <deviceId>; dmaPackage <package>";
        // without one, it starts at "DMA/".
        String userAgent = (conf != null ? conf.getUserAgentStringPrefix(application) + "." : "") +
                "DMA/" + discoveryManager.getVersionName() + ":" + discoveryManager.getVersionCode()
                + " (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ") "
                + application.getDmaDeviceId() + "; dmaPackage " + BaseApplication.getPackageForNetwork(application);
        s.setUserAgentString(userAgent);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // Uses LOAD_CACHE_ELSE_NETWORK unless an int has been stored under DMA_CACHE_MODE in the
        // default shared preferences.
        s.setCacheMode(prefs.getInt("DMA_CACHE_MODE", WebSettings.LOAD_CACHE_ELSE_NETWORK));
    }


    public void onWebViewReady()
    {

    }

    public static String getProfileToShow(WebViewActivity activity)
    {
        return activity.getDefaultProfileName();
    }

    public final String getDefaultProfileName()
    {
        return null;
    }





    /**
     * Parses the optional push_data extra as JSON; if that fails, the error is logged and the
     * connector gets null data. Every key in the sharedProps bundle is copied onto the connector.
     * The interface is added before loadUrlFromIntent, so it is in place before the page loads.
     */
    public final void initJsBridge()
    {
        JSONObject data = null;
        String push_data = getIntent().getStringExtra("push_data");
        if (push_data != null)
        {
            try
            {
                data = new JSONObject(push_data);
            }
            catch (JSONException e)
            {
                BaseApplication.e(e.getMessage());
            }
        }

        lucyConnector = new LucyConnector(application, data);
        Bundle sharedProps = getIntent().getBundleExtra("sharedProps");
        if (sharedProps != null)
        {
            Set<String> keys = sharedProps.keySet();
            for (String key : keys)
            {
                lucyConnector.setSharedProp(key, sharedProps.get(key));
            }
        }
        WebView engineWebView = (WebView)this.webView.getView();
        engineWebView.addJavascriptInterface(lucyConnector, "__LucyConnector__");
        loadUrlFromIntent();
    }

    @Override
    public AppCompatActivity getActivity()
    {
        return this;

    }

    @Override
    public Context getContext()
    {
        // Returns the base context rather than the activity itself.
        return this.getBaseContext();
    }



    @Override
    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode)
    {
        this.activityResultPlugin = plugin;
        // Keeps the earlier pending state; resultPending is cleared only when a plugin will
        // receive the result.
        previousResultPending = resultPending;
        if (plugin != null)
            resultPending = false;
        super.startActivityForResult(intent, requestCode);
    }


    @Override
    public void setActivityResultCallback(CordovaPlugin plugin)
    {
        this.activityResultPlugin = plugin;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission)
    {
        // Records which plugin asked, so onRequestPermissionsResult can pass the result to it.
        pluginsByRequestCode.put(requestCode, plugin);
        ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);
    }

    @Override
    public boolean hasPermission(String permission)
    {
        return PermissionUtils.checkPermissionGranted(application.getApplicationContext(), permission);
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions)
    {
        pluginsByRequestCode.put(requestCode, plugin);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public Object onMessage(String id, Object data)
    {
        return null;
    }

    @Override
    public ExecutorService getThreadPool()
    {
        // Plugins run their background work on the application's shared executor.
        return application.getSharedExecutor().getExecutorService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before the stopped-state check, so the stored intent is kept up to date even when
        // setup is skipped.
        restoreIntentIfRecreated();

        if (DMAController.getStoppedState(getApplicationContext()))
            return;

        // On a re-create with saved state, if the intent URL matches the one saved in
        // onSaveInstanceState (ignoring case), noOpenEvent is set. loadUrlFromIntent then adds
        // noOpenEvent=true when it reloads the same page.
        boolean doIntentDiff = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("dma_no_open_event_on_activity_removed", FeatureFlags.noOpenEventOnActivityRemoved);

        if (doIntentDiff && savedInstanceState != null && (getIntent() != null) && (getIntent().getStringExtra("url") != null)
                && getIntent().getStringExtra("url").equalsIgnoreCase(savedInstanceState.getString("urlFromIntent")))
        {
            BaseApplication.i("Setting up the noOpenEvent, as activity returned with same url="+savedInstanceState.getString("urlFromIntent"));
            getIntent().putExtra("noOpenEvent", true);
        }

        // The order matters: the layout holds the container, the web view must exist before the
        // bridge is added to it, and initJsBridge ends by loading the URL.
        initLayout();
        initWebView();
        initJsBridge();

        if (application.getConfiguration().shouldShowHuaweiDialog())
        {
            if (!huaweiDialogShown)
            {
                huaweiDialogShown = true;
                UtilsHuawei.handleProtectedAppsAlert(this, getString(StringIds.huawei_dialog_title),
                                                           getString(StringIds.huawei_dialog_message),
                                                           getString(StringIds.huawei_dialog_ok_button),
                                                           getString(StringIds.huawei_dialog_dont_show_again));
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved for the URL comparison in onCreate when the activity is re-created.
        if (getIntent() != null)
            outState.putString("urlFromIntent", getIntent().getStringExtra("url"));

        super.onSaveInstanceState(outState);

        // save the web view's state
        if (webView != null)
        {
            ((WebView)webView.getView()).saveState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // restore the web view's state
        if (webView != null)
        {
            ((WebView)webView.getView()).restoreState(savedInstanceState);
        }
        // The web view state is restored before super, after onCreate has built the view; if setup
        // was skipped, webView is null and only super runs.
        super.onRestoreInstanceState(savedInstanceState);
    }



    @Override
    public void onResume()
    {
        BaseApplication.i("handleResume");

        super.onResume();

        if (DMAController.getStoppedState(getApplicationContext()))
            return;
        try
        {
            // Errors while starting call-state listening are only logged, so resume still goes on
            // to the web view.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }catch (Exception e){
            BaseApplication.i("Exception in TelephonyManager listener: " + e
            );
        }

        if (webView != null)
        {
            BaseApplication.i("handleResume for webview");
            webView.handleResume(true);
        }
    }

    @Override
    public void onPause()
    {
        // When stopped, super.onPause is still called before returning, and listener removal and
        // the web view pause are skipped.
        if (DMAController.getStoppedState(getApplicationContext()))
        {
            super.onPause();
            return;
        }
        try
        {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        catch (Exception e)
        {
            BaseApplication.i("Exception in TelephonyManager listener: " + e);
        }
        if(DMAController.getStoppedState(getApplicationContext()))
        {
            return;
        }
        super.onPause();

        if (webView != null)
        {
            BaseApplication.i("handlePause for webview");
            webView.handlePause(true);
        }
    }



    @Override
    public void onStop()
    {
        super.onStop();
        // If the preference, or the feature flag as its default, says so, the activity finishes
        // once it is no longer visible.
        if (PreferenceManager.getDefaultSharedPreferences(application).getBoolean("dma_stop_webview_in_on_stop", FeatureFlags.stopWebViewInOnStop))
            finish();
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Cleared first, so a plugin permission result that arrives later finds no plugin to
            // deliver to.
            pluginsByRequestCode = null;

            if (DMAController.getStoppedState(getApplicationContext()))
            {
                super.onDestroy();
                return;
            }
            // The teardown order is: hook, then remove the bridge interface, detach the view from
            // its container, clear its children, destroy the engine, and drop the reference. Any
            // Throwable is logged, so super.onDestroy still runs.
            invokeBeforeDestroyHook();
            WebView engineWebView = (WebView) this.webView.getView();
            engineWebView.removeJavascriptInterface("__LucyConnector__");
            LinearLayout container = (LinearLayout) findViewById(ViewIds.webview);
            container.removeView(this.webView.getView());
            ((WebView)this.webView.getView()).removeAllViews();
            destroyWebView();
            this.webView = null;
        }
        catch(Throwable t)
        {
            log("exception in onDestroy:" + t.getMessage());
        }

        super.onDestroy();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        log("onRequestPermissionsResult called");
        // permissions and grantResults are read in step by index i. Each pair is reported, for
        // example "READ_PHONE_STATE:0" for a grant, since PERMISSION_GRANTED is 0.
        if (requestCode == permissionRequestCode)
        {
            log("requestCode=REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS. permissions=" + permissions + " grantResults=" + grantResults);
            int i =0;
            for(String permission: permissions){
                GAManager.reportPermissionEvent(application, "permissions_result", permission.replace("android.permission.", "") + ":" +grantResults[i]);
                // When READ_PHONE_STATE is in the batch, the user data update waits 30 seconds and
                // the push registration is refreshed. This happens whether the permission was
                // granted or denied.
                if( Manifest.permission.READ_PHONE_STATE.equalsIgnoreCase(permission))
                {
                    UserDataManager um = InjectingRef.getManager( getApplicationContext() ).get( UserDataManager.class );
                    um.executeDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            um.updateUserData( false  );
                        }
                    }, 30, TimeUnit.SECONDS );
                    gcmManager.refreshRegistration(2);

                }
                i++;
            }
            // First-launch handling waits until the app's own permission batch has been answered.
            handleFirstLaunch();
        }
        else if (pluginsByRequestCode.containsKey(requestCode))
        {
            // The entry is removed before dispatch, so each request code is handed to its plugin
            // at most once.
            CordovaPlugin plugin = pluginsByRequestCode.get(requestCode);
            try
            {
                pluginsByRequestCode.remove(requestCode);
                plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // The stored plugin is not cleared after delivery; it gets every later result until
        // replaced.
        CordovaPlugin callback = activityResultPlugin;

        if (callback != null)
        {
            try
            {
                callback.onActivityResult(requestCode, resultCode, intent);
            }
            catch (RuntimeException e)
            {
                BaseApplication.i("exception in callback" + e);
            }
        }
    }


    @SuppressWarnings("unused")
    @Override
    public void onBackPressed()
    {
        if (DMAController.getStoppedState(getApplicationContext()))
        {
            callSuperOnBackPressed();
            return;
        }
        // Back moves through the web view's history first, and leaves the activity only when there
        // is no page to go back to.
        if (webView.canGoBack())
        {
            WebView engineWebView = (WebView) this.webView.getView();
            engineWebView.goBack();
        }
        else
        {
            callSuperOnBackPressed();
        }
    }


}
