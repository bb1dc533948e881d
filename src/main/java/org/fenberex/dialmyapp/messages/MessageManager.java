package org.fenberex.dialmyapp.messages;

import inbox.ChatCache;
import inbox.PushMessage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.resources.DrawableIds;
import app.resources.StringIds;
import app.company.CompanyProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.PopupActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.util.PowerUtils;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.Utils;

public class MessageManager extends DiscoverableSubsystem{

    public final List<MessageListener> listeners = new ArrayList<MessageListener>();
    public JSONObject storeJson;

    public IconManager iconManager;
    public CompanyProfileManager profileManager;

    public final Object lock = new Object();

    public LruCache chatCache;
    public static final long[] VIBRATE_PATTERN = {1000L, 1000L, 1000L, 1000L, 1000L};

    public MessageManager(final Context context) {
        super(context, "MessageManager");
        int maxkB = application.getPreferences().getInt("DMA_DEFAULT_LRU_MAX_BLOCKS_MM", 128);
        chatCache = new ChatLruCache(maxkB * 1024);
    }

    @Override
    public void onStartup() {
        super.onStartup();
        loadStore(application);
        execute(new Runnable() {
            public void run() {
                showUnreadNotification(null);
            }
        });
    }

    public static String encodeForUrl(final String urlPart) {
        try {
            return URLEncoder.encode(urlPart, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return urlPart;
        }
    }

    @Override
    public void onMessage(final JSONObject message){
        final String profileEntryId = message.optString("from", "SUNY");
        profileManager.updateProfile(profileEntryId, new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile companyProfile) {
                final String type = message.optString("type", null);
                if ("web".equals(type) && companyProfile != null) {
                    showWebNotification(message, companyProfile);
                    return;
                }

                if (companyProfile != null) {
                    try {
                        message.put("logo", companyProfile.getLogo());
                    } catch (JSONException ignored) {
                    }
                }

                storeIncomingMessage(message, !"popup".equals(type));

                if ("popup".equals(type) || "notification".equals(type) || "chat".equals(type)) {
                    final PushMessage pushMessage = new PushMessage(MessageManager.this, message);
                    dispatchPushMessage(pushMessage);
                }
            }
        });
    }

    public final PendingIntent createContentIntent(Intent intent) {
        return PendingIntent.getActivity(application, 0, intent, Utils.getPendingIntentFlag());
    }

    public final void showUnreadNotification(final PushMessage message) {
        synchronized (lock) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(application, InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID);
            PushMessage pushMessage = message;
            String logoUrl = null;
            boolean silentNotification = false;
            String bulkSender = null;
            String bannerUrl = null;
            List messages = null;

            try {
                switch (storeJson.getInt("unreadInStore")) {
                    case 0:
                        application.getNotificationManager().cancel(1);
                        return;
                    case 1:
                        if (message == null) {
                            pushMessage = findUnreadMessage(message);
                        }
                        logoUrl = pushMessage.json.optString("logo", null);
                        bannerUrl = pushMessage.json.optString("banner_url", null);
                        // a stored message without a banner gets no ticker, sound or vibration
                        silentNotification = message == null && bannerUrl == null;
                        builder.setContentTitle(pushMessage.getSubject())
                                .setContentText(pushMessage.getText())
                                .setContentInfo(pushMessage.getContentInfo());
                        builder.setContentIntent(createContentIntent(PopupActivity.createIntent(profileManager, pushMessage)));

                        if (!silentNotification) {
                            builder.setTicker(pushMessage.getSubject());
                        }
                        break;
                    default:
                        messages = collectUnreadMessages();
                        for (Object entry : messages) {
                            JSONObject inboxEntry = (JSONObject) entry;
                            String logo = inboxEntry.optString("logo");
                            String banner_url = inboxEntry.optString("banner_url");
                            String from = inboxEntry.optString("from");
                            if (bulkSender != null) {
                                if (!bulkSender.equals(from)) {
                                    bulkSender = null;
                                    logoUrl = null;
                                    bannerUrl = null;
                                    break;
                                }
                            } else {
                                bulkSender = from;
                                logoUrl = logo;
                                bannerUrl = banner_url;
                            }

                        } //for

                        builder.setContentTitle(application.getString(StringIds.notification_text_unread_messages, messages.size())).setContentText(application.getString(StringIds.notification_text_content));
                        if (message != null) {
                           builder.setTicker(application.getString(StringIds.notification_text_unread_messages, messages.size()));
                        }

                        final Intent intent;
                        if (bulkSender == null) {
                            intent = InboxActivity.createIntent(application);
                        } else {
                            intent = ViewChatActivity.createIntent(profileManager, profileManager.findProfileEntry(bulkSender));
                        }
                        builder.setContentIntent(createContentIntent(intent));
                        break;
                }
            } catch (JSONException ignored) {
            }

            builder.setSmallIcon(DrawableIds.dma_ic_stat_notify_lucy);
            if (!silentNotification && pushMessage != null && pushMessage.hasSound()) {
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            if (!silentNotification && pushMessage != null && pushMessage.hasVibration()) {
                builder.setVibrate(VIBRATE_PATTERN);
            }

            if (!TextUtils.isEmpty(bannerUrl)) {
                iconManager.getData(bannerUrl, new BannerCallback(builder, messages, logoUrl));
            } else {
                buildNotificationWithLogo(builder, logoUrl, messages);
            }
        }
    }

    public final void postNotification(NotificationCompat.Builder builder, List messages) {
        Notification notification = messages != null ? builder.setNumber(messages.size()).build() : builder.build();
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        application.getNotificationManager().notify(1, notification);
    }

    public class BannerCallback extends ITypedCallback<Bitmap>{
        public final NotificationCompat.Builder builder;
        public final List messages;
        public final String logoUrl;

        public BannerCallback(NotificationCompat.Builder builder, List messages, String logoUrl) {
            this.builder = builder;
            this.messages = messages;
            this.logoUrl = logoUrl;
        }

        @Override
        public void onSucceed(Bitmap bitmap) {
            if (bitmap != null){
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }
            buildNotificationWithLogo(builder, logoUrl, messages);
        }
    }

    public final void buildNotificationWithLogo(final NotificationCompat.Builder builder, final String logoUrl, final List messages) {
        if (logoUrl == null) {
            builder.setLargeIcon(BitmapFactory.decodeResource(application.getResources(), DrawableIds.dma_ic_launcher_lucy));
            postNotification(builder, messages);
        } else {
            iconManager.getData(logoUrl, new ITypedCallback<Bitmap>() {
                @Override
                public void onSucceed(Bitmap bitmap) {
                    builder.setLargeIcon(bitmap);
                    postNotification(builder, messages);
                }
            });
        }
    }


    public List collectUnreadMessages() {
        final List<JSONObject> messages = new ArrayList<JSONObject>();
        for (CompanyProfile profile : profileManager.getProfiles()) {
            final ChatCache cache = getProfileCache(profile.getName());
            if (cache == null) {
                continue;
            }
            final JSONObject profileJson = cache.getJson();
            if (profileJson == null){
                continue;
            }

            if (profileJson.optInt("unreadInProfile") == 0){
                continue;
            }

            final JSONArray jsonArray = profileJson.optJSONArray("messages");
            if (jsonArray != null) {
                for (int i = 0; i != jsonArray.length(); i++) {
                    final JSONObject messageInfo = jsonArray.optJSONObject(i);
                    if (messageInfo.optBoolean("unread")) {
                        messages.add(messageInfo);
                    }
                }
            }
        }
        return messages;
    }

    public final PushMessage findUnreadMessage(PushMessage message) {
        if (message != null) {
            return message;
        }
        for (CompanyProfile profile : profileManager.getProfiles()) {
            final ChatCache cache = getProfileCache(profile.getName());
            if (cache == null) {
                continue;
            }
            final JSONObject profileJson = cache.getJson();
            if (profileJson == null){
                continue;
            }
            if (profileJson.optInt("unreadInProfile") == 0){
                continue;
            }
            final JSONArray jsonArray = profileJson.optJSONArray("messages");
            if (jsonArray != null) {
                for (int i = 0; i != jsonArray.length(); i++) {
                    final JSONObject messageInfo = jsonArray.optJSONObject(i);
                    if (messageInfo.optBoolean("unread")) {
                        message = new PushMessage(this, messageInfo);
                        break;
                    }
                }
            }

            if (message != null) {
                break;
            }
        }
        return message;
    }

    public final void showWebNotification(final JSONObject message, final CompanyProfile profile) {
        try {
            final String subject = message.getString("text");
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(application, InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID);
            final String profileUrl = ViewProfileActivity.getProfileUrlPrefix(profileManager.application.getApplicationContext()) + encodeForUrl(profile.getName());
            final Intent intent = ViewProfileActivity.createProfileIntent(profileManager, profile, profileUrl, message.toString());
            final PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, intent, Utils.getPendingIntentFlag());
            final String logoUrl = profile.getLogo();
            builder.setContentTitle(profile.getName())
                    .setContentText(subject)
                    .setSmallIcon(DrawableIds.dma_ic_stat_notify_lucy)
                    .setAutoCancel(true)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVibrate(VIBRATE_PATTERN)
                    .setContentIntent(pendingIntent);
            if (logoUrl == null) {
                builder.setLargeIcon(BitmapFactory.decodeResource(application.getResources(), DrawableIds.dma_ic_launcher_lucy));
                final Notification notification = builder.build();
                application.getNotificationManager().notify(0, notification);
            } else {
                iconManager.getData(logoUrl, new ITypedCallback<Bitmap>() {
                    @Override
                    public void onSucceed(Bitmap bitmap) {
                        builder.setLargeIcon(bitmap);
                        final Notification notification = builder.build();
                        application.getNotificationManager().notify(0, notification);
                    }
                });
            }
        } catch (final JSONException e) {
            BaseApplication.logError(e.getMessage());
        }
    }

    public class ChatLruCache extends LruCache<String, ChatCache> {

        public ChatLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public int sizeOf(String key, ChatCache value) {
            return value.getSize();
        }

        @Override
        public ChatCache create(String key) {
            return loadCacheEntry(key);
        }

        public ChatCache loadCacheEntry(String profileId) {
            final File file = getMessageFile(profileId, application);
            if (file.exists()) {
                final String s = StreamUtils.getStreamContents(file);
                try {
                    return new ChatCache(MessageManager.this, profileId, new JSONObject(s));
                } catch (JSONException ignored) {
                }
            }
            return null;
        }
    }

    public static File getMessageFile(String profile, BaseApplication application) {
        final File file = new File(application.getConfiguration().getFilesDir(application), "messages.dir");
        //noinspection ResultOfMethodCallIgnored
        file.mkdirs();
        String encodedProfile = null;
        try {
            encodedProfile = Base64.encodeToString(profile.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException ignored) {
        }
        return new File(file, encodedProfile);
    }

    public void updateProfileUnread(final String profile_id, int id, boolean unread) {
        synchronized (lock) {
            final ChatCache c = (ChatCache) chatCache.get(profile_id);
            if (c != null) {
                c.updateUnread(id, unread);
            }
        }
        notifyUnreadStateChanged(profile_id, id, unread);
    }

    public void removeProfileMessage(final String profile_id, int id) {
        synchronized (lock) {
            final ChatCache c = (ChatCache) chatCache.get(profile_id);
            if (c != null) {
                c.removeMessage(id);
            }
        }

        notifyMessageRemoved(profile_id, id);
    }

    public void markProfileMessagesRead(final String profileID) {
        synchronized (lock) {
            final ChatCache c = (ChatCache) chatCache.get(profileID);
            if (c != null) {
                c.markAllRead();
            }
        }

        notifyProfileUpdated(profileID);
    }

    public void clearProfileMessages(final String profileID) {

        synchronized (lock) {
            final ChatCache c = (ChatCache) chatCache.get(profileID);
            if (c != null) {
                c.clear();
            }
        }

        notifyProfileCleared(profileID);
    }

    public void addLocalMessage(final String profileId, final String subject, final String html) {
        final JSONObject messageInfo = new JSONObject();
        try {
            messageInfo.put("from", profileId);
            messageInfo.put("to", profileId);
            messageInfo.put("subject", subject);
            messageInfo.put("html", html);
            messageInfo.put("unread", false);

            synchronized (lock) {
                final ChatCache c = (ChatCache) chatCache.get(profileId);
                // a company with no messages yet gets its inbox, as storeIncomingMessage does
                (c != null ? c : new ChatCache(this, profileId, null)).addLocalMessage(messageInfo);
            }
        } catch (JSONException ignored) {
        }
        notifyMessageReceived(messageInfo);
    }

    public final void loadStore(BaseApplication application) {
        final File file = getMessagesJsonFile(application);
        final String s = StreamUtils.getStreamContents(file);
        if (s != null) {
            try {
                storeJson = new JSONObject(s);
            } catch (JSONException e) {
                //noinspection ResultOfMethodCallIgnored
                getMessagesJsonFile(application).delete();
            }
        }

        if (storeJson == null) {
            resetStore();
        }
    }

    public static File getMessagesJsonFile(BaseApplication application) {
        return new File(application.getConfiguration().getFilesDir(application), "messages.json");
    }

    public void removeListener(MessageListener messageListener) {
        synchronized(listeners){
            listeners.remove(messageListener);
        }
    }

    public abstract static class MessageListener {
        public abstract void onMessageReceived(JSONObject messageInfo);
        public abstract void onUnreadStateChanged(String profileId, int id, boolean unread);
        public abstract void onMessageRemoved(String profileId, int id);
        public abstract void onProfileCleared(String profileId);
        public abstract void onProfileUpdated(String profileId);
    }

    public void notifyMessageReceived(final JSONObject messageInfo) {
        synchronized(listeners){
            for (MessageListener messageListener : listeners) {
                messageListener.onMessageReceived(messageInfo);
            }
        }
    }

    public void notifyUnreadStateChanged(final String profileId, final int id, final boolean unread) {
        synchronized(listeners){
            for (MessageListener messageListener : listeners) {
                messageListener.onUnreadStateChanged(profileId, id, unread);
            }
        }
    }

    public void notifyMessageRemoved(final String profileId, final int id) {
        synchronized(listeners){
            for (MessageListener messageListener : listeners) {
                messageListener.onMessageRemoved(profileId, id);
            }
        }
    }

    public final void notifyProfileCleared(final String profileId) {
        synchronized(listeners){
            for (MessageListener messageListener : listeners) {
                messageListener.onProfileCleared(profileId);
            }
        }
    }

    public void notifyProfileUpdated(final String profileId) {
        synchronized(listeners){
            for (MessageListener messageListener : listeners) {
                messageListener.onProfileUpdated(profileId);
            }
        }
    }

    public final void resetStore() {
        storeJson = new JSONObject();

        try {
            storeJson.put("unreadInStore", 0);
            storeJson.put("nextIdInStore", 1);
        } catch (JSONException ignored) {
        }

        saveStore();
    }

    public void addListener(MessageListener messageListener) {
        synchronized(listeners){
            listeners.add(messageListener);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    public void saveStore() {
        try {
            final String s = storeJson.toString(2);
            final File file = getMessagesJsonFile(application);
            try {
                final FileOutputStream fileOutputStream = new FileOutputStream(file);
                final PrintWriter printWriter = new PrintWriter(fileOutputStream);
                printWriter.print(s);
                printWriter.flush();
                printWriter.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
        } catch (JSONException ignored) {
        }

        showUnreadNotification(null);
    }

    // returns the next message id and advances the counter
    public int nextMessageId() throws JSONException {
        synchronized (lock) {
            int ret = storeJson.getInt("nextIdInStore");
            storeJson.put("nextIdInStore", ret + 1);
            return ret;
        }
    }

    public JSONObject attachMessages(final JSONObject resultJson, final String profileId) throws JSONException {

        synchronized (lock) {
            final ChatCache c = (ChatCache) chatCache.get(profileId);
            if (c != null) {
                resultJson.put("messages", c.getMessages());
                resultJson.put("unreadInProfile", c.getUnreadCount());
            } else {
                resultJson.put("messages", new JSONArray());
                resultJson.put("unreadInProfile", 0);
            }
        }

        return resultJson;
    }

    public JSONObject attachUnreadCount(final JSONObject resultJson, final String profileId) throws JSONException {
        synchronized (lock) {
            final ChatCache c = (ChatCache) chatCache.get(profileId);
            if (c != null) {
                resultJson.put("unreadInProfile", c.getUnreadCount());
            } else {
                resultJson.put("unreadInProfile", 0);
            }
        }

        return resultJson;
    }

    public ChatCache getProfileCache(final String profileID) {
        return (ChatCache) chatCache.get(profileID);
    }

    public void adjustUnreadCount(int adj) throws JSONException {
        synchronized (lock) {
            if (storeJson == null) {
                loadStore(application);
            }
            try {
                int value = storeJson.optInt("unreadInStore", 0) + adj;
                if (value < 0) {
                    value = 0;
                }
                storeJson.put("unreadInStore", value);
            } catch (JSONException e) {
                throw e;
            }
        }
    }

    public final void storeIncomingMessage(JSONObject message, boolean unread) {
        final String friend = message.optString("from", "SUNY");
        final CompanyProfile profileEntry = profileManager.findProfileEntry(friend);
        if (profileEntry == null) {
            return;
        }
        synchronized (lock) {
            ChatCache cache = (ChatCache) chatCache.get(friend);
            if (cache == null) {
                cache = new ChatCache(this, friend, null);
                cache.setLogo(profileEntry.getLogo());
            }
            try {
                cache.setLogo(profileEntry.getLogo());
                cache.addMessage(message, unread);
                cache.save();
                saveStore();
            } catch (JSONException ignored) {
            }
        }

        notifyMessageReceived(message);
    }

    public void dispatchPushMessage(final PushMessage message) {
        final String type = message.getType();
        if ("popup".equals(type)) {
            this.application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final PowerManager pm = MessageManager.this.application.getPowerManager();
                    // wake the screen so the popup is visible
                    final PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "Acmechat popup screen lock"
                    );
                    try {
                        final int timeout = MessageManager.this.application.getPreferences().getInt("DMA_WAKE_LOCK_TIMEOUT_MM", 5000);
                        if (timeout >= 0) {
                            wakeLock.acquire(timeout);
                        }
                    } catch (Throwable ignored) {

                    }

                    if (message.hasVibration()) {
                        message.vibrate();
                    }

                    if (message.hasSound()) {
                        message.playSound();
                    }

                    PopupActivity.show(profileManager, message, true);

                    showUnreadNotification(message);
                }
            });
        } else if ("notification".equals(type) || "chat".equals(type)) {
            PowerUtils.getInstance().acquireWakeLock(
                    application,
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    message.getSubject(),
                    SystemClock.uptimeMillis(), false
            );
            showUnreadNotification(message);
       }
    }
}
