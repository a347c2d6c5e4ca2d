/*
 * Reads the screen width in pixels and converts dp to pixels.
 */
package com.torvavia.dCloud.utils;

import android.app.Activity;
import android.content.Context;

public class DensityUtil {
    public static int getDisplayWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds to nearest: 10.3 dp at density 2.0 gives 21.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
