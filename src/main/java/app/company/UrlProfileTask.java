/*
 * Fetches one profile from a caller-supplied URL with a blocking GET and merges it into the shared
 * registry, and UrlProfileCallback then answers the caller. Unlike ProfileCheckTask, it parses
 * only the response's "profile" object. applyProfilesJson treats that object as a single profile
 * unless it holds a "profiles" array of its own.
 */
package app.company;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.util.ITypedCallback;

import parser.JsonResponseHandler;
import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

public class UrlProfileTask implements Runnable {
    public final ProfileRegistry registry;
    /**
     * Taken by requestProfileFromUrl from the URL's profile query parameter. It is used for
     * logging and for the lookup in UrlProfileCallback.
     */
    public final String profileName;
    public final String url;
    public final ITypedCallback callback;

    public UrlProfileTask(ProfileRegistry registry, String profileName, String url, ITypedCallback callback) {
        this.registry = registry;
        this.profileName = profileName;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        registry.manager.logInfo("checking " + profileName);
        registry.manager.logInfo("start downloadUrl for profile " + profileName);

        final HttpRequest req = new HttpRequest(HttpMethod.GET, url);
        req.setCacheable(Boolean.FALSE);
        req.setResponseHandler(new JsonResponseHandler());
        final HttpResponse httpResp = registry.manager.netConnection.executeSync(req);
        JSONObject json = httpResp != null ? (JSONObject) httpResp.getBody() : null;

        registry.manager.logInfo("end downloadUrl for profile " + profileName);

        if (null != json) {
            // A body without a "profile" object logs no error and calls nothing. Only the final
            // "done" line is written.
            final JSONObject profJson = json.optJSONObject("profile");

            if (null != profJson) {
                final ProfileRegistry reqProfile = new ProfileRegistry(registry.manager);

                try {
                    if (reqProfile.applyProfilesJson(profJson)) {
                        registry.applyProfiles(reqProfile, false, false, false, new UrlProfileCallback(this));
                    } else {
                        registry.manager.logInfo("failed to parse loaded " + profileName);
                    }
                } catch (JSONException jserr) {
                    registry.manager.logError(jserr);
                }
            }
        } else {
            registry.manager.logError("failed to load " + profileName);
        }
        registry.manager.logInfo("done with " + profileName);
    }
}
