/*
 * The update dialog's "Update" button: opens the stored download page in another app.
 */
package app.reminders;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class UpdateDownloadListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String url;

    public UpdateDownloadListener(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // No browser: the dialog just closes.
        }
    }
}
