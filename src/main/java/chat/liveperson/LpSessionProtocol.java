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
    public final String           visitKey;

    public LpSessionProtocol(BaseApplication application, String company, String accountId, String host, String appKey) {
        super(application, company, accountId, host, appKey);
        this.visitKey     = LpServerLinkManager.buildKey(company, accountId, host, appKey);
    }
}
