/*
 * Turns a captured screen bitmap into a shareable result image. renderPhotoCard builds the card,
 * and saveShareImage stores it under the base name bro-result and yields a Uri. A ShareTask is
 * then posted to the main handler with a message chosen by language.
 */
package app.reminders;

import android.graphics.Bitmap;
import android.net.Uri;

import nl.thebroschool.app.MainActivity;

// converts the received screen bitmap and prepares the exam result share sheet.

public final class ShareResultTask implements Runnable {
    public final MainActivity activity;
    public final Bitmap bitmap;
    public final int language;

    public ShareResultTask(MainActivity activity, Bitmap bitmap, int language) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.language = language;
    }

    @Override
    public final void run() {
        try {
            Bitmap card = ReminderShareHelper.renderPhotoCard(activity, bitmap);
            Uri uri = ReminderShareHelper.saveShareImage(activity, card, "bro-result", true);
            // Each sentence ends with a newline, so the appended link sits on its own line.
            String message = ReminderShareHelper.chooseByLanguage(
                language,
                "شوف نتيجتي بامتحان التيوري مع Driving Academy \uD83D\uDE97 بتقدر تغلبني؟ جرّب هون \uD83D\uDC47\n",
                "Dit is mijn score op het theorie-oefenexamen van Driving Academy \uD83D\uDE97 Kun jij dat verslaan? Probeer het hier \uD83D\uDC47\n",
                "Here's my score on Driving Academy's theory practice exam \uD83D\uDE97 Can you beat me? Try it here \uD83D\uDC47\n"
            ) + "https://driving-academy.example";
            // Format 3 hits ShareTask's default case, so the image is shared as image/jpeg.
            ShareTask task = new ShareTask(activity, uri, message, language, 3);
            activity.mainHandler.post(task);
        } catch (Throwable error) {
            activity.reportShareFailure(language);
        }
    }
}
