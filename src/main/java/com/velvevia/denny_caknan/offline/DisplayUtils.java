package com.velvevia.denny_caknan.offline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display facts for the grid.
 */
public final class DisplayUtils {

    /**
     * The setting "adaptive_grid" in the shared preferences named after this class; on unless set
     * to false.
     */
    public static boolean isAdaptiveGrid(Context context) {

        return context.getSharedPreferences(DisplayUtils.class.getSimpleName(), Context.MODE_PRIVATE).getBoolean("adaptive_grid", true);
    }

    /**
     * The width in pixels that the configured span count was made for: the narrower side of the
     * display.
     */
    public static int getReferenceWidth(Context context) {

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The narrower side is the same in portrait and landscape. A 1080x1920 display gives 1080
        // either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
