/*
 * Renders the activity's web view into a bitmap and passes it to an ImageSharer, or passes null if
 * capture fails. On API 26 and above it copies the window pixels under the web view with PixelCopy
 * and leaves scaling and the callback to PixelCopyListener. Below API 26 it draws the view onto a
 * scaled canvas. updateShareButtons is called before every callback.
 */
package app.reminders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.PixelCopy;

import nl.thebroschool.app.MainActivity;

// captures the web view as a bitmap, scaled down to at most 1080 pixels wide.

public final class ScreenCapture implements Runnable {
    public final MainActivity activity;
    public final int width;
    public final int height;
    public final ImageSharer callback;

    public ScreenCapture(MainActivity activity, int width, int height, ImageSharer callback) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Caps the output width at 1080 and never upscales: width 1440 gives 0.75, so 1440x2560
        // becomes 1080x1920, while width 720 gives 1.
        float scale = Math.min(1f, 1080f / width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] location = new int[2];
            activity.webView.getLocationInWindow(location);
            // The rectangle starts at the web view's position in the window but is sized by the
            // given width and height, not by the view's own size.
            Rect rect = new Rect(
                location[0], location[1], location[0] + width, location[1] + height);
            try {
                PixelCopy.request(
                    activity.getWindow(),
                    rect,
                    bitmap,
                    new PixelCopyListener(activity, callback, bitmap, width, scale, height),
                    activity.mainHandler
                );
                return;
            } catch (Throwable error) {
                activity.updateShareButtons();
                callback.shareImage(null);
                return;
            }
        }
        try {
            int targetWidth = (int) (width * scale);
            int targetHeight = (int) (height * scale);
            Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            activity.webView.draw(canvas);
            activity.updateShareButtons();
            callback.shareImage(bitmap);
        } catch (Throwable fallbackError) {
            activity.updateShareButtons();
            callback.shareImage(null);
        }
    }
}
