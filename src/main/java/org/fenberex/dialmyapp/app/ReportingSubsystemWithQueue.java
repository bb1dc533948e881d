/*
 * A reporting subsystem whose payloads are strings held in a QueuePrefs named after the subsystem.
 * enqueue stores an entry and triggers a report, and wantToSend reads the head entry. doSend POSTs
 * that entry and removes it from the queue only when the response has a body, so a failed send
 * leaves it in place for the next attempt.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;

import net.HttpMethod;
import net.HttpRequest;

import org.fenberex.dialmyapp.util.preferences.QueuePrefs;

public class ReportingSubsystemWithQueue extends ReportingSubsystem {
    public final QueuePrefs queue;

    public ReportingSubsystemWithQueue(Context context, String name, String url) {
        super(context, name, url);
        queue = new QueuePrefs(application, name);
    }

    public void enqueue(String data) {
        queue.put(data);
        tryReport();
    }

    public Object wantToSend() {
        return queue.get();
    }

    public boolean doSend(Object data) {
        String url = this.url;
        String actualData = data.toString();

        logInfo(String.format(
                "actualData=%s",
                actualData));

        // Entries prefixed with "@239@" carry their own target URL on the first line
        if (actualData.startsWith("@239@")) {
            // For "@239@X\nB", the text from index 5 up to the newline gives url "X" and the body
            // becomes "B". If the prefix has no newline after it, indexOf returns -1, substring
            // throws, and run logs this as a failed send.
            int lastIndex = actualData.indexOf('\n');
            url = actualData.substring(5, lastIndex);
            actualData = actualData.substring(lastIndex + 1);
        }

        HttpRequest httpRequest = new HttpRequest(HttpMethod.POST, url);
        httpRequest.setBody(actualData);
        httpRequest.setRetryEnabled(Boolean.TRUE);

        // Only a non-null response body counts as delivered; queue.remove then drops the head
        // entry, which is the one wantToSend returned unless the queue changed in between.
        Object response = netConnection.runSync(httpRequest).getBody();
        if (response != null) {
            queue.remove();
            return true;
        }

        return false;
    }
}
