/*
 * Screen width in pixels, read from the display metrics of the context's resources.
 */
package kmobile.library.utils;

import android.content.Context;

public class ApplicationUtil {
    public static int getWidthScreen(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
