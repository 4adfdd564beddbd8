/*
 * Checks the update prompt that MainActivity shows on start from the version.json reply staged by
 * release. A release with versionCode 107 shows updateDialog with its notes and version name, and
 * Update opens the download url. Later or cancel hides that versionCode until a higher one
 * arrives, while 106 or a non-200 reply leaves updateDialog null.
 */
package nl.thebroschool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UpdatePromptTest extends AppTestBase {
    static final String VERSION_JSON = "driving-academy.example/app/version.json";

    /**
     * The version name comes from the code: 107 gives "1.0.7" and 106 gives "1.0.6".
     */
    static void release(int status, int versionCode) {
        reply(VERSION_JSON, status, ("{\"versionCode\":" + versionCode + ",\"versionName\":\"1.0." + (versionCode - 100)
                + "\",\"url\":\"https://roadwise.example/app/download\",\"notes\":{\"en\":\"Faster exams\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aNewerReleaseShowsItsNotesAndUpdateOpensTheDownload() {
        release(200, 107);
        MainActivity activity = start(null);
        AlertDialog dialog = activity.updateDialog;
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // The message is passed as the failure text, so a mismatch shows what was displayed.
        assertTrue(message, message.startsWith("Faster exams") && message.contains("(1.0.7)"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://roadwise.example/app/download", opened.getDataString());
    }

    @Test
    public void laterHidesThatReleaseButNotANewerOne() {
        release(200, 107);
        MainActivity activity = start(null);
        activity.updateDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(activity);
        // The next start with the same reply shows no dialog.
        assertNull(start(null).updateDialog);

        release(200, 108);
        // 108 outranks the snoozed 107, so the prompt returns.
        assertTrue(start(null).updateDialog.isShowing());

        // Cancelling snoozes the same way.
        MainActivity again = start(null);
        again.updateDialog.cancel();
        settle(again);
        assertNull(start(null).updateDialog);
    }

    @Test
    public void anOlderReleaseOrAFailedReplyShowsNothing() {
        release(200, 106);
        assertNull(start(null).updateDialog);
        // A 503 status shows nothing even though the body names 107; the next check confirms the
        // request was still made.
        release(503, 107);
        assertNull(start(null).updateDialog);
        assertTrue(requests.contains(VERSION_JSON));
    }
}
