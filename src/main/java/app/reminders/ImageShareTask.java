/*
 * Runnable with two modes. Mode 0, queued on the executor, renders the passed-exam story card,
 * saves it as bro-passed and posts a ShareTask in mode 0 with a localised caption to the main
 * handler; any failure goes to reportShareFailure. Any other mode shows a localised toast saying
 * the image could not be made.
 */
package app.reminders;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import nl.thebroschool.app.MainActivity;

public final class ImageShareTask implements Runnable {
    /**
     * Holds the language index used to pick caption and toast text and to report failure.
     */
    public final int language;
    public final MainActivity activity;
    public final int mode;

    public ImageShareTask(MainActivity mainActivity, int language, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.language = language;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    Bitmap image = ReminderShareHelper.renderStoryCard(activity, language);
                    Uri imageUri = ReminderShareHelper.saveShareImage(activity, image, "bro-passed", false);
                    
                    String caption = ReminderShareHelper.chooseByLanguage(language, 
                            "نجحت بامتحان التيوري مع Roadwise 🎉 إذا بدك تنجح متلي، بلّش من هون 👇\n", 
                            "Ik ben geslaagd voor mijn theorie-examen met Roadwise 🎉 Wil jij ook slagen? Begin hier 👇\n", 
                            "I passed my theory exam with Roadwise 🎉 Want to pass too? Start here 👇\n");
                    
                    activity.mainHandler.post(new ShareTask(activity, imageUri, caption + "https://roadwise.example", language, 0));
                } catch (Throwable err) {
                    // Catching Throwable also covers errors such as running out of memory while
                    // drawing the bitmap, so the user still reaches the failure path.
                    activity.reportShareFailure(language);
                }
                break;
            default:
                String message = ReminderShareHelper.chooseByLanguage(this.language, 
                        "ما قدرنا نجهّز الصورة، جرّب كمان مرة", 
                        "De afbeelding lukte niet, probeer het nog eens", 
                        "Couldn't make the image, please try again");
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
