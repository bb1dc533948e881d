/*
 * Normalizes a dialed number to a "+"-prefixed form, choosing among three strategies by feature
 * flags and country code; a null number yields an empty string. The Brazil path, used when its
 * flag is on and the country is "BR", builds a "+55" number by hand and, given a context, can
 * insert an area code stored in default shared preferences. The Mexico flag prepends "+52" to
 * numbers lacking "+". Otherwise libphonenumber first tests whether the digits are valid as an
 * international number, keeping "+digits" if so, and else parses them against the country code and
 * formats them as E.164.
 */
package dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import java.io.Serializable;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.fenberex.dialmyapp.app.BaseApplication;

import app.resources.FeatureFlags;

public abstract class PhoneNumberParser implements Serializable {

    /**
     * Passes no context, so the Brazil path cannot insert a stored area code.
     */
    public static String parseNumber(String number, String countryCode) {
        return parseNumberWithContext(number, countryCode,null);
    }

    public static String parseNumberWithContext(String number, String countryCode, Context context) {

        BaseApplication.i("start utils.parse " + number);

        String parsed = "";

        if(number==null){
            return parsed;
        }

        // Checked before the Mexico flag, so with both flags on a "BR" number takes the Brazil
        // path.
        if(FeatureFlags.brazilEnabled && "BR".equalsIgnoreCase(countryCode)) {
            return parseBrazilNumber(number, countryCode, context, true);
        }

        if(!FeatureFlags.mexicoEnabled){
            // the number is returned unchanged when parsing fails
            parsed = number;
            try {
                final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                boolean startWithPlus = false;

                BaseApplication.i("start utils.parse");

                if(!number.startsWith("+")) {
                    try {
                        // An empty region only parses numbers with a leading "+", so the leading
                        // digits are tried as a country code.
                        Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse("+" + number, "");

                        final boolean isItInternatonalNumber = phoneUtil.isValidNumber(phoneNumberProto);
                        if (isItInternatonalNumber) {
                            startWithPlus = true;
                        }
                    } catch (NumberParseException e) {
                        BaseApplication.i("isAlmostValidNumber err: " + e.getLocalizedMessage());
                    }
                }

                if (startWithPlus) {
                    parsed = "+" + number;
                    BaseApplication.i("end utils.parse: adding \"+\"");
                }else{
                    // A parse failure here is swallowed by the outer catch, leaving parsed equal
                    // to the input number.
                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, countryCode);
                    BaseApplication.i("end utils.parse");
                    parsed = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
            }catch (NumberParseException e) {
            }catch (Throwable t){
            }
        }else{
            // No validation is done: "5512345678" becomes "+525512345678", and a number already
            // starting with "+" is returned as is.
            if(!number.startsWith("+")) {
                parsed = "+52"+number;
                BaseApplication.i("end utils.parse added mexico code manually " + parsed);
                return parsed;
            }
            else{
                BaseApplication.i("end utils.parse don't change number" + number);
                return number;
            }
        }

        BaseApplication.i("end utils.parse" + parsed);
        return parsed;

    }

    /**
     * Steps run in order: add "+55", strip parentheses and spaces, drop a zero after "+55", then
     * adjust by network-portion length.
     */
    public static String parseBrazilNumber(String number, String countryCode, Context context, boolean tryToChangeTheRestPartOfTheNumber) {

        String parsed = "";

        String numberTemp = number;

        if(!numberTemp.startsWith("+")){
            numberTemp = "+55" + numberTemp;
        }
        numberTemp = numberTemp.replaceAll("\\(|\\)|\\s", "");
        // After the prefix and stripping, "(011) 9876" becomes "+550119876" and then "+55119876".
        if(numberTemp.startsWith("+550")){
            numberTemp = "+55" + numberTemp.substring(4);
        }

        String networkPortion = PhoneNumberUtils.extractNetworkPortion(numberTemp);
        String restPortion = PhoneNumberUtils.extractPostDialPortion(numberTemp);

        BaseApplication.i("networkPortion=" + networkPortion + " restPortion=" + restPortion);

        // Both length branches read the unchanged networkPortion, and their ranges (15 or more, 12
        // or fewer) never overlap. Here "+551234987654321" keeps substring(5), "34987654321",
        // giving "+5534987654321".
        if(networkPortion.length() >= 15) {
            int length = 5;

            if(numberTemp.startsWith("+550")){
                length = 6;
            }

            numberTemp = "+55" + networkPortion.substring(length)  + restPortion;
        }

        // A "+55" network portion of 12 characters or fewer gets the stored code inserted after
        // "+55": "+5598765432" with code "11" becomes "+551198765432".
        if(context!=null && networkPortion.length() <= 12 && networkPortion.startsWith("+55")) {

            int length = 3;

            if(networkPortion.startsWith("+550")){
                length = 4;
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference yields "", so only the "+55" prefix is rebuilt around the
            // remaining digits.
            numberTemp = "+55" + sharedPreferences.getString("DMA_PHONE_LAC", "") + networkPortion.substring(length) + restPortion;
        }

        // parseNumberWithContext always passes true, so this trimming of the first five characters
        // applies only to other callers.
        if(!tryToChangeTheRestPartOfTheNumber) {
            if(numberTemp.length() > 12){
                parsed = "+55" + numberTemp.substring(5);
            }
            else {
                parsed = numberTemp;
            }
        }else {
            parsed = numberTemp;
        }

        // A result equal, ignoring case, to "+55nullnull" is returned as an empty string.
        if("+55nullnull".equalsIgnoreCase(parsed)){
            parsed = "";
        }

        BaseApplication.i("end utils.parse added brazil code manually " + parsed);
        return parsed;

    }
}
