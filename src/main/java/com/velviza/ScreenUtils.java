package com.velviza;

import android.content.Context;

/**
 * Screen settings read from the app's resources, so that they can differ by configuration.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The width in pixels that the grid's given column count is meant to fill. */
    static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
