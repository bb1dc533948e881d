/*
 * Exposes data to a page as a JavaScript interface. pushData is fixed at construction. sharedProps
 * are filled by native code and read by the page as strings.
 */
package app.resources;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * The page's window.__LucyConnector__: the push message that opened the page (or null) and the
 * properties the opener shared with it.
 */
public class LucyConnector {
    public final BaseApplication application;
    public final JSONObject pushData;
    public final Map<String, Object> sharedProps = new HashMap<String, Object>();

    public LucyConnector(BaseApplication application, JSONObject pushData) {
        this.application = application;
        this.pushData = pushData;
    }

    /**
     * Synchronized with getSharedProp, because the page's calls arrive on WebView's own background
     * thread.
     */
    public synchronized void setSharedProp(String key, Object value) {
        sharedProps.put(key, value);
    }

    @JavascriptInterface
    public String getPushData() {
        return pushData != null ? pushData.toString() : null;
    }

    @JavascriptInterface
    public synchronized String getSharedProp(String key) {
        final Object value = sharedProps.get(key);
        // Values are stringified with String.valueOf. A key that was never set, or was set to
        // null, gives null.
        return value != null ? String.valueOf(value) : null;
    }
}
