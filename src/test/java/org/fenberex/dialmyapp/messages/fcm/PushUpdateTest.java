package org.fenberex.dialmyapp.messages.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DialMyAppWorkerTest;
import org.fenberex.dialmyapp.app.ProcessPushDataWorker;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class PushUpdateTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesHolder preferences = new PreferencesHolder(context);

    private int count(String path) {
        return standIn.server.recorded(path).size();
    }

    private void push(String libraryData) {
        FcmHandler.onNewMessageReceived(context, "{\"title\": \"news\", \"dma_library_data\": " + libraryData + "}");
    }

    private void pushAndWait(String libraryData, String path) throws InterruptedException {
        int before = count(path);
        push(libraryData);
        waitFor(libraryData + " at " + path, () -> count(path) > before);
    }

    @Test
    public void pushedActionsRunTheirManagersUpdateExceptInTheIgnoreWindows() throws Exception {
        DialMyAppWorkerTest.startWithNothingDue(context);
        waitFor("the start's bloom filter request", () -> count("/phone.bloom") == 1);

        // the window after an intercepted call: CallInterceptionTest
        preferences.putLong(IntercommunicationHelper.LAST_CC_EVENT_TIME, System.currentTimeMillis() - 30000);
        push("{\"action\": \"appConfigUpdateAction\"}");
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("dma_latest_push_payload", null));
        assertTrue(WakeUpServiceJob.getWorkManager(context).getWorkInfosByTag(ProcessPushDataWorker.class.getName()).get().isEmpty());

        preferences.putLong(IntercommunicationHelper.LAST_CC_EVENT_TIME, System.currentTimeMillis() - 61000);
        pushAndWait("{\"action\": \"appConfigUpdateAction\"}", "/phone.config");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("dma_latest_push_payload", "").contains("appConfigUpdateAction"));
        assertNotNull(preferences.getString("push_received_time"));
        waitFor("the configuration", () -> ConfigurationDataManager.isConfigured(context));

        pushAndWait("{\"action\": \"userDataSendUpdateAction\"}", "/phone.userdata");
        pushAndWait("{\"action\": \"bloomerSendUpdateAction\"}", "/phone.bloom");
        pushAndWait("{\"action\": \"wellKnownSendUpdateAction\"}", "/wellknown/update");
        pushAndWait("{\"action\": \"forceUpdateProfiles\", \"profiles\": [\"Acme\"], \"full\": true}", "/phone.address3");
        pushAndWait("{\"action\": \"forceUpdateProfiles\"}", "/phone.address3");
    }

    @Test
    public void aCompanyMessageAndAProfileCommandReachTheirManagers() throws Exception {
        DialMyAppWorkerTest.startWithNothingDue(context);
        final List<String> log = new CopyOnWriteArrayList<>();
        BaseApplication.setLogsCallback(new ITypedCallback<String>() {
            @Override
            public void onSucceed(String line) {
                log.add(line);
            }
        });

        // the message's sender is looked up in the address book
        pushAndWait("{\"message\": {\"from\": \"Acme\", \"type\": \"notification\", \"text\": \"Your order shipped\"}}", "/phone.address3");
        pushAndWait("{\"cmd\": \"update\", \"profiles\": [\"Bcme\"]}", "/phone.address3");
        assertEquals(1, log.stream().filter(line -> line.endsWith("@CompanyProfileManager updating profiles - [\"Bcme\"]")).count());
    }
}
