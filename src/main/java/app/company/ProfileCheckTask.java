/*
 * Runs on the manager's executor to fetch one profile by name from phone.check with a blocking
 * GET. It parses the response into a temporary registry and merges that into the shared one, and
 * ProfileCheckCallback then answers the caller. When the body is missing or a JSONException is
 * thrown, only an error is logged and the caller's callback is not invoked.
 */
package app.company;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.util.ITypedCallback;

import parser.JsonResponseHandler;
import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

public class ProfileCheckTask implements Runnable {
    public final ProfileRegistry registry;
    public final String profileName;
    public final ITypedCallback callback;

    public ProfileCheckTask(ProfileRegistry registry, String profileName, ITypedCallback callback) {
        this.registry = registry;
        this.profileName = profileName;
        this.callback = callback;
    }

    @Override
    public void run() {
        final String downloadUrl = "/phone.check?profile=" + URLEncoder.encode(profileName);

        registry.manager.logInfo("checking " + profileName);

        registry.manager.logInfo("start downloadUrl for profile " + profileName);

        final HttpRequest req = new HttpRequest(HttpMethod.GET, downloadUrl);
        req.setCacheable(Boolean.FALSE);
        req.setResponseHandler(new JsonResponseHandler());
        // executeSync blocks this worker thread. A null response or a null body leaves json null,
        // which leads to the error branch.
        final HttpResponse httpResp = registry.manager.netConnection.executeSync(req);
        JSONObject json = httpResp != null ? (JSONObject) httpResp.getBody() : null;

        registry.manager.logInfo("end downloadUrl for profile " + profileName);

        if (null != json) {
            // Parsing into a fresh registry leaves the shared registry untouched until
            // applyProfiles merges the result.
            final ProfileRegistry reqProfile = new ProfileRegistry(registry.manager);
            try {
                if (reqProfile.applyProfilesJson(json)) {
                    registry.applyProfiles(reqProfile, false, false, false, new ProfileCheckCallback(this));
                } else {
                    registry.manager.logInfo("failed to parse loaded " + profileName);
                }

            } catch (JSONException jserr) {
                registry.manager.logError(jserr);

            }
        } else {
            registry.manager.logError("failed to load " + profileName);
        }
        registry.manager.logInfo("done with " + profileName);
    }

}
