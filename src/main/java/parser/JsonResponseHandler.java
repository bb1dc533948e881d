package parser;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body as a JSONObject; null when it is not a JSON object.
 */
public class JsonResponseHandler extends JsonResponseParser {

    @Override
    protected Object parse(byte[] body) {
        try {
            return parse(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null for no text (a response without a body), as ProfileRegistry expects.
     */
    public Object parse(String text) throws JSONException {
        return text == null ? null : new JSONObject(text);
    }
}
