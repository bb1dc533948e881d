package inbox;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.MessageManager;

/**
 * A company message as it is shown to the user: {"from": profile, "type": popup|notification|chat,
 * "subject", "text", "sound", "vibrate", "logo", "banner_url", ...}. Sound and vibration are on
 * unless the message turns them off.
 */
public class PushMessage {
    public final MessageManager messageManager;
    public final JSONObject json;

    public PushMessage(MessageManager messageManager, JSONObject json) {
        this.messageManager = messageManager;
        this.json = json;
    }

    public String getType() {
        return json.optString("type");
    }

    // a message without a subject is titled with its sender
    public String getSubject() {
        final String subject = json.optString("subject");
        return TextUtils.isEmpty(subject) ? json.optString("from") : subject;
    }

    public String getText() {
        return json.optString("text");
    }

    public String getContentInfo() {
        return json.optString("from");
    }

    public boolean hasSound() {
        return json.optBoolean("sound", true);
    }

    public boolean hasVibration() {
        return json.optBoolean("vibrate", true);
    }

    public void vibrate() {
        final Vibrator vibrator = messageManager.application.getVibrator();
        if (vibrator != null) {
            vibrator.vibrate(MessageManager.VIBRATE_PATTERN, -1);
        }
    }

    public void playSound() {
        final Ringtone ringtone = RingtoneManager.getRingtone(messageManager.application, Settings.System.DEFAULT_NOTIFICATION_URI);
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
