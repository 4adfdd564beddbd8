/*
 * Receives the PixelCopy result for ScreenCapture and refreshes the share buttons. It then passes
 * the callback a copy of the full-size bitmap, scaled by the same factor, or null when the copy
 * did not succeed.
 */
package app.reminders;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import nl.thebroschool.app.MainActivity;

// hands the captured bitmap to the next step.

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final MainActivity activity;
    public final ImageSharer callback;
    public final Bitmap bitmap;
    public final int width;
    public final float scale;
    public final int height;

    public PixelCopyListener(MainActivity activity, ImageSharer callback, Bitmap bitmap, int width, float scale, int height) {
        this.activity = activity;
        this.callback = callback;
        this.bitmap = bitmap;
        this.width = width;
        this.scale = scale;
        this.height = height;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        activity.updateShareButtons();
        Bitmap image = null;
        // Any result other than PixelCopy.SUCCESS leaves image null. Scaling is filtered,
        // so 1440x2560 at 0.75 gives 1080x1920.
        if (copyResult == PixelCopy.SUCCESS) {
            int targetWidth = (int) (width * scale);
            int targetHeight = (int) (height * scale);
            image = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        }
        callback.shareImage(image);
    }
}
