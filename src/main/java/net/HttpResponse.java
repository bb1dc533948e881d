/*
 * A read-only record that NetConnection hands to HttpCallback.onSuccess. All fields are set in the
 * constructors, and the getters return them as given, without copying.
 */
package net;

import java.util.Map;

/**
 * Status code, response headers (names lower-cased), the body as parsed by the request's response
 * handler, and the raw response text.
 */
public class HttpResponse {
    private final int statusCode;
    private final Map<String, String> headers;
    private final Object body;
    private final String uri;
    private final String responseText;

    public HttpResponse(int statusCode, Map<String, String> headers, Object body, String uri) {
        // Responses built with this constructor carry no raw text, so getResponseText returns null
        // for them.
        this(statusCode, headers, body, uri, null);
    }

    public HttpResponse(int statusCode, Map<String, String> headers, Object body, String uri, String responseText) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.uri = uri;
        this.responseText = responseText;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Returned as the handler produced it; callers cast it to the type their handler yields.
     */
    public Object getBody() {
        return body;
    }

    public String getUri() {
        return uri;
    }

    public String getResponseText() {
        return responseText;
    }
}
