/*
 * Cancelling the update dialog counts as "Later": the offered release is snoozed.
 */
package app.reminders;

import android.app.Activity;
import android.content.DialogInterface;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;

    public UpdateCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        ReminderShareHelper.snoozeUpdate(activity);
    }
}
