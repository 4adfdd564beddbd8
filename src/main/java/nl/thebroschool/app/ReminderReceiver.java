/*
 * Fired by the daily alarm that scheduleDailyReminder sets. While reminders are on it posts one
 * reminder text in the stored language, or a comeback text when the app has not been opened for
 * a while, and sets the alarm for the next day.
 */
package nl.thebroschool.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

import app.reminders.ReminderShareHelper;

public class ReminderReceiver extends BroadcastReceiver {
    /** Three days without opening the app switch the texts to the comeback ones. */
    static final long COMEBACK_AFTER_MS = 3L * 24L * 60L * 60L * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"nl.thebroschool.app.REMINDER".equals(intent.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences("bro_reminders", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", true)) return;
        long lastOpened = prefs.getLong("last_opened", 0L);
        boolean away = lastOpened > 0 && System.currentTimeMillis() - lastOpened > COMEBACK_AFTER_MS;
        String[][] texts;
        switch (ReminderShareHelper.getLanguageIndex(context)) {
            case 1:
                texts = away ? ReminderShareHelper.COMEBACK_MESSAGES_NL : ReminderShareHelper.REMINDER_MESSAGES_NL;
                break;
            case 2:
                texts = away ? ReminderShareHelper.COMEBACK_MESSAGES_EN : ReminderShareHelper.REMINDER_MESSAGES_EN;
                break;
            default:
                texts = away ? ReminderShareHelper.COMEBACK_MESSAGES_AR : ReminderShareHelper.REMINDER_MESSAGES_AR;
        }
        String[] text = texts[new Random().nextInt(texts.length)];
        ReminderShareHelper.showReminderNotification(context, text[0], text[1]);
        ReminderShareHelper.scheduleDailyReminder(context);
    }
}
