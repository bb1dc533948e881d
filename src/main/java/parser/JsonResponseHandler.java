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

    public Object parse(String text) throws JSONException {
        return new JSONObject(text);
    }
}
