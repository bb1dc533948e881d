package dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.StartActivityWorker;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls reach the library as the phone's broadcasts reach AppReceiver, after the application's
 * start has created the library from a stored address book and Bloom filter.
 */
@RunWith(RobolectricTestRunner.class)
public class CallInterceptionTest {
    private static final String PAGE = "https://acme.appportal.example/p.html";
    private final Application context = RuntimeEnvironment.getApplication();
    private final PreferencesHolder prefs = new PreferencesHolder(context);
    private final List<String> log = new CopyOnWriteArrayList<>();
    private BaseApplication app;

    @Before
    public void setUp() {
        for (String host : new String[]{RestClientConfiguration.API_SERVER_HOST, RestClientConfiguration.GA_SERVER_HOST,
                RestClientConfiguration.STORAGE_SERVER_HOST})
            prefs.putString(host, "localhost:9");
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("us");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        BaseApplication.setLogsCallback(new ITypedCallback<String>() {
            @Override
            public void onSucceed(String line) {
                log.add(line);
            }
        });
    }

    private static JSONObject profile(String name, JSONObject... phones) throws Exception {
        return new JSONObject().put("profile", name).put("version", 1).put("url", PAGE).put("phones", new JSONArray(phones));
    }

    private static JSONObject phone(String number, Object... settings) throws Exception {
        JSONObject phone = new JSONObject().put("phone", number);
        for (int i = 0; i < settings.length; i += 2)
            phone.put((String) settings[i], settings[i + 1]);
        return phone;
    }

    /**
     * The stored address book holds the profiles, the stored filter their numbers and extra keys;
     * the library is created 10 s after the application.
     */
    private void start(List<String> bloomOnly, JSONObject... profiles) throws Exception {
        BloomFilter<CharSequence> filter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 100, 0.0001);
        List<String> numbers = new ArrayList<>(bloomOnly);
        for (JSONObject profile : profiles)
            for (int i = 0; i < profile.getJSONArray("phones").length(); i++)
                numbers.add(profile.getJSONArray("phones").getJSONObject(i).getString("phone"));
        for (String number : numbers)
            filter.put(number);
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(new File(context.getFilesDir(), "bloomer.bloom"))))) {
            out.writeObject(filter);
            out.writeLong(5);
            out.writeInt(0);
        }
        Files.write(new File(context.getFilesDir(), "address_book.json").toPath(),
                new JSONObject().put("format", 0).put("profiles", new JSONArray(profiles)).toString().getBytes(StandardCharsets.UTF_8));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        app = InjectingRef.getApplicationInstance(context);
        CompanyProfileManager cpm = app.get(CompanyProfileManager.class);
        for (int i = 0; i < 200 && (cpm.bloomerManager.isFilterMissing() || cpm.findProfile(numbers.get(numbers.size() - 1)) == null); i++)
            Thread.sleep(20);
        assertEquals(profiles[profiles.length - 1].getString("profile"), cpm.findProfile(numbers.get(numbers.size() - 1)).profile.getName());
    }

    private void send(Intent intent) {
        new AppReceiver().onReceive(context, intent);
    }

    private void dial(String number) {
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    private void phoneState(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    /**
     * Runs the main looper (and so WorkManager, whose delays also wait for real time) for the
     * given simulated time and gives the activities started meanwhile.
     */
    private List<Intent> started(int seconds) throws InterruptedException {
        List<Intent> intents = new ArrayList<>();
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
            for (Intent next; (next = shadowOf(context).getNextStartedActivity()) != null; )
                intents.add(next);
        }
        return intents;
    }

    private static Intent only(List<Intent> intents, Class<?> activity) {
        Intent found = null;
        for (Intent intent : intents) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName()))
                found = intent;
        }
        assertTrue(activity.getSimpleName() + " in " + intents, found != null);
        return found;
    }

    private int startActivityWorks() throws Exception {
        int count = 0;
        for (WorkInfo info : WakeUpServiceJob.getWorkManager(context).getWorkInfosByTag(StartActivityWorker.class.getName()).get())
            count += info.getState() == WorkInfo.State.SUCCEEDED ? 1 : 0;
        return count;
    }

    @Test
    public void dialledProfileNumberOpensItsPageAndMaybeNumberLoads() throws Exception {
        start(Collections.singletonList("+13035550100"), profile("Acme", phone("+12025550123", "hangup", true)));

        dial("2025550123");
        dial("3035550100");
        List<Intent> intents = started(4);

        Intent page = only(intents, OutgoingCallActivity.class);
        assertEquals(PAGE, page.getStringExtra("url"));
        assertEquals("+12025550123", page.getStringExtra("contact_point"));
        assertEquals("2025550123", page.getStringExtra("originalPhoneNumber"));
        assertTrue(page.getBooleanExtra("hangup_call", false));
        assertEquals("Acme", new JSONObject(page.getStringExtra("profile json")).getString("profile"));
        Intent load = only(intents, LoadProfileActivity.class);
        assertEquals("+13035550100", load.getStringExtra("phoneNumber"));
        assertEquals("3035550100", load.getStringExtra("originalPhoneNumber"));
    }

    @Test
    public void anInterceptedCallOpensTheWindowInWhichPushesAreIgnored() throws Exception {
        start(Collections.<String>emptyList(), profile("Acme", phone("+12025550123")));
        prefs.putBoolean(IntercommunicationHelper.ENABLED, true);

        dial("2025550123");
        // the work that keeps the call's time starts after 1 s
        for (int i = 0; i < 20 && !IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(context); i++)
            started(1);
        assertTrue(IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(context));
        FcmHandler.onNewMessageReceived(context, "{\"title\": \"news\", \"dma_library_data\": {\"action\": \"appConfigUpdateAction\"}}");
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("dma_latest_push_payload", null));
    }

    @Test
    public void offHookNotAfterRingingIsTakenForAnOutgoingCall() throws Exception {
        start(Collections.<String>emptyList(), profile("Acme", phone("+12025550123")));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK)
                .putExtra("incoming_number", "2025550123"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(Collections.emptyList(), started(4));
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK)
                .putExtra("incoming_number", "2025550123"));
        assertEquals("+12025550123", only(started(4), OutgoingCallActivity.class).getStringExtra("contact_point"));
    }

    @Test
    public void emergencyOutOfScopeUnknownAndRefusedNumbersPassUntouched() throws Exception {
        String emergency = PhoneNumberParser.parseNumberWithContext("911", "US", context);
        start(Collections.<String>emptyList(), profile("Acme", phone("+12025550122"), phone("+12025550124"), phone(emergency),
                phone("+12025550125", "rule", "number.indexOf('+1303') == 0"), phone("+12025550126", "hours", "00:00-00:00")));
        prefs.putBoolean("were_emerg_numbers_collected_ever", true);
        prefs.putStringSet("device_emergency_numbers", Collections.singleton("911"));
        prefs.putStringSet("OWNER_WILDCARD_FROM_SERVER", new HashSet<>(Arrays.asList("911", "3035550199", "202555012[4-6]")));

        dial("911");
        dial("2025550122");
        dial("3035550199");
        // refused by the phone's rule and by its hours
        dial("2025550125");
        dial("2025550126");
        assertEquals(Collections.emptyList(), started(4));
        dial("2025550124");
        only(started(4), OutgoingCallActivity.class);
    }

    @Test
    public void callEndOpensDelayedProfileAndReportsDuration() throws Exception {
        start(Collections.<String>emptyList(), profile("Late", phone("+12025550188", "show-after-finish", true, "open-delay", 1)),
                profile("Meter", phone("+12025550177", "duration-tracking", true, "charge-interval", 60)));

        for (String number : new String[]{"2025550188", "2025550177"}) {
            dial(number);
            // a call takes time: the work the dialling queued and the one its end queues are named
            // by the clock, which Robolectric only moves when the looper runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
            Thread.sleep(10); // of real time, which the call's length is measured in
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        }
        // the delayed opening waits for real time in WorkManager: wait for it, then a while longer
        List<Intent> intents = started(6);
        for (int i = 0; i < 10 && intents.isEmpty(); i++)
            intents.addAll(started(2));
        intents.addAll(started(2));

        assertEquals(1, intents.size());
        Intent page = only(intents, OutgoingCallActivity.class);
        assertEquals("+12025550188", page.getStringExtra("contact_point"));
        assertEquals(PAGE, page.getStringExtra("url"));
        String hits = app.get(GAManager.class).queue.getAll().toString();
        assertTrue(hits, hits.contains("ea=called+%2B12025550177") && hits.contains("el=60000"));
    }

    @Test
    public void customInterceptorOpensItsIntentAndEndsTheCall() throws Exception {
        start(Collections.<String>emptyList(), profile("Acme", phone("+12025550123")));
        Intent partner = new Intent().setClassName("com.example.partner", "com.example.partner.CallActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        java.util.Map<String, Interceptor> interceptors = new java.util.HashMap<>();
        interceptors.put("5551234", new Interceptor(partner, "US"));
        interceptors.put("2025550123", new Interceptor(partner, "GB"));
        DMAController.setCustomInterceptionNumbers(context, interceptors);

        dial("5551234");
        List<Intent> intents = started(1);
        assertEquals(1, intents.size());
        assertEquals("com.example.partner.CallActivity", intents.get(0).getComponent().getClassName());
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.endsWith("@PhoneManager endCall: not allowed on this device")));

        dial("2025550123");
        only(started(4), OutgoingCallActivity.class);
    }

    @Test
    public void repeatedAndDailyLimitsStopTheInterception() throws Exception {
        start(Collections.<String>emptyList(), profile("Acme", phone("+12025550123")));
        prefs.putInt("DMA_COUNT_SAME_PN", 1);

        int[] expected = {1, 1, 2};
        for (int i = 0; i < 3; i++) {
            if (i == 2)
                prefs.putLong("DMA_SAME_CALL_FIRST_CALL_TIME", System.currentTimeMillis() - 6 * 60 * 1000);
            dial("2025550123");
            started(3);
            assertEquals("call " + (i + 1), expected[i], startActivityWorks());
        }

        prefs.putInt("DMA_COUNT_SAME_PN", 100);
        prefs.putInt("dma_number_of_x_calls_ignore_daily", 3);
        dial("2025550123");
        started(3);
        assertEquals(3, startActivityWorks());
        dial("2025550123");
        started(3);
        assertEquals(3, startActivityWorks());
    }
}
