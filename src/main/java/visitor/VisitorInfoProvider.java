package visitor;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.fenberex.dialmyapp.util.PermissionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the device owner's own contact card ("Me", ContactsContract.Profile) tells of the user:
 * "name" and, when asked for, "phones" and "emails". Without the contacts permission only the
 * asked-for empty lists.
 */
public class VisitorInfoProvider {
    public final Context context;

    public VisitorInfoProvider(Context context) {
        this.context = context;
    }

    public JSONObject collectUserInfo(boolean withPhones, boolean withEmails) throws JSONException {
        JSONObject info = new JSONObject();
        JSONArray phones = new JSONArray();
        JSONArray emails = new JSONArray();
        if (PermissionUtils.checkPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
            Uri data = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            try (Cursor cursor = context.getContentResolver().query(data,
                    new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1}, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    String type = cursor.getString(0);
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type))
                        info.put("name", cursor.getString(1));
                    else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type))
                        phones.put(cursor.getString(1));
                    else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type))
                        emails.put(cursor.getString(1));
                }
            }
        }
        if (withPhones)
            info.put("phones", phones);
        if (withEmails)
            info.put("emails", emails);
        return info;
    }
}
