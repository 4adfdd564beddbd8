/*
 * Posted by BackgroundTask after a good version.json response. Shows the update dialog when the
 * stored release is newer and not snoozed, and keeps it on the activity so onDestroy can dismiss
 * it.
 */
package app.reminders;

import nl.thebroschool.app.MainActivity;

public final class ActivityTask implements Runnable {
    public final MainActivity activity;

    public ActivityTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (ReminderShareHelper.checkForUpdateAvailable(activity)) {
            activity.updateDialog = ReminderShareHelper.showUpdatePrompt(activity);
        }
    }
}
