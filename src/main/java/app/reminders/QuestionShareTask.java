/*
 * Background job that turns one quiz question into a shareable image. It downloads the question
 * image with the WebView's cookies and user agent, draws it with the question text into a card,
 * saves the card as bro-question and posts a ShareTask in mode 1 with a localised caption to the
 * main handler. Any exception or error along the way is reported through reportShareFailure with
 * the language index.
 */
package app.reminders;

import android.graphics.Bitmap;
import android.net.Uri;

import nl.thebroschool.app.MainActivity;

public final class QuestionShareTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String cookie;
    public final String userAgent;
    /**
     * Language index from ScriptResultHandler, used for the card text, caption and failure
     * reporting.
     */
    public final int language;
    public final String text;

    public QuestionShareTask(MainActivity activity, String url, String cookie, String userAgent, int language, String text) {
        this.activity = activity;
        this.url = url;
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.language = language;
        this.text = text;
    }

    @Override
    public final void run() {
        // The url is empty when the page gave no image. Any throw from the download, render or
        // save step skips the share and lands in the catch below.
        try {
            // Download the question image
            Bitmap questionImage = ReminderShareHelper.downloadBitmap(url, cookie, userAgent);
            
            // Render the shareable card (Image + Text)
            Bitmap card = ReminderShareHelper.renderQuestionCard(activity, language, text, questionImage);
            
            // Save the card for sharing
            Uri imageUri = ReminderShareHelper.saveShareImage(activity, card, "bro-question", true);
            
            // Build caption based on language
            String caption = ReminderShareHelper.chooseByLanguage(language, 
                    "تعرف الجواب؟ جرّب حالك 👇\n", 
                    "Weet jij het antwoord? Test jezelf 👇\n", 
                    "Know the answer? Test yourself 👇\n");
            
            String fullCaption = caption + "https://roadwise.example";
            
            // Launch share intent on main thread
            // This job runs on the executor, so the share is handed to mainHandler to start from
            // the main thread.
            activity.mainHandler.post(new ShareTask(activity, imageUri, fullCaption, language, 1));
        } catch (Throwable e) {
            // Report the failure
            activity.reportShareFailure(language);
        }
    }
}
