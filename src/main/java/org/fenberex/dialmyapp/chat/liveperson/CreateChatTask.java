/*
 * Drives chat creation for one session with retries. run picks a path from the session's state,
 * and onReady either passes the session to the callback or queues the whole task again 3 seconds
 * later, with no retry limit.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.util.ITypedCallback;

public class CreateChatTask implements Runnable
{
    public CreateChatTask(ChatSession session, String skill, String serviceQueue, int maxWaitTime, String agent, String chatReferrer, String initialQuestionText, ITypedCallback callback)
    {
        this.session = session;
        this.skill = skill;
        this.serviceQueue = serviceQueue;
        this.maxWaitTime = maxWaitTime;
        this.agent = agent;
        this.chatReferrer = chatReferrer;
        this.initialQuestionText = initialQuestionText;
        this.callback = callback;
    }

    public static boolean tryCreate(CreateChatTask task)
    {
        return task.createChat();
    }

    public static void finishCreate(CreateChatTask task, boolean result)
    {
        task.onReady(result);
    }

    public final void onReady(boolean result)
    {
        if (result)
        {
            // A null callback, as sendText passes, still lets the chat be created; no one is
            // notified.
            if (callback != null)
                callback.onSucceed(session);
        }
        else
            session.executeDelayed(this, 3, TimeUnit.SECONDS);
    }

    public final boolean createChat()
    {
        // A chat that is already running counts as success, so a retry never creates a second
        // chat.
        return session.isChatInProgress() || session.createChat(session.visitChatRequestLink, session.visitorId, skill, serviceQueue, maxWaitTime, agent, chatReferrer, initialQuestionText);
    }

    public void run()
    {
        // An inactive visit is first brought up through waitUntilReady, and its callback then
        // tries to create the chat.
        if (session.isChatInProgress())
            onReady(session.pollEvents(true));
        else if (!session.isActive())
            session.waitUntilReady(new CreateChatCallback(this));
        else
            finishCreate(this, tryCreate(this));
    }

    public final ChatSession session;
    public final String skill;
    public final String serviceQueue;
    public final int maxWaitTime;
    public final String agent;
    public final String chatReferrer;
    public final String initialQuestionText;
    public final ITypedCallback callback;
}
