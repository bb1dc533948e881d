package chat.liveperson;

import android.util.Pair;

import net.HttpRequest;
import net.HttpResponse;
import net.HttpMethod;

import java.net.URI;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.Actor;

/**
 * Base for LivePerson REST calls. Every request carries the Authorization header built from
 * appKey, and every call blocks until the response arrives.
 */
public abstract class LpProtocol extends Actor{
    public NetConnection        netConnection;
    public final String accountId;
    public final String host;
    public final String scheme;
    public final String version;
    public final String appKey;
    public final String deviceId;
    public final String appName;
    public final String appSecret;

    public final Pair<String, String> authHeader;

    public MessageManager messageManager;

    public LpProtocol(BaseApplication application, String accountId, String host, String appKey)
    {
         // deviceId, appName and appSecret default to empty strings, never null.
         this(application, accountId, host, appKey, "", "", "");
    }

    public LpProtocol(BaseApplication application, String accountId, String host, String appKey,
                      String deviceId, String appName, String appSecret)
    {
        super(application, "LpProtocol@"+accountId);
        this.netConnection = NetConnection.getInstance(this.application);
        this.accountId     = accountId;
        this.host          = host;
        this.scheme        = "https";
        this.version       = "1";
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.appName = appName;
        this.appSecret = appSecret;
        // Built once from the final appKey, so the header value cannot change for the life of this
        // instance.
        this.authHeader    = new Pair<>("Authorization", "LivePerson appKey=" + appKey);
    }

    public String appendVersion(final String url) {
        // Adds the API version as the last query parameter. For example, ".../account/7" becomes
        // ".../account/7?v=1" and ".../x?a=b" becomes ".../x?a=b&v=1".
        return url + (url.contains("?") ? "&" : "?") + "v=" + version;
    }

    /**
     * Returns only the parsed body. The cast fails with ClassCastException if the handler produced
     * anything other than a JSONObject.
     */
    public JSONObject getJson(final URI uri){

        HttpRequest req = new HttpRequest(HttpMethod.GET, uri);
        req.addHeader(authHeader.first, authHeader.second);
        req.setResponseHandler(new parser.JsonResponseHandler());

        HttpResponse r = netConnection.runSync(req);

        return r == null ? null : (JSONObject) r.getBody();
    }

    /**
     * Returns the whole response so callers can read the status code and headers, unlike postJson.
     */
    public HttpResponse post(final URI uri, final String body){
        HttpRequest req = new HttpRequest(HttpMethod.POST, uri);
        req.setBody(body);
        req.addHeader(authHeader.first, authHeader.second);
        req.setCacheable(false);
        req.setResponseHandler(new parser.JsonResponseHandler());
        return netConnection.executeSync(req);
    }

    public JSONObject postJson(final URI uri, final String body){
        HttpRequest req = new HttpRequest(HttpMethod.POST, uri);
        req.setBody(body);
        req.addHeader(authHeader.first, authHeader.second);
        req.setResponseHandler(new parser.JsonResponseHandler());
        req.setCacheable(false);
        HttpResponse r = netConnection.runSync(req);
        return r == null ? null : (JSONObject) r.getBody();
    }

    // PUT is sent as a POST carrying a method override header
    public HttpResponse      put(final URI uri, final String body){
        HttpRequest req = new HttpRequest(HttpMethod.POST, uri);
        req.setBody(body);
        req.addHeader(authHeader.first, authHeader.second);
        req.addHeader("X-HTTP-Method-Override", "PUT");
        req.setCacheable(false);
        req.setResponseHandler(new parser.JsonResponseHandler());
        return netConnection.executeSync(req);
    }

    /**
     * Same method override as put, but returns only the parsed body.
     */
    public JSONObject putJson(final URI uri, final String body){
        HttpRequest req = new HttpRequest(HttpMethod.POST, uri);
        req.setBody(body);
        req.addHeader(authHeader.first, authHeader.second);
        req.addHeader("X-HTTP-Method-Override", "PUT");
        req.setResponseHandler(new parser.JsonResponseHandler());
        req.setCacheable(false);
        HttpResponse r = netConnection.runSync(req);
        return r == null ? null : (JSONObject) r.getBody();
    }
}
