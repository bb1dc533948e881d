/*
 * Abstract base for REST clients that supplies credentials and a device-specific user-agent, and
 * mirrors error logging into GAManager events. The constructor looks up DiscoveryManager, which
 * getUserAgent needs for version details.
 */
package org.fenberex.dialmyapp.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.net.URI;

import device.DeviceIdProvider;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.GAManager;

abstract public class NetClient extends DiscoverableSubsystem {
    public NetClient(Context context, String tag) {
        super(context, tag);
        discoveryManager = application.get(DiscoveryManager.class);
    }

    public Pair getDefaultCredentials() {
        // Default credentials come from CredentialsProvider; file sending uses a separate pair
        // stored in shared preferences.
        return CredentialsProvider.getCredentials(application);
    }

    public Pair getSendFileCredentials() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(application);

        // Missing preference keys give an empty username or password rather than null.
        String username = settings.getString("dma_user_for_send_file", "");
        String password = settings.getString("dma_pwd_to_send_file", "");

        return new Pair<String, String>(username, password);
    }

    public URI serverUri;
    public DiscoveryManager discoveryManager;

    public String getUserAgent() {
        IConfiguration configuration = application.getConfiguration();
        String extraNameSpace = "";
        // The prefix is used only when a configuration exists, so it never adds a stray leading
        // dot.
        if (configuration != null) {
            extraNameSpace = configuration.getUserAgentStringPrefix(application) + ".";
        }
        // Yields e.g. "pfx.DMA/1.2:12 (Linux; U; Android 9; Model Build/ID) <deviceId>; dmaPackage
        // <pkg>".
        String userAgentStr = extraNameSpace + "DMA/" + discoveryManager.getVersionName() + ":" + discoveryManager.getVersionCode() + " (Linux; U; " +
                "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ") " +
                DeviceIdProvider.getDeviceId(application)+"; dmaPackage "+ BaseApplication.getPackageForNetwork(application);

        logInfo("UserAgent="+userAgentStr);

        return userAgentStr;

    }

    @Override
    public void logError(String msg, Throwable ex) {
        super.logError(msg, ex);
        // Both logError overloads also report the message to GAManager under "rest_client_error".
        GAManager.reportEvent(application, "rest_client_error", msg);
    }

    @Override
    public void logError(String msg) {
        super.logError(msg);
        GAManager.reportEvent(application, "rest_client_error", msg);
    }
}
