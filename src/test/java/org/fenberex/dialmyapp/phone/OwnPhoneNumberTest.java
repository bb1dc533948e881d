package org.fenberex.dialmyapp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OwnPhoneNumberTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private BaseApplication start(boolean consent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(RequestSendPrivateInfoHelper.DMA_SEND_PRIVATE_INFO, consent).commit();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return InjectingRef.getApplicationInstance(context);
    }

    @Test
    public void aSetNumberIsKeptAndGivenInInternationalForm() {
        BaseApplication application = start(true);
        PhoneNumberDetectionManager manager = application.get(PhoneNumberDetectionManager.class);

        manager.setPhoneNumber("(650) 253-0000");
        assertEquals("+16502530000", manager.getOwnPhoneNumber());

        // kept as given, and read back validated by the next manager
        assertEquals("(650) 253-0000", manager.getSimCardPhoneNumber());
        assertEquals("6502530000", new PhoneNumberDetectionManager(application).phoneNumber);
    }

    @Test
    public void numbersOfTheWrongLengthAreRefused() {
        BaseApplication application = start(true);
        PhoneNumberDetectionManager manager = application.get(PhoneNumberDetectionManager.class);

        assertNull(PhoneNumberDetectionManager.validateMsisdn(application, "12345"));
        assertNull(PhoneNumberDetectionManager.validateMsisdn(application, "+52 55 1234 5678"));
        assertNull(PhoneNumberDetectionManager.validateMsisdn(application, "(---) ---"));
        assertEquals("123456", PhoneNumberDetectionManager.validateMsisdn(application, "+12345-6"));
        application.getPreferences().putInt("DMA_MAX_MSISDN_LENGTH_PNDM", 17);
        assertEquals("525512345678", PhoneNumberDetectionManager.validateMsisdn(application, "+52 55 1234 5678"));
        application.getPreferences().putInt("DMA_MAX_MSISDN_LENGTH_PNDM", 15);

        // a refused number gives way to the one the install referrer brought, taken as it is
        manager.setPhoneNumber("12345");
        assertEquals("", manager.getOwnPhoneNumber());
        application.getPreferences().putString("dma_referrer_phonenumber", "+5215512345678");
        assertEquals("+5215512345678", manager.getOwnPhoneNumber());
    }

    @Test
    public void theStartKeepsTheNumberOfTheInstallReferrer() {
        // the app store's referrer service, played by the test; without it the number stays ""
        // (numbersOfTheWrongLengthAreRefused)
        ComponentName store = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo storePackage = new PackageInfo();
        storePackage.packageName = store.getPackageName();
        storePackage.versionCode = 80837300;
        shadowOf(context.getPackageManager()).installPackage(storePackage);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(context.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(store,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=x&dma_referrer_phonenumber=%2B4741234567");
                        return details;
                    }
                });
        assertEquals("+4741234567", start(true).get(PhoneNumberDetectionManager.class).getOwnPhoneNumber());
    }

    @Test
    public void withoutTheUsersConsentNoNumberIsGiven() {
        BaseApplication application = start(false);
        PhoneNumberDetectionManager manager = application.get(PhoneNumberDetectionManager.class);

        manager.setPhoneNumber("(650) 253-0000");
        application.getPreferences().putString("dma_referrer_phonenumber", "+5215512345678");
        assertEquals("", manager.getOwnPhoneNumber());
    }
}
