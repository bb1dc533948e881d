/*
 * Resumes a CreateChatTask once its session's visit is ready. The task succeeds if the chat is
 * already running or can now be created; otherwise it retries.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import org.fenberex.dialmyapp.util.ITypedCallback;

import chat.liveperson.LpSessionProtocol;

public class CreateChatCallback extends ITypedCallback
{
    public CreateChatCallback(CreateChatTask task)
    {
        this.task = task;
    }

    public void onSession(final LpSessionProtocol session)
    {
        CreateChatTask.finishCreate(task, task.session.isActive() && (task.session.isChatInProgress() || CreateChatTask.tryCreate(task)));
    }

    @Override
    public void onSucceed(Object object)
    {
        onSession((LpSessionProtocol)object);
    }

    public final CreateChatTask task;
}
