package com.mivorio.dev230101.app279725;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Display settings for the list screens.
 */
public class DisplayUtils {

    /**
     * The "adaptive_columns" setting of the app's default shared preferences; on unless set off.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    /**
     * The width that a grid's starting column count is meant for: the display's width in
     * portrait, that is the smaller of its two sides, in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
