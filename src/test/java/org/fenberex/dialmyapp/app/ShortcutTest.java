/*
 * Checks that BaseApplication's shortcut calls reach the launcher as broadcasts. createShortcut is
 * called once with a drawable id and an activity class, and once with a bitmap and a target
 * intent; removeShortcut then undoes the second. The helpers start the application, clear the
 * broadcasts sent during the start, keep only launcher actions and look a broadcast up by action
 * and shortcut name. With both launcher permissions denied, the same three calls must broadcast
 * nothing.
 */
package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import app.resources.DrawableIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    /**
     * The two launcher permissions are granted in one test and denied in the other to switch
     * sending on and off.
     */
    private static final String INSTALL = "com.android.launcher.permission.INSTALL_SHORTCUT";
    private static final String UNINSTALL = "com.android.launcher.permission.UNINSTALL_SHORTCUT";
    private final Application context = RuntimeEnvironment.getApplication();

    private BaseApplication start() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Drops the broadcasts sent during the start so that only the test's own calls are
        // counted.
        shadowOf(context).clearBroadcastIntents();
        return InjectingRef.getApplicationInstance(context);
    }

    private List<Intent> launcherBroadcasts() {
        // Idles first so broadcasts posted to the main looper are recorded, then keeps only
        // actions starting with the launcher prefix.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        sent.removeIf(intent -> !intent.getAction().startsWith("com.android.launcher.action."));
        return sent;
    }

    private static Intent find(List<Intent> sent, String action, String name) {
        for (Intent intent : sent) {
            // Matches the full action ("com.android.launcher.action." + action) and the
            // EXTRA_SHORTCUT_NAME extra. If no broadcast matches, an AssertionError names the
            // action and the shortcut.
            if (intent.getAction().equals("com.android.launcher.action." + action) && name.equals(intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)))
                return intent;
        }
        throw new AssertionError("no " + action + " of " + name);
    }

    @Test
    public void shortcutsAreInstalledAndRemovedThroughTheLauncher() {
        BaseApplication application = start();
        shadowOf(context).grantPermissions(INSTALL, UNINSTALL);

        application.createShortcut("Acme", DrawableIds.dma_ic_launcher_lucy, Activity.class);
        Intent target = new Intent(Intent.ACTION_VIEW);
        application.createShortcut("Acme web", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), target);
        application.removeShortcut("Acme web", target);

        List<Intent> sent = launcherBroadcasts();
        // Three calls give three broadcasts: two installs and one uninstall.
        assertEquals(3, sent.size());
        Intent byResource = find(sent, "INSTALL_SHORTCUT", "Acme");
        // The default passed here is true, so a broadcast lacking the "duplicate" extra fails,
        // just as one set to true would.
        assertFalse(byResource.getBooleanExtra("duplicate", true));
        Intent opens = byResource.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Activity.class.getName(), opens.getComponent().getClassName());
        // The intent the shortcut opens must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opens.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent.ShortcutIconResource icon = byResource.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon resource is given as a full name in "package:type/entry" form.
        assertEquals("lucy.me:drawable/dma_ic_launcher_lucy", icon.resourceName);

        // The bitmap variant sends the image itself under EXTRA_SHORTCUT_ICON instead of a
        // resource.
        assertTrue(find(sent, "INSTALL_SHORTCUT", "Acme web").getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        // The uninstall names the shortcut by the same target intent that was used for the
        // install.
        assertEquals(target, find(sent, "UNINSTALL_SHORTCUT", "Acme web").getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
    }

    @Test
    public void withoutThePermissionsNothingIsSent() {
        BaseApplication application = start();
        // With both permissions denied, none of the three calls below may broadcast.
        shadowOf(context).denyPermissions(INSTALL, UNINSTALL);

        application.createShortcut("Acme", DrawableIds.dma_ic_launcher_lucy, Activity.class);
        application.createShortcut("Acme web", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new Intent());
        application.removeShortcut("Acme web", new Intent());

        assertTrue(launcherBroadcasts().isEmpty());
    }
}
