/*
 * Shows an editable address and house number prefilled from the fragment arguments, styles the
 * labels, edit fields and send button from an optional config bundle, and hands the edited values
 * to the host activity. onAttach binds the host as the OnSendListener. onViewCreated reads the
 * arguments, stores the coordinates in latitude and longitude, and fills the views. onClick later
 * reads both edit fields and those stored coordinates and passes them to onSend. The coordinates
 * are never shown or edited; they only travel from the arguments to the callback.
 */
package app.mapdialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import style.ButtonBackgrounds;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import org.fenberex.dialmyapp.util.KnownLocales;
import org.fenberex.dialmyapp.util.StringsUtil;

/**
 * Fragment to edit an address before sending a location
 */

public class AddressEditFragment extends Fragment implements View.OnClickListener
{

    public Button sendButton;
    /**
     * addressEdit and numberEdit are bound in onViewCreated and read in onClick, so a click is
     * only handled correctly after the view has been created.
     */
    public EditText addressEdit;
    public EditText numberEdit;
    /**
     * Copied from ARG_LAT and ARG_LONG in onViewCreated; they stay 0.0 when no arguments are
     * given, and Bundle.getDouble also returns 0.0 for a missing key.
     */
    public double latitude;
    public double longitude;

    /**
     * onClick calls this directly, so onAttach must have set it first.
     */
    public OnSendListener listener;

    /**
     * Implemented by the hosting activity to receive the edited address, the number and the
     * original coordinates when the send button is tapped.
     */
    public interface OnSendListener
    {
        void onSend(String address, String number, LatLng latLng);
    }

    /**
     * The cast throws ClassCastException unless the host activity implements OnSendListener, so
     * any activity showing this fragment must implement it.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (OnSendListener)activity;
    }

    /**
     * Either string stays null when getText returns null. The LatLng comes from the stored
     * coordinates, not from the edited text, so changing the address does not change the position
     * passed to onSend.
     */
    @Override
    public void onClick(View v)
    {
        String address = null;
        String number = null;
        if (addressEdit.getText() != null)
        {
            address = addressEdit.getText().toString();
        }
        if (numberEdit.getText() != null)
        {
            number = numberEdit.getText().toString();
        }

        LatLng latLong = new LatLng(latitude, longitude);
        listener.onSend(address, number, latLong);
    }

    /**
     * The layout is inflated with attachToRoot false because the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.dma_fragment_edit_address, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout root = (RelativeLayout) view.findViewById(ViewIds.fragment_edit_address_root);
        TextView addressText = (TextView) view.findViewById(ViewIds.fragment_edit_address_textview_street);
        addressEdit = (EditText) view.findViewById(ViewIds.fragment_edit_address_edittext_address);
        // SRC_ATOP with white recolors only the drawn pixels of the edit background, keeping its
        // shape; numberEdit gets the same tint below.
        addressEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        TextView numberText = (TextView) view.findViewById(ViewIds.fragment_edit_address_textview_number);
        numberEdit = (EditText) view.findViewById(ViewIds.fragment_edit_address_edittext_number);
        numberEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Defaults used when no config bundle is passed. Once a bundle exists, each one is
        // replaced by the bundle value even if that key is missing. Label and send texts default
        // to null, so without a bundle those views show no text.
        String editBackground = "#aaaaaa";

        String locale = null;

        String addressLabelText = null;
        String addressLabelColor = "#ffffffff";
        String addressLabelEditColor = "#ff000000";
        String numberLabeltext = null;
        String numberLabelColor = "#ffffffff";
        String numberLabelEditColor = "#ff000000";
        StateListDrawable background = null;

        String sendText = null;
        String buttonColor = "#FFFFFF";

        if (getArguments() != null)
        {
            String street = getArguments().getString("ARG_ADDRESS");
            String city = getArguments().getString("ARG_CITY");
            String number = getArguments().getString("ARG_NUMBER");

            // Street and city share one field, e.g. street Main St and city Berlin give Main St,
            // Berlin; the house number goes to its own field.
            addressEdit.setText(street + ", " + city);
            numberEdit.setText(number);

            latitude = getArguments().getDouble("ARG_LAT");
            longitude = getArguments().getDouble("ARG_LONG");

            Bundle argBundle = getArguments().getBundle("ARG_BUNDLE_CONFIG");
            if (argBundle != null)
            {

                // The locale is only a fallback key: a text from the bundle wins, and a localized
                // resource string is looked up only when the bundle text is null and a locale is
                // set.
                locale = argBundle.getString("locale");
                //set map dialog button style and send text
                String colorTop = argBundle.getString("map-button-start-color");
                String colorBottom = argBundle.getString("map-button-end-color");
                float stroke = argBundle.getFloat("map-button-border-width");
                String strokeColor = argBundle.getString("map-button-border-color");
                buttonColor = argBundle.getString("map-button-text-color");
                // The button background is built only on this path, so without a config bundle the
                // layout's own button background is kept (see the null check below).
                background = ButtonBackgrounds.create(stroke, strokeColor, colorTop, colorBottom);
                sendText = argBundle.getString("map-button-text-send");
                if (sendText == null && locale != null)
                {
                    sendText = StringsUtil.getStringByLocale(getActivity(), StringIds.activity_maps_send_position, locale);
                }

                editBackground = argBundle.getString("map-edit-background");
                addressLabelText = argBundle.getString("map-edit-street-text");
                if (addressLabelText == null && locale != null)
                {
                    addressLabelText = StringsUtil.getStringByLocale(getActivity(), StringIds.fragment_edit_address_street, locale);
                }
                addressLabelColor = argBundle.getString("map-edit-street-text-color");
                addressLabelEditColor = argBundle.getString("map-edit-street-edittext-color");
                numberLabeltext = argBundle.getString("map-edit-number-text");
                if (numberLabeltext == null && locale != null)
                {
                    numberLabeltext = StringsUtil.getStringByLocale(getActivity(), StringIds.fragment_edit_address_number, locale);
                }
                numberLabelColor = argBundle.getString("map-edit-number-text-color");
                numberLabelEditColor = argBundle.getString("map-edit-number-edittext-color");

            }
        }

        // Color.parseColor takes #RRGGBB or #AARRGGBB strings, like the defaults above.
        root.setBackgroundColor(Color.parseColor(editBackground));

        // Labels
        addressText.setText(addressLabelText);
        addressText.setTextColor(Color.parseColor(addressLabelColor));

        // Only the street label is right-aligned for right-to-left locales; the number label keeps
        // its layout gravity.
        if (KnownLocales.listRtlLocales.contains(locale))
        {
            addressText.setGravity(Gravity.RIGHT);
        }

        addressEdit.setTextColor(Color.parseColor(addressLabelEditColor));

        numberText.setText(numberLabeltext);
        numberText.setTextColor(Color.parseColor(numberLabelColor));

        numberEdit.setTextColor(Color.parseColor(numberLabelEditColor));

        // send button
        sendButton = (Button) view.findViewById(ViewIds.fragment_edit_address_send_location);
        sendButton.setOnClickListener(this);
        // The deprecated setBackgroundDrawable replaces the whole background, so the states of the
        // StateListDrawable from ButtonBackgrounds.create set the button's look.
        if (background != null)
        {
            //noinspection deprecation
            sendButton.setBackgroundDrawable(background);
        }
        sendButton.setTextColor(Color.parseColor(buttonColor));
        sendButton.setText(sendText);
    }
}
