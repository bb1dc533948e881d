/*
 * When a task's request completes, resolves the task's profile name, first as a profile name and
 * then as a phone number, and passes the matching profile to the task's callback. The callback is
 * skipped when neither matches. The name is then dropped from the manager's full-profile cache.
 */
package app.company;

import org.fenberex.dialmyapp.util.ITypedCallback;

public class UrlProfileCallback extends ITypedCallback<Object> {
    public final UrlProfileTask task;

    public UrlProfileCallback(UrlProfileTask task) {
        this.task = task;
    }

    @Override
    public void onSucceed(Object updatedCompanyProfiles) {
        if (task.registry.getProfile(task.profileName) == null) {
            CallInfo callInfo = task.registry.lookupPhone(task.profileName);
            if (callInfo != null)
                task.callback.onSucceed(callInfo.profile);
        } else {
            task.callback.onSucceed(task.registry.getProfile(task.profileName));
        }
        task.registry.manager.logInfo("successfully processed " + task.profileName);
        task.registry.manager.fullProfileCache.remove(task.profileName);
    }
}
