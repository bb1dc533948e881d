/*
 * Shows a title-less dialog fragment that tells the user location access is disabled and offers
 * cancel and enable buttons. onCreateDialog drops the window title and onCreateView inflates the
 * layout. onViewCreated then reads colors, sizes and texts from the "ARG_BUNDLE_CONFIG" bundle
 * inside the fragment arguments, or keeps built-in defaults when that bundle is absent, and
 * applies them to the views. onAttach stores the host activity as the listener. The enable button
 * cancels the dialog and then calls that listener, while the cancel button only cancels the
 * dialog.
 */
package app.mapdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import org.fenberex.dialmyapp.util.StringsUtil;

/**
 * Dialog to inform user that location access is disabled, so the user can cancel or confirm enabling it
 */
public class NoLocationDialog extends DialogFragment {

    /**
     * Holds the host activity, set in onAttach; the enable button's click handler calls it, so it
     * must be set before that button is pressed.
     */
    public OnEnableListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested on the framework's default dialog here because a
        // window feature has to be requested before content is added, and DialogFragment adds the
        // content after this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Implemented by the host activity, which learns through this callback that the user pressed
     * the enable button.
     */
    public interface OnEnableListener
    {
        void onEnableConfirmed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // OnEnableListener, so any activity showing this dialog must implement it.
        listener = (OnEnableListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view into the dialog
        // itself.
        return inflater.inflate(LayoutIds.dma_fragment_dialog_no_location_access, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {

        super.onViewCreated(view, bundle);
        // These defaults are used only when the arguments carry no config bundle; inside the block
        // below every style value is replaced by what the bundle holds.
        String titleBackhround = "#EBEBEB";
        int titleSize = 22;
        String titleColor = "#2D80C2";
        String textBackhround = "#FFFFFF";
        int textSize = 22;
        String textColor = "#E7E7E7";

        String horLineColor = "#F1B520";
        String verLineColor = "#F1B520";

        String cancelText = null;
        String cancelBackhround = "#FFFFFF";
        String cancelColor = "#7F7F7F";
        int cancelSize = 22;

        String enableText = null;
        String enableBackhround = "#FFFFFF";
        String enableColor = "#1F1F1F";
        int enableSize = 22;

        String accessDisabledTitle = null;
        String needAccessText = null;

        String locale = null;
        String mapProfile = null;

        // The config bundle is looked up by key each time rather than cached, and the whole
        // styling block is skipped when either the arguments or that nested bundle is null.
        if ((getArguments() != null) && (getArguments().getBundle("ARG_BUNDLE_CONFIG") != null)) {
            Bundle argBundle = getArguments().getBundle("ARG_BUNDLE_CONFIG");

            // The locale is read first because each text fallback below depends on it.
            locale = argBundle.getString("locale");

            mapProfile = argBundle.getString("map-profile");

            titleBackhround = argBundle.getString("map-popup-title-background");
            titleColor = argBundle.getString("map-popup-title-color");
            // Bundle.getInt returns 0 for an absent key, so once a config bundle is given, a
            // missing size key gives a size of 0 instead of the default above.
            titleSize = argBundle.getInt("map-popup-title-size");

            textBackhround = argBundle.getString("map-popup-text-background");
            textColor = argBundle.getString("map-popup-text-color");
            textSize = argBundle.getInt("map-popup-text-size");

            horLineColor = argBundle.getString("map-popup-hor-line-color");
            verLineColor = argBundle.getString("map-popup-ver-line-color");

            cancelText = argBundle.getString("map-popup-button-cancel-text");
            // Text lookup order: an explicit text from the bundle wins, then the resource string
            // for the given locale, and with neither present the text stays null.
            if (cancelText == null && locale != null) {
                cancelText = StringsUtil.getStringByLocale(getActivity(), StringIds.fragment_dialog_no_location_access_cancel, locale);
            }
            cancelBackhround = argBundle.getString("map-popup-button-cancel-background");
            cancelColor = argBundle.getString("map-popup-button-cancel-color");
            cancelSize = argBundle.getInt("map-popup-button-cancel-size");

            enableText = argBundle.getString("map-popup-button-enable-text");
            if (enableText == null && locale != null) {
                enableText = StringsUtil.getStringByLocale(getActivity(), StringIds.fragment_dialog_no_location_access_enable, locale);
            }
            enableBackhround = argBundle.getString("map-popup-button-enable-background");
            enableColor = argBundle.getString("map-popup-button-enable-color");
            enableSize = argBundle.getInt("map-popup-button-enable-size");

            needAccessText = argBundle.getString("map-popup-need-access-to-loc-text");
            if (needAccessText == null && locale != null) {
                needAccessText = StringsUtil.getStringByLocale(getActivity(), StringIds.fragment_dialog_no_location_access_text, locale);
            }

            accessDisabledTitle = argBundle.getString("map-popup-loc-access-disabled-text");
            if (accessDisabledTitle == null && locale != null) {
                accessDisabledTitle = StringsUtil.getStringByLocale(getActivity(), StringIds.fragment_dialog_no_location_access_title, locale);
            }

        }

        String appName = mapProfile != null ? mapProfile : getString(StringIds.app_name);
        // apply the styles
        LinearLayout titleWrapper = (LinearLayout) view.findViewById(ViewIds.fragment_dialog_no_location_access_title_wrapper);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
        // color value must be a valid color string.
        titleWrapper.setBackgroundColor(Color.parseColor(titleBackhround));
        TextView title = (TextView) view.findViewById(ViewIds.fragment_dialog_no_location_access_title);
        // Sizes are applied in density-independent pixels, so a size of 22 scales with screen
        // density.
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
        title.setTextColor(Color.parseColor(titleColor));
        title.setText(accessDisabledTitle);

        LinearLayout textWrapper = (LinearLayout) view.findViewById(ViewIds.fragment_dialog_no_location_access_text_wrapper);
        textWrapper.setBackgroundColor(Color.parseColor(textBackhround));
        TextView text = (TextView) view.findViewById(ViewIds.fragment_dialog_no_location_access_text);
        text.setText(needAccessText);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        text.setTextColor(Color.parseColor(textColor));

        LinearLayout horizontalLine = (LinearLayout) view.findViewById(ViewIds.fragment_dialog_no_location_horizontal_line);
        horizontalLine.setBackgroundColor(Color.parseColor(horLineColor));

        LinearLayout verticalLine = (LinearLayout) view.findViewById(ViewIds.fragment_dialog_no_location_vertical_line);
        verticalLine.setBackgroundColor(Color.parseColor(verLineColor));

        Button cancelBtn = (Button) view.findViewById(ViewIds.fragment_dialog_no_location_access_cancel);
        StateListDrawable cancelSld = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the pressed entry has to come
        // before the wildcard entry or the pressed color would never show.
        cancelSld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#AAAAAA")));
        cancelSld.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor(cancelBackhround)));
        cancelBtn.setBackgroundDrawable(cancelSld);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cancelSize);
        cancelBtn.setTextColor(Color.parseColor(cancelColor));
        cancelBtn.setText(cancelText);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the dialog makes the DialogFragment dismiss itself; the listener is
                // not called on this path.
                getDialog().cancel();
            }
        });


        Button enableBtn = (Button) view.findViewById(ViewIds.fragment_dialog_no_location_access_enable);
        StateListDrawable enableSld = new StateListDrawable();
        enableSld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#AAAAAA")));
        enableSld.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor(enableBackhround)));
        enableBtn.setBackgroundDrawable(enableSld);
        enableBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, enableSize);
        enableBtn.setTextColor(Color.parseColor(enableColor));
        enableBtn.setText(enableText);
        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called after getDialog().cancel(). It was set in onAttach, so the
                // fragment must have been attached to an activity implementing OnEnableListener.
                getDialog().cancel();
                listener.onEnableConfirmed();
            }
        });
    }

}
