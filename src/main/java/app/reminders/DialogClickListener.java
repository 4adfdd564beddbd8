/*
 * Dialog button listener with two modes. Mode 0 casts the activity to MainActivity and asks for
 * notification permission, so the activity must be a MainActivity whenever mode 0 is used. Any
 * other mode snoozes the offered update through ReminderShareHelper. The pressed button index is
 * not used.
 */
package app.reminders;

import android.app.Activity;
import android.content.DialogInterface;

import nl.thebroschool.app.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int mode;

    public DialogClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                ((MainActivity) this.activity).requestNotificationPermission();
                return;
            default:
                ReminderShareHelper.snoozeUpdate(this.activity);
                return;
        }
    }
}
