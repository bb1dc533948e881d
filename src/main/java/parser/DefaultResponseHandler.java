/*
 * Turns the bytes of a 2xx response body into a String, decoded as UTF-8.
 */
package parser;

import java.nio.charset.StandardCharsets;

/**
 * Body as the response text.
 */
public class DefaultResponseHandler extends JsonResponseParser {

    @Override
    protected Object parse(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }
}
