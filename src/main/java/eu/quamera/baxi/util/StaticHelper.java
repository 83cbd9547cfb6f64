/*
 * Holds one Activity shared through static set and get calls; null until set.
 */
package eu.quamera.baxi.util;

import android.app.Activity;

public class StaticHelper {
    static Activity activity;

    public static void setActivity(Activity activity1) {
        activity = activity1;
    }

    public static Activity getActivity() {
        return activity;
    }
}
