package inbox;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.MessageManager;

/**
 * One company's inbox, stored in MessageManager.getMessageFile(profile) as
 * {"profile": id, "logo": url, "unreadInProfile": n, "messages": [{..., "id": n, "unread": b}]}.
 * Message ids come from MessageManager.nextMessageId(); every change of the unread count is also
 * applied to the store-wide count. Callers hold MessageManager.lock.
 */
public class ChatCache {
    public final MessageManager messageManager;
    public final String profileId;
    public final JSONObject json;
    // taken once: LruCache must see the same weight when the entry leaves as when it came in
    public final int size;

    public ChatCache(MessageManager messageManager, String profileId, JSONObject stored) {
        this.messageManager = messageManager;
        this.profileId = profileId;
        this.json = stored != null ? stored : new JSONObject();
        try {
            json.put("profile", profileId);
            if (json.optJSONArray("messages") == null) {
                json.put("messages", new JSONArray());
            }
        } catch (JSONException ignored) {
        }
        this.size = json.toString().length();
    }

    public int getSize() {
        return size;
    }

    public JSONObject getJson() {
        return json;
    }

    public JSONArray getMessages() {
        return json.optJSONArray("messages");
    }

    public int getUnreadCount() {
        return json.optInt("unreadInProfile", 0);
    }

    public void setLogo(String logo) {
        try {
            json.put("logo", logo);
        } catch (JSONException ignored) {
        }
    }

    public void addMessage(JSONObject message, boolean unread) throws JSONException {
        message.put("id", messageManager.nextMessageId());
        message.put("unread", unread);
        getMessages().put(message);
        if (unread) {
            adjustUnread(1);
        }
    }

    public void addLocalMessage(JSONObject message) throws JSONException {
        addMessage(message, false);
        save();
        messageManager.saveStore();
    }

    // marks the message with this id read or unread
    public void updateUnread(int id, boolean unread) {
        final JSONObject message = findMessage(id);
        if (message == null || message.optBoolean("unread") == unread) {
            return;
        }
        try {
            message.put("unread", unread);
            adjustUnread(unread ? 1 : -1);
        } catch (JSONException ignored) {
        }
        saveAll();
    }

    // removes the message with this id (ProfilePlugin's "removeMessage", through MessageManager.removeProfileMessage)
    public void removeMessage(int id) {
        final JSONArray messages = getMessages();
        for (int i = 0; i != messages.length(); i++) {
            final JSONObject message = messages.optJSONObject(i);
            if (message != null && message.optInt("id", -1) == id) {
                messages.remove(i);
                try {
                    if (message.optBoolean("unread")) {
                        adjustUnread(-1);
                    }
                } catch (JSONException ignored) {
                }
                saveAll();
                return;
            }
        }
    }

    public void markAllRead() {
        final JSONArray messages = getMessages();
        int read = 0;
        try {
            for (int i = 0; i != messages.length(); i++) {
                final JSONObject message = messages.optJSONObject(i);
                if (message != null && message.optBoolean("unread")) {
                    message.put("unread", false);
                    read++;
                }
            }
            adjustUnread(-read);
        } catch (JSONException ignored) {
        }
        saveAll();
    }

    public void clear() {
        try {
            adjustUnread(-getUnreadCount());
            json.put("messages", new JSONArray());
        } catch (JSONException ignored) {
        }
        saveAll();
    }

    public void save() {
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(MessageManager.getMessageFile(profileId, messageManager.application));
            final PrintWriter printWriter = new PrintWriter(fileOutputStream);
            printWriter.print(json.toString());
            printWriter.flush();
            printWriter.close();
            fileOutputStream.close();
        } catch (IOException e) {
            messageManager.logError("cannot save messages of " + profileId, e);
        }
    }

    public final JSONObject findMessage(int id) {
        final JSONArray messages = getMessages();
        for (int i = 0; i != messages.length(); i++) {
            final JSONObject message = messages.optJSONObject(i);
            if (message != null && message.optInt("id", -1) == id) {
                return message;
            }
        }
        return null;
    }

    public final void adjustUnread(int adj) throws JSONException {
        json.put("unreadInProfile", Math.max(0, getUnreadCount() + adj));
        messageManager.adjustUnreadCount(adj);
    }

    // the store keeps the global counters and refreshes the summary notification
    public final void saveAll() {
        save();
        messageManager.saveStore();
    }
}
