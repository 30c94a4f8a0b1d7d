/*
 * Supplies what a layout needs to pick its grid columns: whether the device is in landscape, and
 * the short side of the display in pixels.
 */
package did.chicapps.violetta;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The columns follow the view's width in landscape, where it is wider than the reference.
     */
    public static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's width in portrait, in pixels: the width the default column count was chosen for.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is the portrait width whichever way the device is turned; for example,
        // 1080 by 1920 gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
