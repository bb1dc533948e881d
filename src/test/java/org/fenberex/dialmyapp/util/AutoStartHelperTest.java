/*
 * Exercises AutoStartHelper per device maker. The manufacturer is faked and vendor screens are
 * registered in the package manager. The test checks whether an auto-start screen is detected, and
 * that a request opens it for result with the caller's request code and shows a hint toast. A
 * remembered "requested" flag must then block a second request until it is cleared. A maker
 * without a known screen gets nothing opened, and the flag stays unset.
 */
package org.fenberex.dialmyapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoStartHelperTest {
    private static final ComponentName HUAWEI_STARTUP = new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Idles start-up work, fakes Build.MANUFACTURER, and registers the given activities so intents
     * aimed at them resolve; the returned activity is fully set up so it can start others for
     * result.
     */
    private Activity start(String manufacturer, ComponentName... installed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ShadowBuild.setManufacturer(manufacturer);
        for (ComponentName screen : installed)
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(screen);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shared path for makers with a screen: nothing is recorded before the first request, that
     * request starts the expected screen once, and the flag then blocks repeats until it is
     * cleared.
     */
    private void opensOnceWithHint(Activity activity, ComponentName expected, String hint) {
        assertFalse(AutoStartHelper.hasEverRequested(activity));
        assertTrue(AutoStartHelper.isAutoStartDetected(activity));

        assertTrue(AutoStartHelper.requestAutoStartWithOnResult(activity, 789));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expected, started.intent.getComponent());
        // The caller's request code must reach the started intent unchanged.
        assertEquals(789, started.requestCode);
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertTrue(AutoStartHelper.hasEverRequested(activity));

        // Now that hasEverRequested is true, a second request returns false and starts nothing.
        assertFalse(AutoStartHelper.requestAutoStartWithOnResult(activity, 789));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AutoStartHelper.clearHasEverRequested(activity);
        assertFalse(AutoStartHelper.hasEverRequested(activity));
    }

    @Test
    public void huaweiOpensItsStartupManagerOnceWithItsHint() {
        Activity activity = start("HUAWEI", HUAWEI_STARTUP);
        opensOnceWithHint(activity, HUAWEI_STARTUP, "Switch off \"Manage automatically\" for this app, then allow it to launch automatically");
    }

    @Test
    public void oppoOpensTheFirstScreenThatResolves() {
        ComponentName first = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        ComponentName second = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
        // The two screens are registered in reverse order, yet `first` must be opened, so the
        // choice follows the helper's own candidate order and not the registration order.
        Activity activity = start("OPPO", second, first);
        opensOnceWithHint(activity, first, "Switch on auto-launch for this app");
    }

    @Test
    public void otherMakersHaveNothingToOpen() {
        // Huawei's screen is installed but the maker is "Google", so detection depends on the
        // manufacturer and not only on which activities resolve.
        Activity activity = start("Google", HUAWEI_STARTUP);

        assertFalse(AutoStartHelper.isAutoStartDetected(activity));
        assertFalse(AutoStartHelper.requestAutoStartWithOnResult(activity, 789));
        // The context-based request also declines and starts no activity on the application.
        assertFalse(AutoStartHelper.simpleRequestAutoStart(context));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(AutoStartHelper.hasEverRequested(activity));
    }
}
