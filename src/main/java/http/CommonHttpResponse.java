package http;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * What the server answered to a RestRequest: status code, headers and the body bytes.
 */
public class CommonHttpResponse {
    public final Response response;
    private final int responseCode;
    private final byte[] body;

    public CommonHttpResponse(int responseCode, Map<String, List<String>> headers, byte[] body) {
        this.responseCode = responseCode;
        this.response = new Response(headers);
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getBody() {
        return body;
    }

    public String getResponseText() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public static class Response {
        private final Map<String, List<String>> headers;

        public Response(Map<String, List<String>> headers) {
            this.headers = headers;
        }

        /**
         * Header names as the server sent them; the null name holds the status line.
         */
        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        /**
         * The values of the header joined by ", ", or null when it is absent.
         */
        public String getHeader(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : TextUtils.join(", ", values);
        }
    }
}
