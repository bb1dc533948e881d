package dialer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localAndInternationalNumbersBecomeE164() {
        assertEquals("+12025550123", PhoneNumberParser.parseNumber("2025550123", "US"));
        assertEquals("+442079460958", PhoneNumberParser.parseNumber("020 7946 0958", "GB"));
        // dialled without "+", but valid as an international number
        assertEquals("+442079460958", PhoneNumberParser.parseNumber("442079460958", "US"));
        assertEquals("+442079460958", PhoneNumberParser.parseNumberWithContext("+44 20 7946 0958", "DE", context));
        assertEquals("", PhoneNumberParser.parseNumber(null, "US"));
        assertEquals("not a number", PhoneNumberParser.parseNumber("not a number", "US"));
    }

    @Test
    public void brazilianNumbersGetCountryAndAreaCodes() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DMA_PHONE_LAC", "11").commit();

        assertEquals("+5511987654321", PhoneNumberParser.parseNumberWithContext("11987654321", "BR", context));
        // area code from DMA_PHONE_LAC
        assertEquals("+5511987654321", PhoneNumberParser.parseNumberWithContext("987654321", "BR", context));
        // a foreign number keeps its own country code
        assertEquals("+12025550123", PhoneNumberParser.parseNumberWithContext("+12025550123", "BR", context));
        // trunk 0 and carrier code 15 dropped
        assertEquals("+5511987654321", PhoneNumberParser.parseBrazilNumber("015 11 98765 4321", "BR", context, true));
        // without the rest of the number changed, the area code is left out
        assertEquals("+55987654321", PhoneNumberParser.parseBrazilNumber("+5511987654321", "BR", null, false));
    }
}
