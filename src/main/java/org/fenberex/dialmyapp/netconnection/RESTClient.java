/*
 * Builds API calls against a server address chosen at construction, and provides URI helpers that
 * resolve a path or reference against that base and collapse "." and ".." segments. The create
 * methods resolve the path, build a RestRequest bound to this client, and add an "android"
 * parameter with the network package name. createCallChecked omits that parameter when the target
 * host equals the host from getGAServerHost.
 */
package org.fenberex.dialmyapp.netconnection;

import android.content.Context;
import android.os.Build;

import app.resources.FeatureFlags;

import parser.JsonResponseParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Stack;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.rest.NetClient;

public class RESTClient extends NetClient {

    public RESTClient(Context context) {
        super(context, "RESTClient");

        // The scheme is chosen from a preference whose default comes from a feature flag.
        boolean useHttpsRest = application.getPreferences().getBoolean("DMA_USE_HTTPS_REST", FeatureFlags.useHttpsRest);
        // When HTTPS is off, a second preference can still turn it on for API level 28 (Android 9)
        // and above.
        if(!useHttpsRest && application.getPreferences().getBoolean("DMA_USE_HTTPS_REST_ANDROID9", FeatureFlags.useHttpsRestAndroid9.booleanValue()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            useHttpsRest = true;
        }

        // The server URI holds only a scheme and host, so request paths are resolved against its
        // root.
        serverUri = URI.create((useHttpsRest ? "https://" : "http://") + RestClientConfiguration.getAPIServerHost(application.getPreferences()));
    }

    @Override
    public void destroy() {
    }
    

    /**
     * Rebuilds the path only when it contains "/.". Empty and "." segments are dropped and ".."
     * removes the previous segment, or nothing at the root. Example: "/a/./b/../c" becomes "/a/c",
     * and "/../x" becomes "/x". A trailing slash is not kept.
     */
    public static URI normalizePath(URI uri) {
        String path = uri.getPath();
        if (path == null || path.indexOf("/.") == -1)
            return uri;

        String parts[] = path.split("/");
        Stack<String> resolvedParts = new Stack<String>();
        for (int i = 0; i<parts.length; i++) {
            if (parts[i].length() == 0 || ".".equals(parts[i])) continue;
            if ("..".equals(parts[i])) {
                if (!resolvedParts.isEmpty())
                    resolvedParts.pop();
            } else {
                resolvedParts.push(parts[i]);
            }
        }

        StringBuilder b = new StringBuilder();
        for (String p : resolvedParts) {
            b.append('/').append(p);
        }

        try {
            // Scheme, authority, query and fragment are carried over unchanged; only the path is
            // replaced.
            return new URI(uri.getScheme(), uri.getAuthority(), b.toString(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed relative string.
     */
    public static URI resolveUri(URI baseUri, String relative) {
        return resolveReference(baseUri, URI.create(relative));
    }

    public static URI resolveReference(URI baseUri, URI relativeUri) {
        if (baseUri == null)
            throw new IllegalArgumentException("Base URI may nor be null");

        if (relativeUri == null)
            throw new IllegalArgumentException("Reference URI may nor be null");

        String relative = relativeUri.toString();
        if (relative.startsWith("?"))
            return appendQuery(baseUri, relativeUri);

        // An empty reference is resolved as "#" and the fragment is cut off afterwards, so the
        // result is the base URI with any fragment removed.
        boolean isEmpty = relative.length() == 0;
        if (isEmpty)
            relativeUri = URI.create("#");

        URI resolvedUri = baseUri.resolve(relativeUri);
        if (isEmpty) {
            String uriString = resolvedUri.toString();
            resolvedUri = URI.create(uriString.substring(0, uriString.indexOf('#')));
        }

        return normalizePath(resolvedUri);
    }

    /**
     * Keeps the base up to its first '?' and appends the reference as given; any fragment after
     * that '?' in the base is dropped too.
     */
    public static URI appendQuery(URI baseUri, URI relative) {
        String str = baseUri.toString();
        int idx = str.indexOf('?');
        String base = idx > -1 ? str.substring(0, str.indexOf('?')) : str;
        return URI.create(base + relative.toString());
    }

    @Override
    public String getMyPackage() {
        return application.getPackageName();
    }

    /**
     * Every call made here carries the "android" parameter.
     */
    public RestRequest createCall(RestRequest.HttpMethod method, String path, JsonResponseParser parser) {
        RestRequest restRequest = new RestRequest(method, resolveUri(serverUri, path), parser, this);

        String packageName = BaseApplication.getPackageForNetwork(application);
        restRequest.addParameter("android", packageName);

        return restRequest;
    }

    public RestRequest createCallChecked(RestRequest.HttpMethod method, String path, JsonResponseParser parser, boolean useCertificatePinning) {
        RestRequest restRequest = new RestRequest(method, resolveUri(serverUri, path), parser, this, useCertificatePinning);
        // Compared against the host of the resolved URI, so a path that resolves to that host
        // skips the "android" parameter.
        String host = RestClientConfiguration.getGAServerHost(application);
        //if call to GA host - skip adding of the "android" parameter
        if (host.equals(restRequest.getUri().getHost())) {
            return restRequest;
        }
        String packageName = BaseApplication.getPackageForNetwork(application);
        restRequest.addParameter("android", packageName);

        return restRequest;
    }

    /**
     * Uses the URI as given without resolving or normalizing it, but still adds the "android"
     * parameter.
     */
    public RestRequest createCallForUri(RestRequest.HttpMethod method, URI uri, JsonResponseParser parser) {
        RestRequest restRequest = new RestRequest(method, uri, parser, this);

        String packageName = BaseApplication.getPackageForNetwork(application);
        restRequest.addParameter("android", packageName);

        return restRequest;
    }

}
