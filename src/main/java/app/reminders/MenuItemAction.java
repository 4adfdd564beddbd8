/*
 * Runs one share-popup menu choice, chosen by the action code. 0 invites a friend with a text
 * share, 1 starts building the passed-exam image, 2 turns reminders off, and any other value turns
 * them on, asking for permission or opening settings when notifications are blocked. Every branch
 * dismisses the popup before doing its work. Messages are localised through ReminderShareHelper
 * and shown as short toasts.
 */
package app.reminders;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.PopupWindow;
import android.widget.Toast;

import nl.thebroschool.app.MainActivity;

public final class MenuItemAction implements Runnable {
    /**
     * Matches the codes ClickHandler passes: 0 invite, 1 passed, 2 off, 3 on (handled by default).
     */
    public final int action;
    public final MainActivity activity;
    public final PopupWindow popup;

    public MenuItemAction(MainActivity activity, PopupWindow popup, int action) {
        this.action = action;
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void run() {
        PopupWindow window = this.popup;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                String communitySite = "https://roadwise.example";
                window.dismiss();

                String arMessage = "تعلّم التيوري الهولندي بالعربي مع Roadwise 🚗 ";
                String nlMessage = "Oefen voor je CBR-theorie-examen met Roadwise 🚗 ";
                String enMessage = "Get ready for your Dutch driving theory exam (CBR) with Roadwise 🚗 ";
                
                // Joins the localised message and the site address, so the shared text ends with
                // the address.
                String shareBody = ReminderShareHelper.localize(mainActivity, arMessage, nlMessage, enMessage).concat(communitySite);
                String title = ReminderShareHelper.localize(mainActivity, "ادعي صاحبك", "Nodig een vriend uit", "Invite a friend");
                
                // The two package names are tried in order; the first that accepts the SEND intent
                // ends the method, and ActivityNotFoundException or SecurityException moves on to
                // the next.
                String[] waPackages = {"com.whatsapp", "com.whatsapp.w4b"};
                
                for (String pkg : waPackages) {
                    Intent waIntent = new Intent("android.intent.action.SEND");
                    waIntent.setType("text/plain");
                    waIntent.putExtra("android.intent.extra.TEXT", shareBody);
                    waIntent.setPackage(pkg);
                    
                    try {
                        mainActivity.startActivity(waIntent);
                        return;
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        // Try next package if WhatsApp not installed
                    }
                }
                
                // Reached only when neither package started. The chooser lets the user pick any
                // text share target, and a toast reports when there is none.
                Intent fallbackIntent = new Intent("android.intent.action.SEND");
                fallbackIntent.setType("text/plain");
                fallbackIntent.putExtra("android.intent.extra.TEXT", shareBody);
                
                try {
                    mainActivity.startActivity(Intent.createChooser(fallbackIntent, title));
                } catch (ActivityNotFoundException ignored) {
                    String noAppMsg = ReminderShareHelper.localize(mainActivity, 
                        "لا يوجد تطبيق لفتح هذا الرابط", 
                        "Geen app gevonden om deze link te openen", 
                        "No app found to open this link");
                    Toast.makeText(mainActivity, noAppMsg, Toast.LENGTH_SHORT).show();
                }
                return;
            case 1:
                window.dismiss();
                // Uses the same isClickAllowed gate as the score button. The image is built on the
                // executor, and ImageShareTask mode 0 posts the share back to the main thread.
                if (mainActivity.isClickAllowed()) {
                    int lang = ReminderShareHelper.getLanguageIndex(mainActivity);
                    // Build the passed-exam image in the background
                    mainActivity.executor.execute(new ImageShareTask(mainActivity, lang, 0));
                }
                return;
            case 2:
                window.dismiss();
                ReminderShareHelper.setRemindersEnabled(mainActivity, false);
                String offMsg = ReminderShareHelper.localize(mainActivity, 
                    "وقّفنا التذكيرات", 
                    "Herinneringen staan uit", 
                    "Reminders are off");
                Toast.makeText(mainActivity, offMsg, Toast.LENGTH_SHORT).show();
                return;
            default:
                window.dismiss();
                // The preference is set to enabled before the permission check, so it stays on
                // even if the user then declines.
                ReminderShareHelper.setRemindersEnabled(mainActivity, true);
                if (ReminderShareHelper.canPostReminders(mainActivity)) {
                    String onMsg = ReminderShareHelper.localize(mainActivity, 
                        "التذكيرات شغّالة ✅ كل يوم الساعة 7 المسا", 
                        "Herinneringen staan aan ✅ elke dag om 19:00", 
                        "Reminders are on ✅ every day at 7 pm");
                    Toast.makeText(mainActivity, onMsg, Toast.LENGTH_SHORT).show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences prefs = mainActivity.getSharedPreferences("bro_reminders", Context.MODE_PRIVATE);
                    boolean alreadyRequested = prefs.getInt("permission_requests", 0) != 0;
                    boolean showRationale = mainActivity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                    
                    if (!alreadyRequested || showRationale) {
                        mainActivity.requestNotificationPermission();
                    } else {
                        // Permission has been requested before but denied permanently
                        Intent settingsIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
                        try {
                            mainActivity.startActivity(settingsIntent);
                        } catch (ActivityNotFoundException fallbackErr) {
                            mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", 
                                    Uri.parse("package:" + mainActivity.getPackageName())));
                        }
                    }
                } else {
                    // This branch runs below API 33, or when the permission is granted but posting
                    // is still blocked, and only the settings screen can change that. The details
                    // page is the fallback when no activity handles the notification settings
                    // action.
                    try {
                        mainActivity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName()));
                    } catch (ActivityNotFoundException fallbackErr) {
                        mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", 
                                Uri.parse("package:" + mainActivity.getPackageName())));
                    }
                }
                return;
        }
    }
}
