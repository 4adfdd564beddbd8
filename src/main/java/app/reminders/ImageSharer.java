/*
 * Bridges a screen capture to the share flow. A null bitmap reports failure at once through
 * reportShareFailure, and a real one goes to a ShareResultTask on the executor with the same
 * language index.
 */
package app.reminders;

import android.graphics.Bitmap;

import nl.thebroschool.app.MainActivity;

public final class ImageSharer {
    public final MainActivity activity;
    public final int language;

    public ImageSharer(MainActivity activity, int language) {
        this.activity = activity;
        this.language = language;
    }

    public final void shareImage(Bitmap image) {
        if (image == null) {
            activity.reportShareFailure(language);
            return;
        }
        activity.executor.execute(new ShareResultTask(activity, image, language));
    }
}
