package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.content.Context;

/**
 * Grid sizes of the track screen, read from resources.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether the grid may add columns to fit its measured width.
     */
    static boolean useDynamicColumns(Context context) {
        // Read from resources, so the value can differ by configuration qualifiers such as screen
        // width.
        return context.getResources().getBoolean(R.bool.use_dynamic_columns);
    }

    /**
     * Width in pixels that the requested columns are meant to fill together.
     */
    static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
