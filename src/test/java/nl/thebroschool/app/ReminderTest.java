/*
 * Exercises the daily study reminder: switching it on and off from the share menu, the
 * notification permission primer, and what the alarm posts. State lives in the bro_reminders
 * preferences (enabled, permission_requests, last_opened) and in Robolectric's shadow AlarmManager
 * and NotificationManager, which prefs and alarms expose. fireReminder schedules the alarm through
 * ReminderShareHelper, fires it and drains the main looper so the posted notification can be read.
 * isOneOf then matches that notification against one of the helper's message tables.
 */
package nl.thebroschool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.reminders.ReminderShareHelper;

public class ReminderTest extends AppTestBase {
    /**
     * The permission name that is granted to the shadow application and looked for among the
     * requested permissions.
     */
    static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name has to match the one the app reads, or the flags
        // set here would not reach it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("bro_reminders", 0);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Opens the share menu with the share bar's button and taps the row with the label. */
    static void tapMenuRow(MainActivity activity, String label) {
        LinearLayout menu = openMenu(activity);
        // The first row whose label matches is clicked, then settle runs what the click queued; an
        // unknown label fails with an AssertionError instead of passing silently.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (label.equals(rowLabel(menu, i))) {
                menu.getChildAt(i).performClick();
                settle(activity);
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    @Test
    public void turningRemindersOffClearsTheFlagAndTheAlarm() {
        // Granted before start, so start can schedule the alarm while reminders are on by default.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        MainActivity activity = start(null);
        assertNotNull(alarms().peekNextScheduledAlarm());
        tapMenuRow(activity, "Turn off reminders");
        // The default here is true, so this passes only if false was actually written.
        assertFalse(prefs().getBoolean("enabled", true));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("Reminders are off", ShadowToast.getTextOfLatestToast());
        // Tapping a row also dismisses the popup.
        assertFalse(activity.sharePopup.isShowing());
    }

    @Test
    public void turningRemindersOnSetsTheNext7pmAndAsksForThePermission() {
        // commit writes synchronously, so the activity reads the flag when it starts.
        prefs().edit().putBoolean("enabled", false).commit();
        MainActivity activity = start(null);
        assertNull(alarms().peekNextScheduledAlarm());
        // Taken before the tap, so it bounds the alarm time from below.
        long before = System.currentTimeMillis();
        tapMenuRow(activity, "Turn on reminders");
        assertTrue(prefs().getBoolean("enabled", false));
        long at = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(at);
        assertEquals(19, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
        // The alarm lands at the next 19:00: a tap at 18:30 gives today's 19:00, 30 minutes ahead,
        // and a tap at 19:30 gives tomorrow's 19:00, 23.5 hours ahead. The check therefore allows
        // up to one day plus a minute.
        assertTrue(at > before && at <= before + 24L * 60 * 60 * 1000 + 60_000);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(POST_NOTIFICATIONS));
        // The counter records that one permission request has been made.
        assertEquals(1, prefs().getInt("permission_requests", 0));

        // Refused for good: the next tap opens the app's notification settings instead.
        tapMenuRow(activity, "Turn on reminders");
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void thePrimerOnStartAsksForThePermissionOnce() {
        MainActivity activity = start(null);
        // No permission was granted in this test, so the primer dialog appears on start.
        AlertDialog primer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Study reminders", shadowOf(primer).getTitle().toString());
        primer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(POST_NOTIFICATIONS));
        // Clears the latest dialog, so the null check reflects only the second start.
        ShadowAlertDialog.reset();
        // The second start shares the same preferences, so whatever the primer stored keeps it
        // from showing again.
        start(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    static Notification fireReminder() {
        Application app = RuntimeEnvironment.getApplication();
        // Scheduled straight through the helper, so no activity has to be started first.
        ReminderShareHelper.scheduleDailyReminder(app);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Runs the work that the fired alarm posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted, which the reminders-off test relies on; otherwise
        // it returns the first notification.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    static boolean isOneOf(String[][] texts, Notification notification) {
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        // Each row of texts is a title and text pair, and both must match the same row.
        return Arrays.stream(texts).anyMatch(text -> text[0].equals(title)
                && text[1].equals(notification.extras.getString(Notification.EXTRA_TEXT)));
    }

    @Test
    public void theAlarmPostsALocalizedReminderThatOpensTheDashboard() {
        // site_lang in the bro_lang preferences selects the Dutch texts.
        RuntimeEnvironment.getApplication().getSharedPreferences("bro_lang", 0).edit().putString("site_lang", "nl").commit();
        Notification notification = fireReminder();
        assertTrue(isOneOf(ReminderShareHelper.REMINDER_MESSAGES_NL, notification));
        // After the reminder fires, an alarm is still pending.
        assertNotNull(alarms().peekNextScheduledAlarm());

        // getSavedIntent reads the intent that the notification's PendingIntent wraps.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Starting the activity with the tapped intent's data url lands on the dashboard.
        assertEquals(MainActivityTest.DASHBOARD, start(tap.getDataString()).webView.getUrl());
    }

    @Test
    public void theAlarmPostsNothingWhenRemindersAreOff() {
        prefs().edit().putBoolean("enabled", false).commit();
        assertNull(fireReminder());
    }

    @Test
    public void aLongAbsencePicksAComebackText() {
        // last_opened set four days back counts as a long absence; no language is stored, so the
        // English comeback table applies.
        prefs().edit().putLong("last_opened", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        assertTrue(isOneOf(ReminderShareHelper.COMEBACK_MESSAGES_EN, fireReminder()));
    }
}
