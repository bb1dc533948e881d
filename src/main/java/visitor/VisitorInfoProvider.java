package visitor;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.util.PermissionUtils;

/**
 * The device's user as a company's chat agent sees the visitor: the owner's own contact card
 * ("Me", read with READ_CONTACTS), the device's own number and its SIM.
 */
public class VisitorInfoProvider {
    private final BaseApplication application;

    public VisitorInfoProvider(Context context) {
        application = InjectingRef.getApplicationInstance(context);
    }

    /**
     * {"name": ..., "phones": [...], "emails": [...]} from the contact card; what is not known is
     * left out. withOwnNumber puts the device's own number first among the phones (given only
     * with the user's consent to send private info).
     */
    public JSONObject getUserInfo(boolean withOwnNumber) {
        JSONObject info = new JSONObject();
        JSONArray phones = new JSONArray();
        JSONArray emails = new JSONArray();
        if (withOwnNumber) {
            String own = application.get(PhoneNumberDetectionManager.class).getOwnPhoneNumber();
            if (!TextUtils.isEmpty(own))
                phones.put(own);
        }
        Cursor card = null;
        try {
            if (PermissionUtils.checkPermissionGranted(application, Manifest.permission.READ_CONTACTS))
                card = application.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY), new String[]{ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1}, null, null, null);
            while (card != null && card.moveToNext()) {
                String type = card.getString(0);
                String value = card.getString(1);
                if (TextUtils.isEmpty(value))
                    continue;
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type))
                    info.put("name", value);
                else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type))
                    phones.put(value);
                else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type))
                    emails.put(value);
            }
            if (phones.length() > 0)
                info.put("phones", phones);
            if (emails.length() > 0)
                info.put("emails", emails);
        } catch (JSONException e) {
            BaseApplication.logError("visitor info: " + e);
        } finally {
            if (card != null)
                card.close();
        }
        return info;
    }

    public SIM getSim() {
        return application.get(SIM.class);
    }
}
