/*
 * Executor job that draws the exam score card from the parsed result, saves it as bro-result and
 * posts a ShareTask in mode 2. The share text is the buildProgressShareText summary followed by the site
 * address. Any throw, including errors while drawing, reports failure through reportShareFailure.
 */
package app.reminders;

import android.graphics.Bitmap;
import android.net.Uri;

import nl.thebroschool.app.MainActivity;

public final class ResultShareTask implements Runnable {
    public final MainActivity activity;
    /**
     * Language index passed on to rendering, share text and failure reporting.
     */
    public final int language;
    /**
     * correct and total arrive already checked by ScriptResultHandler: total above 0 and correct
     * between 0 and total.
     */
    public final int correct;
    public final int total;
    public final boolean passed;
    public final String title;

    public ResultShareTask(MainActivity activity, int language, int correct, int total, boolean passed, String title) {
        this.activity = activity;
        this.language = language;
        this.correct = correct;
        this.total = total;
        this.passed = passed;
        this.title = title;
    }

    @Override
    public final void run() {
        try {
            Bitmap image = ReminderShareHelper.renderProgressCard(activity, language, correct, total, passed, title);
            Uri imageUri = ReminderShareHelper.saveShareImage(activity, image, "bro-result", false);

            String text = ReminderShareHelper.buildProgressShareText(language, correct, total) + "https://roadwise.example";

            activity.mainHandler.post(new ShareTask(activity, imageUri, text, language, 2));
        } catch (Throwable th) {
            activity.reportShareFailure(language);
        }
    }
}
