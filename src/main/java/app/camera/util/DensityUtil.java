/*
 * Converts dp values to whole pixels using the application's display density, which is read once
 * and then cached in a static field.
 */
package app.camera.util;

import android.util.DisplayMetrics;

import cysaza.snapremote.camera.application.MyApplication;

public class DensityUtil {

    private static float density = 0;

    public static int dpToPx(int dp) {
        // Zero means the density is not loaded yet. If reading it throws a NullPointerException,
        // the density is set to 1, so dp then equals px.
        if (density == 0) {
            loadDensity();
        }
        return Math.round(dp * density);
    }

    private static void loadDensity() {
        try {
            DisplayMetrics displayMetrics = MyApplication.getInstance().getResources().getDisplayMetrics();
            density = displayMetrics.density;
        } catch (NullPointerException e) {
            density = 1;
        }
    }
}
