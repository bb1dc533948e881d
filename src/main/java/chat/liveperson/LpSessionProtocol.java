package chat.liveperson;

import java.text.SimpleDateFormat;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.chat.liveperson.ChatSession;
import org.fenberex.dialmyapp.chat.liveperson.LpServerLinkManager;

public class LpSessionProtocol extends ChatSession{
    /**
     * Pattern gives millisecond times with an RFC 822 zone, such as
     * "2000-01-01T00:00:00.000+0000". SimpleDateFormat is not thread-safe, so each session keeps
     * its own.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public final String           serverLink;

    public LpSessionProtocol(BaseApplication application, String accountId, String host, String appId, String appKey) {
        super(application, accountId, host, appId, appKey);
        this.serverLink   = LpServerLinkManager.buildKey(accountId, host, appId, appKey);
    }
}
