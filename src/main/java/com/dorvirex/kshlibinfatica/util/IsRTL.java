package com.dorvirex.kshlibinfatica.util;

import android.app.Activity;
import android.view.View;

import com.dorvirex.kshlibinfatica.R;

/**
 * A utility class that applies a right-to-left (RTL) layout when the app is configured for it.
 */
public class IsRTL {

    /**
     * Sets the layout direction of the specified activity to RTL if the isRTL string resource is "true".
     *
     * @param activity the activity to set RTL layout for
     */
    public static void ifSupported(Activity activity) {
        // parseBoolean ignores case and treats anything but "true" as false, so "yes" or "1" keeps
        // the default direction.
        boolean supported = Boolean.parseBoolean(activity.getString(R.string.isRTL));
        // Only RTL is ever set here. When the flag is false, the existing direction is left as it
        // is.
        if (supported)
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }
}
