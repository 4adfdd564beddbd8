/*
 * Opens the share sheet for an image that is already saved. The format code picks the MIME type,
 * and the text is passed with a chooser title chosen by language.
 */
package app.reminders;

import android.net.Uri;

import nl.thebroschool.app.MainActivity;

// hands the generated share file to the Android share sheet.

public final class ShareTask implements Runnable {
    /**
     * The format code is read only by run, to pick the MIME type.
     */
    public final int format;
    public final MainActivity activity;
    public final Uri uri;
    public final String text;
    public final int language;

    public ShareTask(MainActivity activity, Uri uri, String text, int language, int format) {
        this.format = format;
        this.activity = activity;
        this.uri = uri;
        this.text = text;
        this.language = language;
    }

    @Override
    public final void run() {
        // Formats 0 and 2 share as image/png; format 1 and every other value share as image/jpeg.
        // Every case passes chooseByLanguage the same three titles, so only the MIME type differs.
        // ShareResultTask posts format 3, which falls to the default case.
        switch (format) {
            case 0: {
                String chooser = ReminderShareHelper.chooseByLanguage(language, "شارك", "Delen", "Share");
                ReminderShareHelper.shareToWhatsApp(activity, uri, "image/png", text, chooser);
                return;
            }
            case 1: {
                String chooser = ReminderShareHelper.chooseByLanguage(language, "شارك", "Delen", "Share");
                ReminderShareHelper.shareToWhatsApp(activity, uri, "image/jpeg", text, chooser);
                return;
            }
            case 2: {
                String chooser = ReminderShareHelper.chooseByLanguage(language, "شارك", "Delen", "Share");
                ReminderShareHelper.shareToWhatsApp(activity, uri, "image/png", text, chooser);
                return;
            }
            default: {
                String chooser = ReminderShareHelper.chooseByLanguage(language, "شارك", "Delen", "Share");
                ReminderShareHelper.shareToWhatsApp(activity, uri, "image/jpeg", text, chooser);
                return;
            }
        }
    }
}
