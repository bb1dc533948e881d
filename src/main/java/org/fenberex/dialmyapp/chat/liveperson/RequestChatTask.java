/*
 * Handles requestChat: it reads the options object from argument 0, finds the session by
 * "visitKey" and starts CreateChatTask through requestChat. The reply, sent by
 * RequestChatCallback, comes only after a chat is active.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONObject;

public class RequestChatTask implements Runnable
{
    public RequestChatTask(LpPlugin plugin, CordovaArgs cordovaArgs, CallbackContext callbackContext)
    {
        this.plugin = plugin;
        this.args = cordovaArgs;
        this.callbackContext = callbackContext;
    }

    public void run()
    {
        JSONObject json = args.optJSONObject(0);
        // With no options object or no matching session the task returns without ever calling
        // callbackContext.
        if (json == null)
            return;
        String ckey = json.optString("visitKey", null);
        ChatSession session = LpPlugin.getServerLinkManager(plugin).findChat(ckey);
        if (session == null)
            return;
        session.requestChat(json.optString("skill", null),
                json.optString("serviceQueue", null),
                json.optInt("maxWaitTime", 86400),
                json.optString("agent", null),
                null,
                null,
                new RequestChatCallback(this));
    }

    public final LpPlugin plugin;
    public final CordovaArgs args;
    public final CallbackContext callbackContext;
}
