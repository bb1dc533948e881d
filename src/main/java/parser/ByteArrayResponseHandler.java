package parser;

/**
 * Body as the response bytes.
 */
public class ByteArrayResponseHandler extends JsonResponseParser {

    @Override
    protected Object parse(byte[] body) {
        return body;
    }
}
