package parser;

import http.CommonHttpResponse;

/**
 * Turns the answer to a request into the body the caller reads from HttpResponse.getBody().
 */
public abstract class JsonResponseParser {

    /**
     * Null when there is no answer, the status is not 2xx or the body cannot be read.
     */
    public Object parse(CommonHttpResponse response) {
        if (response == null || response.getResponseCode() / 100 != 2 || response.getBody() == null)
            return null;
        return parse(response.getBody());
    }

    protected abstract Object parse(byte[] body);
}
