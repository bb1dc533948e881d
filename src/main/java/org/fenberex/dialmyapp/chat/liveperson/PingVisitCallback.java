/*
 * Callback for the pingVisit action that answers the JavaScript caller with the ready session's
 * state, or with "unknown server" when no session was produced.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import org.fenberex.dialmyapp.util.ITypedCallback;

import chat.liveperson.LpSessionProtocol;

public class PingVisitCallback extends ITypedCallback
{
    public PingVisitCallback(PingVisitTask task)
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

    public final PingVisitTask task;
}
