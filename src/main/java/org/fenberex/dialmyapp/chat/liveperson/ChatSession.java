/*
 * Runs one chat over a visit as a small state machine (NONE, WAITING, CHATTING, ENDED) driven by
 * JSON documents fetched from the server. createChat posts an XML request and loads the chat
 * document from the returned Location; applyChatDocument then updates the link fields, the state
 * and the events, and calls scheduleIdleCheck. Outgoing text is posted line by line while CHATTING
 * and is otherwise queued in pendingLines. The queue is emptied either into the pre-chat text of a
 * new chat or, once the state turns to chatting, through sendText. Incoming lines from others are
 * tagged and passed to the message manager on the executor.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.text.TextUtils;

import net.HttpResponse;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import device.DeviceIdProvider;
import visitor.VisitorInfoProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ITypedCallback;

import chat.liveperson.LpVisitProtocol;

abstract public class ChatSession extends LpVisitProtocol
{
    public ChatSession(BaseApplication application, String company, String accountId, String host, String appKey)
    {
        super(application, accountId, host, appKey);
        // Setting the activity clock at construction makes the first idle check measure quiet time
        // from creation.
        lastActivityTime = Calendar.getInstance().getTimeInMillis();
        state = ChatState.NONE;
        // Writers on several threads add to this list, but iterating it still needs a lock on the
        // list itself, as buildPreChatText and handleState take.
        pendingLines = Collections.synchronizedList(new ArrayList<String>());
        this.company = company;
    }

    /**
     * Each run only puts itself back on the executor 10 seconds later.
     */
    public final Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
        {
            executeDelayed(pollTask, 10, TimeUnit.SECONDS);
        }
    };

    public ChatState getState()
    {
        return state;
    }

    public boolean isChatInProgress()
    {
        // A chat counts as running only while the visit is active and the state is WAITING or
        // CHATTING.
        return isActive() && state != ChatState.NONE && state != ChatState.ENDED;
    }

    // returns false if need to await reply
    public boolean pollEvents(boolean forced)
    {
        if (isChatInProgress())
        {
            long now = Calendar.getInstance().getTimeInMillis();
            // Unforced calls fetch nothing and always return false. They only expire a chat whose
            // last request is over 5 minutes old; a request made 6 minutes ago drops the state to
            // NONE.
            if (!forced)
            {
                if ((now - lastRequestTime) > 5 * 60 * 1000) // 5 minutes
                    state = ChatState.NONE;
                return false;
            }
            // The request time is stamped before the fetch, so a fetch that yields nothing still
            // counts as a request for the staleness check.
            lastRequestTime = now;
            try
            {
                // nextUrl comes from the last parsed links; a malformed URL is swallowed, leaving
                // state and activity time unchanged.
                applyChatDocument(getJson(new URI(appendVersion(nextUrl))));
                lastActivityTime = now;
            }
            catch (URISyntaxException e)
            {
            }

        }

        // True means the chat is still running after the fetch, which waitUntilReady and
        // CreateChatTask treat as ready.
        return isChatInProgress();
    }

    /**
     * Retries every 3 seconds with no limit until ready, then calls the callback once with this
     * session. An active chat is polled, an inactive visit is brought up (account, visit), and an
     * active visit without a chat is refreshed.
     */
    public void waitUntilReady(final ITypedCallback callback)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The branch is chosen again on every attempt, so a visit that comes up while
                // retrying moves on to the refresh or poll path.
                if (isChatInProgress())
                    checkReady(pollEvents(true));
                else if (!isActive())
                    checkReady(ensureVisit());
                else
                    checkReady(refreshVisit());
            }

            // Reschedules this same runnable rather than a new one, so the callback fires only on
            // the attempt that reports ready.
            private void checkReady(boolean ready)
            {
                if (ready)
                    callback.onSucceed(ChatSession.this);
                else
                    executeDelayed(this, 3, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * ASCII letters and digits pass through. Whitespace and other printable characters become
     * decimal references, for example space as "&#32;" and '<' as "&#60;". Other control
     * characters and undefined code points are dropped. A surrogate pair becomes one reference,
     * for example U+1F600 as "&#128512;".
     */
    static public StringBuilder encodeForXml(String line)
    {
        StringBuilder result = new StringBuilder(line.length());
        for( int i = 0; i < line.length(); i++ )
        {
            char c = line.charAt(i);
            if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') )
                result.append(c);
            else if (!Character.isWhitespace(c))
            {
                if (!Character.isISOControl(c))
                {
                    if (Character.isHighSurrogate(c))
                    {
                        // The index moves onto the low half here, so the loop's own increment then
                        // moves past the pair.
                        if (++i < line.length())
                        {
                            if (Character.isSurrogatePair(c, line.charAt(i)))
                            {
                                // Combining the halves gives the code point; D83D followed by DE00
                                // gives 128512.
                                int utf32 = Character.toCodePoint(c, line.charAt(i));
                                if (Character.isDefined(utf32))
                                {
                                    result.append("&#");
                                    result.append(utf32);
                                    result.append(";");
                                }
                            }
                        }
                    }
                    else
                    {
                        if (!Character.isLowSurrogate(c))
                        {
                            if (Character.isDefined(c))
                            {
                                result.append("&#");
                                result.append((int) c);
                                result.append(";");
                            }
                        }
                        else
                            ++i;
                    }
                }
            }
            else
            {
                result.append("&#");
                result.append((int) c);
                result.append(";");
            }
        }
        return result;
    }

    public final void handleEvents(JSONArray array)
    {
        // A null array is ignored; a non-object entry comes back as null from optJSONObject, and
        // handleEvent skips it.
        if (array != null)
            for (int i = 0; i != array.length(); ++i)
                handleEvent(array.optJSONObject(i));
    }

    public final void handleEvent(final JSONObject entry)
    {
        if (entry == null)
            return;

        String type = entry.optString("@type");
        // Events are filtered by numeric id. With lastEventId 4, an event with id 4 is dropped,
        // while id 5 is handled and becomes the new mark. A missing @id defaults to 0, and since
        // the mark never drops below 0, such an event is never handled.
        long id = Long.parseLong(entry.optString("@id", "0"));
        if (id <= lastEventId)
        {
            return;
        }

        // The mark moves before dispatch, so ignored types such as url and a2a-transfer still
        // advance it.
        lastEventId = id;
        if ("state".equals(type))
            handleState(entry);
        else if ("url".equals(type))
        {
        }
        else if ("line".equals(type))
        {
            // Lines by "you" are the visitor's own and are not echoed. Others are tagged with
            // company and type "chat", then delivered on the executor.
            if (!"you".equals(entry.optString("by")))
            {
                try
                {
                    // Tagging changes the event object itself before it is handed over.
                    entry.put("from", company);
                    entry.put("type", "chat");
                } catch (JSONException e1)
                {
                }
                // Delivery runs later on the executor, not on the thread that is parsing the
                // document.
                execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        messageManager.onMessage(entry);
                    }
                });
            }
        }
        else if ("a2a-transfer".equals(type))
            ; // a2a transfer
    }

    /**
     * Starts from customText, appended as given without encoding. It adds <line> entries for the
     * visitor's name, phones and emails when present, then SIM and Android lines, which are always
     * added, so the result is never null. For name Ann and phones 1 and 2 it yields "<line>Name:
     * Ann</line><line>Phones: 1, 2</line>" before the SIM line. Queued pendingLines follow after a
     * blank line, each prefixed with the name, and the queue is emptied.
     */
    public final String buildPreChatText(String customText)
    {
        String result = customText;
        VisitorInfoProvider vip = new VisitorInfoProvider(application);
        JSONObject visitor = vip.getUserInfo(true);
        String name = visitor.optString("name", null);
        if(name != null)
        {
            if (result == null)
                result = "";
            result = result + "<line>Name: " + encodeForXml(name) + "</line>";
        }
        JSONArray phones = visitor.optJSONArray("phones");
        if (phones != null && phones.length() > 0)
        {
            if (result == null)
                result = "";
            result = result + "<line>Phones: ";
            for (int i = 0; i != phones.length(); ++i)
            {
                result = result + encodeForXml(phones.optString(i));
                // The separator follows every item but the last, so three phones get two commas.
                if (i != phones.length() - 1)
                    result = result + ", ";
            }
            result = result + "</line>";
        }
        JSONArray emails = visitor.optJSONArray("emails");
        if (emails != null && emails.length() > 0)
        {
            if (result == null)
                result = "";
            result = result + "<line>Emails: ";
            for (int i = 0; i != emails.length(); ++i)
            {
                result = result + encodeForXml(emails.optString(i));
                if (i != emails.length() - 1)
                    result = result + ", ";
            }
            result = result + "</line>";
        }
        if (result == null)
            result = "";
        result = result + "<line>SIM: " + vip.getSim().getInfo() + "</line>";
        result = result + "<line>Android: " + DeviceIdProvider.getPid(application) + "</line>";
        // The size check runs outside the lock, but the copy and the clear both run under it, so
        // no line can be added between being copied and being cleared.
        if (pendingLines.size() > 0)
        {
            result = result + "<line> </line>";
            synchronized (pendingLines)
            {
                for (String line : pendingLines)
                    result = result + "<line>" + (name != null ? encodeForXml(name) + ": " : "") + encodeForXml(line) + "</line>";
                pendingLines.clear();
            }
        }
        return result;
    }

    public void requestChat(String skill, String serviceQueue, int maxWaitTime, String agent, String chatReferrer, String initialQuestionText, ITypedCallback callback)
    {
        // Creation runs on the executor as a CreateChatTask, which retries until a chat is in
        // progress.
        execute(new CreateChatTask(this, skill, serviceQueue, maxWaitTime, agent, chatReferrer, initialQuestionText, callback));
    }

    /**
     * Returns at once when no chat is in progress. Otherwise, after afterMS, it waits until 5
     * seconds have passed since the last activity and then calls pollEvents(false), which only
     * expires a chat that has been stale for over 5 minutes.
     */
    public final void scheduleIdleCheck(long afterMS)
    {
        if (!isChatInProgress())
            return;

        executeDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                long now = Calendar.getInstance().getTimeInMillis();
                // With activity at t=0, a check at t=3000 reschedules itself for 2000 ms later; at
                // t=5000 the check falls through to pollEvents(false).
                if ((now - lastActivityTime) < 5000)
                    scheduleIdleCheck((lastActivityTime + 5000) - now);
                else
                    pollEvents(false);
            }
        }, afterMS, TimeUnit.MILLISECONDS);
    }

    public final void handleInfo(JSONObject engagementInfo)
    {
        // The info object is read for its state field in the same way as a state event.
        handleState(engagementInfo);
    }

    public final void parseLinks(JSONArray links)
    {
        if (links != null)
            for (int i = 0; i != links.length(); ++i)
            {
                JSONObject link = links.optJSONObject(i);
                String rel = link.optString("@rel");
                if ("events".equals(rel))
                    eventsUrl = link.optString("@href", null);
                else if ("self".equals(rel))
                    selfUrl = link.optString("@href", null);
                else if ("info".equals(rel))
                    infoUrl = link.optString("@href", null);
                else if ("transcript-request".equals(rel))
                    transcriptUrl = link.optString("@href", null);
                else if ("next".equals(rel))
                    nextUrl = link.optString("@href", null);
                else if ("visit-session".equals(rel))
                    visitSessionUrl = link.optString("@href", null);
            }
    }

    public final void applyChatDocument(JSONObject doc)
    {
        if (doc != null)
        {
            JSONObject chat = doc.optJSONObject("chat");
            if (chat != null)
            {
                // Links are parsed before info and events, so eventsUrl and nextUrl are current
                // when a chatting state sends queued lines or the next poll runs.
                parseLinks(chat.optJSONArray("link"));

                handleInfo(chat.optJSONObject("info"));

                // events come either as an array or as a single object
                JSONObject events = chat.optJSONObject("events");
                if (events != null)
                {
                    JSONArray a = events.optJSONArray("event");
                    if (a != null)
                        handleEvents(a);
                    else
                        handleEvent(events.optJSONObject("event"));
                }
            }
            // Test builds skip the idle check; otherwise every non-null document, even one without
            // a chat object, leads to scheduleIdleCheck(10000).
            if (!BaseApplication.IS_TEST)
                scheduleIdleCheck(10000);
        }
    }

    public final void handleState(final JSONObject info)
    {
        // A null info object or an unknown state value leaves the state as it was.
        String stateValue = info == null ? null : info.optString("state");
        if ("waiting".equals(stateValue))
            state = ChatState.WAITING;
        else if ("chatting".equals(stateValue))
        {
            state = ChatState.CHATTING;
            if (pendingLines.size() > 0)
            {
                // Lines are copied and cleared under the list lock and then sent on the executor,
                // so the posts run without holding the lock.
                final ArrayList<String> pending = new ArrayList<>();
                synchronized (pendingLines)
                {
                    pending.addAll(pendingLines);
                    pendingLines.clear();
                }
                execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        while (pending.size() > 0)
                            sendText(pending.remove(0));
                    }
                });
            }
        }
        else if ("ended".equals(stateValue))
            state = ChatState.ENDED;
    }

    /**
     * While CHATTING, each line is posted to eventsUrl as its own XML line event, and a malformed
     * eventsUrl drops the text. In any other state the lines are queued, and from NONE or ENDED a
     * chat is requested with no skill, queue, agent or callback. String.split drops trailing empty
     * parts, so "hi\n" sends only "hi".
     */
    public void sendText(String text)
    {
        String[] lines = text.split("\n");
        if (state == ChatState.CHATTING)
        {
            URI postUri = null;
            try
            {
                postUri = new URI(appendVersion(eventsUrl));
            }
            catch (URISyntaxException e)
            {
            }
            if (postUri != null)
                for (String l : lines)
                    postJson(postUri, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><event type=\"line\"><text>" + encodeForXml(l) + "</text></event>");
        }
        else
        {
            Collections.addAll(pendingLines, lines);
            // In WAITING the lines stay queued until handleState sends them when chatting begins.
            if ((state == ChatState.NONE) || (state == ChatState.ENDED))
                requestChat(null, null, 0, null, null, null, null);
        }
    }

    /**
     * Resets the event mark for the new chat and posts an XML request to action. On HTTP 201 it
     * fetches the chat from the Location header and returns true only if a chat is then in
     * progress. Any other status, no response, no Location header or a malformed URL gives false.
     */
    public boolean createChat(String action, long visitorId, String skill, String serviceQueue, int maxWaitTime, String agent, String chatReferrer, String initialQuestionText)
    {
        lastEventId = 0;
        // The new chat's staleness counts from this request.
        lastRequestTime = Calendar.getInstance().getTimeInMillis();
        String preChatLines = buildPreChatText(initialQuestionText);
        // Optional elements are left out when empty or, for maxWaitTime, when not positive;
        // preChatLines goes in as built because it already holds <line> markup. With skill "sales"
        // and maxWaitTime 0, the request carries <skill>sales</skill> and no maxWaitTime element.
        String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>" +
                             (TextUtils.isEmpty(skill) ? "" : "<skill>" + encodeForXml(skill) + "</skill>") +
                             (TextUtils.isEmpty(serviceQueue) ? "" : "<serviceQueue>" + encodeForXml(serviceQueue) + "</serviceQueue>") +
                             (maxWaitTime <= 0 ? "" : "<maxWaitTime>" + maxWaitTime + "</maxWaitTime>") +
                             (TextUtils.isEmpty(chatReferrer) ? "" : "<chatReferrer>" + encodeForXml(chatReferrer) + "</chatReferrer>") +
                             (TextUtils.isEmpty(agent) ? "" : "<agent>" + encodeForXml(agent) + "</agent>") +
                             "<userAgent>DialMyApp</userAgent>" +
                             (TextUtils.isEmpty(preChatLines) ? "" : "<preChatLines>" + preChatLines + "</preChatLines>") +
                             "<visitorId>" + visitorId + "</visitorId>" +
                             "</request>";

        HttpResponse response = null;
        try
        {
            response = post(new URI(appendVersion(action)), request);
            if (response != null)
            {
                if (response.getStatusCode() == HttpURLConnection.HTTP_CREATED)
                {
                    // The header is looked up under its lowercase name.
                    String location = response.getHeaders().get("Location".toLowerCase());
                    if (location == null)
                        return false;
                    applyChatDocument(getJson(new URI(appendVersion(location))));
                    return isChatInProgress();
                }
            }
            return false;
        }
        catch (URISyntaxException e)
        {
            logError(e);
            return false;
        }
    }

    /**
     * These link fields are filled from chat documents by parseLinks and may be null.
     */
    public String transcriptUrl;
    public String selfUrl;
    public String infoUrl;
    public String nextUrl;
    public String eventsUrl;
    public String visitSessionUrl;

    /**
     * Epoch milliseconds of the last forced poll or chat request; pollEvents(false) expires the
     * chat once this is over 5 minutes old.
     */
    public long lastRequestTime;
    /**
     * Highest event id handled so far, reset to 0 for each new chat.
     */
    public long lastEventId;

    /**
     * Set at construction and after each forced poll; the idle check waits for 5 quiet seconds
     * measured from this time.
     */
    public long lastActivityTime;

    /**
     * Only WAITING and CHATTING count as a chat in progress; NONE and ENDED allow a new chat to be
     * requested.
     */
    public enum ChatState
    {
        NONE,
        WAITING,
        CHATTING,
        ENDED
    }

    /**
     * Written into the "from" field of incoming lines.
     */
    public final String company;

    /**
     * Outgoing lines held until a chat is chatting or until they are folded into a new chat's
     * pre-chat text.
     */
    public final List<String> pendingLines;

    public ChatState state;


}
