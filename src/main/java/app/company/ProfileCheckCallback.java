package app.company;

import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * Answers a ProfileCheckTask once its merge completes.
 */
public class ProfileCheckCallback extends ITypedCallback<Object> {
    public final ProfileCheckTask task;

    public ProfileCheckCallback(ProfileCheckTask task) {
        this.task = task;
    }

    @Override
    public void onSucceed(Object updatedCompanyProfiles) {
        // When no profile has that name, the name is tried as a phone, and the caller gets the
        // entry's profile. The caller is not called when neither matches.
        if (task.registry.getProfile(task.profileName) == null) {
            CallInfo callInfo = task.registry.lookupPhone(task.profileName);
            if (callInfo != null)
                task.callback.onSucceed(callInfo.profile);
        } else {
            task.callback.onSucceed(task.registry.getProfile(task.profileName));
        }
        task.registry.manager.logInfo("successfully processed " + task.profileName);
        // Dropped so the next read rebuilds it from the merged profile.
        task.registry.manager.fullProfileCache.remove(task.profileName);
    }
}
