package style;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

/**
 * Button backgrounds drawn from configured colours.
 */
public class ButtonBackgrounds {
    /**
     * A top-to-bottom gradient with a border of the given width (px); pressed, the gradient is
     * turned upside down.
     */
    public static StateListDrawable create(float stroke, String strokeColor, String colorTop, String colorBottom) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, gradient(stroke, strokeColor, colorBottom, colorTop));
        background.addState(StateSet.WILD_CARD, gradient(stroke, strokeColor, colorTop, colorBottom));
        return background;
    }

    private static GradientDrawable gradient(float stroke, String strokeColor, String top, String bottom) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor(top), Color.parseColor(bottom)});
        drawable.setStroke(Math.round(stroke), Color.parseColor(strokeColor));
        return drawable;
    }
}
