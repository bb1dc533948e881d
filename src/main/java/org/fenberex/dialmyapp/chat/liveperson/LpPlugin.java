/*
 * Exposes chat actions to the web view as a Cordova plugin. executeAction matches the action name,
 * queues the work on the executor and returns ASYNC, and each task answers through its
 * CallbackContext. Sessions are looked up by visit key in the server link manager, and local
 * copies of sent messages go to the message manager. sendChatState turns a session into a small
 * JSON status for the page.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.text.Html;
import android.text.TextUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.util.Actor;
import org.fenberex.dialmyapp.webview.PlatformPlugin;
import org.fenberex.dialmyapp.webview.SubscribePlugin;

import chat.liveperson.LpSessionProtocol;
import chat.liveperson.LpVisitProtocol;

public class LpPlugin extends SubscribePlugin
{
    /**
     * Runs the work of every action; executeAction uses it without a null check, so it must be set
     * first.
     */
    public Actor executor;

    public LpPlugin()
    {
    }

    public static MessageManager getMessageManager(LpPlugin plugin)
    {
        return plugin.messageManager;
    }

    public static LpServerLinkManager getServerLinkManager(LpPlugin plugin)
    {
        return plugin.serverLinkManager;
    }

    @Override
    public PlatformPlugin.ExecuteResult executeAction(final String actionName, final CordovaArgs cordovaArgs, final CallbackContext callbackContext, boolean deferred)
    {
        if (PostChat.equals(actionName))
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Arguments are positional: profile key, chat name, message text, visit key.
                    final String profileKey = cordovaArgs.optString(0);
                    final String chatName = cordovaArgs.optString(1);
                    final String text = cordovaArgs.optString(2);
                    final String visitKey = cordovaArgs.optString(3);
                    // The local copy is stored and success is reported before sending, so the page
                    // is answered even when no session matches the visit key.
                    getMessageManager(LpPlugin.this).addLocalMessage(profileKey, chatName, text);
                    callbackContext.success();
                    ChatSession session = getServerLinkManager(LpPlugin.this).findChat(visitKey);
                    // The text is converted from HTML to plain text before sendText splits it into
                    // lines.
                    if (session != null)
                        session.sendText(Html.fromHtml(text).toString());
                }
            });
            return PlatformPlugin.ExecuteResult.ASYNC;
        }

        if (PingVisit.equals(actionName))
        {
            executor.execute(new PingVisitTask(this, cordovaArgs, callbackContext));
            return PlatformPlugin.ExecuteResult.ASYNC;
        }

        if (RequestChat.equals(actionName))
        {
            executor.execute(new RequestChatTask(this, cordovaArgs, callbackContext));
            return PlatformPlugin.ExecuteResult.ASYNC;
        }

        if (CheckAvailability.equals(actionName))
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reply values: -1 when there is no session or no usable estimate, 0 when a
                    // chat is available now, otherwise a wait in seconds.
                    int totalSec = -1;
                    JSONObject json = cordovaArgs.optJSONObject(0);
                    if (json != null)
                    {
                        String ckey = json.optString("visitKey", null);
                        final LpVisitProtocol visit = getServerLinkManager(LpPlugin.this).findChat(ckey);
                        if (visit != null)
                        {
                            String skill = json.optString("skill", null);
                            String serviceQueue = json.optString("serviceQueue", null);
                            int maxWaitTime = json.optInt("maxWaitTime", -1);
                            String agent = json.optString("agent", null);
                            boolean available = visit.isAvailable(skill, serviceQueue, maxWaitTime, agent);
                            if (!available)
                            {
                                // Estimates are tried only when the caller set no wait limit and
                                // no agent.
                                if (maxWaitTime == -1 && TextUtils.isEmpty(agent))
                                {
                                    // A non-negative wait time is used as it is; a negative one
                                    // falls back to probing fixed limits. If 300 is rejected and
                                    // 600 accepted, the reply is 600; if all four are rejected, it
                                    // stays -1.
                                    totalSec = visit.getWaitTime(skill, serviceQueue);
                                    if (totalSec < 0)
                                    {
                                        // try growing wait limits until one is accepted
                                        if (visit.isAvailable(skill, serviceQueue, 300, agent))
                                            totalSec = 300;
                                        else if (visit.isAvailable(skill, serviceQueue, 600, agent))
                                            totalSec = 600;
                                        else if (visit.isAvailable(skill, serviceQueue, 900, agent))
                                            totalSec = 900;
                                        else if (visit.isAvailable(skill, serviceQueue, 1800, agent))
                                            totalSec = 1800;
                                    }
                                }
                            }
                            else
                                totalSec = 0;
                        }
                    }

                    callbackContext.success(totalSec);
                }
            });
            return PlatformPlugin.ExecuteResult.ASYNC;
        }

        return PlatformPlugin.ExecuteResult.ASYNC;
    }

    /**
     * A null session gives "unknown server" with no visitKey. A running chat gives "waiting chat"
     * or "chatting", an active visit with no chat gives "connected", and anything else gives
     * "connecting". Success is sent even if building the JSON fails.
     */
    public final void sendChatState(LpSessionProtocol session, CallbackContext callbackContext)
    {
        JSONObject result = new JSONObject();

        try
        {
            if (session == null)
                result.put("state", "unknown server");
            else
            {
                result.put("visitKey", session.visitKey);
                if (session.isChatInProgress())
                {
                    ChatSession.ChatState state = session.getState();
                    if (state == ChatSession.ChatState.WAITING)
                        result.put("state", "waiting chat");
                    else
                        result.put("state", "chatting");
                }
                else if (session.isActive())
                    result.put("state", "connected");
                else
                    result.put("state", "connecting");
            }
        }
        catch (JSONException e)
        {
        }

        callbackContext.success(result);
    }

    /**
     * Static entry point for tasks that hold only the plugin.
     */
    public static void replyWithState(LpPlugin plugin, LpSessionProtocol session, CallbackContext callbackContext)
    {
        plugin.sendChatState(session, callbackContext);
    }

    public MessageManager messageManager;
    public LpServerLinkManager serverLinkManager;

    /**
     * Action names as sent from the page.
     */
    private static final String PostChat = "postChat";
    private static final String PingVisit = "pingVisit";
    private static final String RequestChat = "requestChat";
    private static final String CheckAvailability = "checkAvailability";
}
