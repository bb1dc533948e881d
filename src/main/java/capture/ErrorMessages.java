package capture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error objects the Capture plugin answers with: {code, message}.
 */
public final class ErrorMessages {

    private static final String[] MESSAGES = {
            "Error capturing media.",           // 0: the media file could not be prepared or read
            "Camera permission denied.",        // 1
            "Microphone permission denied.",    // 2
            "Canceled."                         // 3: no media captured
    };

    private ErrorMessages() {
    }

    public static JSONObject get(int code) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", MESSAGES[code]);
        } catch (JSONException e) {
            // keys are not null
        }
        return error;
    }
}
