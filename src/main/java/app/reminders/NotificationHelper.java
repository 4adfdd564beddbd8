/*
 * The one notification channel that the daily study reminder is posted on. canPostReminders reads
 * it, createReminderChannel registers it under a localised name and showReminderNotification
 * builds on it, all with the same channel id.
 */
package app.reminders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {
    public static final String REMINDER_CHANNEL_ID = "bro_reminders";

    public static NotificationChannel getReminderChannel(NotificationManager manager) {
        return manager.getNotificationChannel(REMINDER_CHANNEL_ID);
    }

    public static NotificationChannel createReminderChannel(String name) {
        return new NotificationChannel(REMINDER_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder createReminderBuilder(Context context) {
        return new Notification.Builder(context, REMINDER_CHANNEL_ID);
    }
}
