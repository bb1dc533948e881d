package net;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import parser.ByteArrayResponseHandler;
import parser.DefaultResponseHandler;
import parser.JsonResponseParser;

/**
 * A request for NetConnection: an absolute URL, or a path resolved against the API server, and
 * the options that say how to send it.
 */
public class HttpRequest {
    private final HttpMethod method;
    private URI uri;
    private String path;
    private Boolean checked;
    private String body;
    private JsonResponseParser responseHandler;
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private HttpCallback callback;
    private File file;
    private String fileName;

    private boolean retryEnabled;
    private boolean compressionEnabled = true;
    private boolean authenticated;
    private boolean anonymous;
    private boolean external;
    private boolean longTimeout;
    private boolean followRedirects;
    private boolean cacheable = true;
    private boolean binary;
    private boolean jsonEncoded;
    private boolean immediate;

    /**
     * An "http://" or "https://" URL is used as it is; anything else is a path on the API server.
     */
    public HttpRequest(HttpMethod method, String pathOrUrl) {
        this.method = method;
        if (pathOrUrl.regionMatches(true, 0, "http://", 0, 7) || pathOrUrl.regionMatches(true, 0, "https://", 0, 8))
            this.uri = URI.create(pathOrUrl);
        else
            this.path = pathOrUrl;
    }

    public HttpRequest(HttpMethod method, URI uri) {
        this.method = method;
        this.uri = uri;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public URI getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    /**
     * Certificate pinning flag; null when the request does not ask for it.
     */
    public Boolean getChecked() {
        return checked;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Without a handler the body is read as text, or as bytes for a binary request.
     */
    public JsonResponseParser getResponseHandler() {
        if (responseHandler == null)
            return binary ? new ByteArrayResponseHandler() : new DefaultResponseHandler();
        return responseHandler;
    }

    public void setResponseHandler(JsonResponseParser responseHandler) {
        this.responseHandler = responseHandler;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public HttpCallback getCallback() {
        return callback;
    }

    public void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    /**
     * Sends the API credentials.
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Sent without the library's User-Agent, which names the device and the app.
     */
    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * A URL of a foreign server: the "android" parameter is not added.
     */
    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public boolean isLongTimeout() {
        return longTimeout;
    }

    public void setLongTimeout(boolean longTimeout) {
        this.longTimeout = longTimeout;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    /**
     * The body is JSON and is sent as application/json.
     */
    public boolean isJsonEncoded() {
        return jsonEncoded;
    }

    public void setJsonEncoded(boolean jsonEncoded) {
        this.jsonEncoded = jsonEncoded;
    }

    /**
     * Sent once, now: no retries with backoff.
     */
    public boolean isImmediate() {
        return immediate;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }
}
