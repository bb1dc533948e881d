package org.fenberex.dialmyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.mapdialog.AddressEditFragment;
import app.mapdialog.NoLocationDialog;
import app.resources.ViewIds;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.util.GoogleAddressResolver;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInRule;

/** The location screens after the library's start, with the geocoding stand-in's table. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void startLibrary() throws Exception {
        // The table is keyed by "latitude,longitude", so only the position 52.1, 4.3 resolves, to
        // route Kerkstraat, number 12 and locality Delft; the lookup at 10, 10 in the last test
        // finds no entry.
        Files.write(standIn.dataDir.toPath().resolve("geocode.json"),
                "{\"52.1,4.3\": {\"route\": \"Kerkstraat\", \"street_number\": \"12\", \"locality\": \"Delft\"}}".getBytes("UTF-8"));
        // idleFor runs main-looper tasks, including delayed ones, across 10 seconds of simulated
        // time, so the library's start has finished before any test begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /**
     * Builds a GPS fix at the given coordinates, with its time set to the current clock.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The position must already be the last known GPS fix before MapsActivity starts, because the
     * form it shows is filled from that fix.
     */
    @Test
    public void thePageGetsTheEditedAddressAtThePosition() throws Exception {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.1, 4.3));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        final AtomicReference<PluginResult> answer = new AtomicReference<>();
        // The plugin argument is a JSON array whose first object names the activity class; the
        // anonymous CallbackContext stores whatever result the plugin sends back.
        web.webView.getPluginManager().getPlugin("UiPlugin").execute("startActivity",
                "[{\"class\": \"" + MapsActivity.class.getName() + "\"}]", new CallbackContext("UiPlugin1", web.webView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        answer.set(result);
                    }
                });
        // Robolectric only records started intents, so the test takes the intent that UiPlugin
        // started and builds MapsActivity from it by hand.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        final MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, started).setup().get();
        // The form appears only once the position has been resolved, which is not immediate, so
        // the test polls until a fragment occupies android.R.id.content.
        StandInRule.waitFor("the address form", () ->
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        AddressEditFragment form = (AddressEditFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The address field joins route and locality with ", ", and the street number from the
        // table goes to the separate number field.
        assertEquals("Kerkstraat, Delft", form.addressEdit.getText().toString());
        assertEquals("12", form.numberEdit.getText().toString());
        // The plugin callback has no result yet: the page is answered only after the form is sent.
        assertNull(answer.get());

        form.addressEdit.setText("Kerkstraat 12a, Delft");
        form.numberEdit.setText("3");
        form.sendButton.performClick();
        // Idling runs the main-looper work posted by the click, so the result has reached the
        // callback before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // getStatus returns an int, so it is compared with the ordinal of OK.
        assertEquals(PluginResult.Status.OK.ordinal(), answer.get().getStatus());
        JSONObject place = new JSONObject(answer.get().getMessage());
        assertEquals(52.1, place.getDouble("latitude"), 0);
        assertEquals(4.3, place.getDouble("longitude"), 0);
        assertEquals("Kerkstraat 12a, Delft", place.getString("address"));
        assertEquals("3", place.getString("number"));
        // Sending the form also finishes MapsActivity.
        assertTrue(activity.isFinishing());
    }

    /**
     * The activity is only created and started, and the form is added by hand with arguments, so
     * no position lookup is involved and the coordinates come from ARG_LAT and ARG_LONG.
     */
    @Test
    public void aConfiguredFormSpeaksItsLocaleAndSendsThePositionGiven() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).create().start().get();
        Bundle config = new Bundle();
        config.putString("locale", "ar");
        // Every colour key gets the same value, and together with the border width below this
        // gives the send button the StateListDrawable background checked further on.
        for (String key : new String[]{"map-button-start-color", "map-button-end-color", "map-button-border-color",
                "map-button-text-color", "map-edit-background", "map-edit-street-text-color",
                "map-edit-street-edittext-color", "map-edit-number-text-color", "map-edit-number-edittext-color"})
            config.putString(key, "#336699");
        config.putFloat("map-button-border-width", 2);
        Bundle arguments = new Bundle();
        arguments.putString("ARG_ADDRESS", "Nile Street");
        arguments.putString("ARG_CITY", "Cairo");
        arguments.putDouble("ARG_LAT", 30.04);
        arguments.putDouble("ARG_LONG", 31.23);
        arguments.putBundle("ARG_BUNDLE_CONFIG", config);
        AddressEditFragment form = new AddressEditFragment();
        form.setArguments(arguments);
        // commitNow attaches the fragment synchronously, so getView() returns the inflated layout
        // on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();

        TextView street = form.getView().findViewById(ViewIds.fragment_edit_address_textview_street);
        // With locale "ar" the labels come out as Arabic text and the street label is aligned to
        // the right.
        assertEquals("الشارع", street.getText().toString());
        // Masking with HORIZONTAL_GRAVITY_MASK drops the vertical gravity bits, so only the
        // horizontal alignment is compared.
        assertEquals(Gravity.RIGHT, street.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("إرسال", form.sendButton.getText().toString());
        assertTrue(form.sendButton.getBackground() instanceof StateListDrawable);

        form.sendButton.performClick();
        // With no plugin callback waiting, sending goes out as a broadcast restricted to the app's
        // own package, carrying ARG_ADDRESS and ARG_CITY joined as "Nile Street, Cairo" and the
        // given latitude.
        Intent selected = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(MapsActivity.ACTION_COORDINATES_SELECTED, selected.getAction());
        assertEquals(context.getPackageName(), selected.getPackage());
        assertEquals("Nile Street, Cairo", selected.getStringExtra("address"));
        assertEquals(30.04, selected.getDoubleExtra("latitude", 0), 0);
    }

    @Test
    public void withoutAPositionTheDialogOffersTheLocationSettings() {
        // setup() runs the activity through resume with no last known position set, which brings
        // up the no-location dialog.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        MapsActivity activity = controller.get();
        NoLocationDialog dialog = shownDialog(activity);
        dialog.getView().findViewById(ViewIds.fragment_dialog_no_location_access_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel removes the dialog fragment and starts no activity.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // asked again on coming back, e.g. from the settings
        controller.pause().resume();
        dialog = shownDialog(activity);
        dialog.getView().findViewById(ViewIds.fragment_dialog_no_location_access_enable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        // Enable also removes the dialog, and it opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Idles the main looper and then asserts that exactly one fragment is present and that it is a
     * NoLocationDialog being shown; any other fragment fails the cast.
     */
    private static NoLocationDialog shownDialog(MapsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.size());
        NoLocationDialog dialog = (NoLocationDialog) fragments.get(0);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void addressLookupReadsTheGeocodingAnswerInAnyDefaultLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Under the German default a formatted decimal uses a comma, so the dotted latlng asserted
        // below shows that the request does not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            List<Address> found = GoogleAddressResolver.getFromLocationHttp(52.1, 4.3, new Locale("nl", "NL"), context);
            assertEquals(1, found.size());
            assertEquals("Kerkstraat", found.get(0).getThoroughfare());
            assertEquals("12", found.get(0).getSubThoroughfare());
            assertEquals("Delft", found.get(0).getLocality());
            assertEquals(new Locale("nl", "NL"), found.get(0).getLocale());
            // Each coordinate is written with six decimals, so 52.1 and 4.3 become
            // "52.100000,4.300000".
            assertEquals("52.100000,4.300000", standIn.server.recorded("/maps/api/geocode/json").get(0).get("latlng"));
            // The language parameter comes from the locale passed to the lookup, nl_NL, and not
            // from the default.
            assertEquals("nl_NL", standIn.server.recorded("/maps/api/geocode/json").get(0).get("language"));

            // a position the service knows nothing of
            assertNull(GoogleAddressResolver.getFromLocationHttp(10, 10, Locale.US, context));
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }
}
