/*
 * Answers a ping for a visit. A known session is waited on until ready, while an unknown visit key
 * leads to connecting through the profile named by the first argument. Either path reports through
 * a PingVisitCallback built on this task.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;

public class PingVisitTask implements Runnable
{
    public PingVisitTask(LpPlugin plugin, CordovaArgs cordovaArgs, CallbackContext callbackContext)
    {
        this.plugin = plugin;
        this.args = cordovaArgs;
        this.callbackContext = callbackContext;
    }

    public void run()
    {
        String profileKey = args.optString(0);
        String visitKey = args.optString(1);
        PingVisitCallback callback = new PingVisitCallback(this);
        ChatSession session = LpPlugin.getServerLinkManager(plugin).findChat(visitKey);
        if (session != null)
            session.waitUntilReady(callback);
        else
            LpPlugin.getServerLinkManager(plugin).connectChat(profileKey, callback);
    }

    public final LpPlugin plugin;
    public final CordovaArgs args;
    public final  CallbackContext callbackContext;
}
