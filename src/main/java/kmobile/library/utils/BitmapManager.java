package kmobile.library.utils;

import android.graphics.Bitmap;

public class BitmapManager {
    /**
     * Scales so that the longer side is at most maxImageSize, keeping the aspect ratio. Never
     * enlarges.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(1f, Math.min(maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight()));
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }
}
