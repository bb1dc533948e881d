/*
 * Callback for the requestChat action that answers the JavaScript caller with the session's state
 * once CreateChatTask has a chat; failures are retried by the task, so it runs only on success.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import org.fenberex.dialmyapp.util.ITypedCallback;

import chat.liveperson.LpSessionProtocol;

public class RequestChatCallback extends ITypedCallback
{
    public RequestChatCallback(RequestChatTask task)
    {
        this.task = task;
    }

    public void onSession(final LpSessionProtocol session)
    {
        LpPlugin.replyWithState(task.plugin, session, task.callbackContext);
    }

    @Override
    public void onSucceed(Object object)
    {
        onSession((LpSessionProtocol)object);
    }

    public final RequestChatTask task;
}
