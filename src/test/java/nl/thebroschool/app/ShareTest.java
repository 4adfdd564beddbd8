/*
 * Checks the share menu and each share it offers: an invite text, a fixed story card, a score card
 * or screenshot on the result page, and a question card built from a downloaded image. Before each
 * test only the system chooser can resolve, so every share shows up as an ACTION_CHOOSER start
 * wrapping an ACTION_SEND intent, which sharedThroughChooser unwraps. readBack reads image shares
 * back through the app's content provider, checking its authority and mime type. Page data reaches
 * the app through AppTestBase's bridge and answerScript, and network replies are staged with reply
 * and redirect, with fetched paths recorded in requests.
 */
package nl.thebroschool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ShareTest extends AppTestBase {
    /** This phone has no WhatsApp: only the system chooser takes a share. */
    @Before
    public void phoneWithoutWhatsApp() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric throws when startActivity finds no matching
        // activity, so only what is registered below can take a share.
        shadowOf(app).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The chooser is registered for ACTION_CHOOSER with CATEGORY_DEFAULT, which implicit
        // starts need in order to match.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    /** The intent handed to the chooser by the last share. */
    static Intent sharedThroughChooser(MainActivity activity) {
        // Takes the oldest unread recorded start, so each call consumes one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Reads the shared image back through the share provider, as the receiving app would. */
    static Bitmap readBack(Intent send) throws Exception {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("nl.thebroschool.app.share", uri.getAuthority());
        // The provider must report the same mime type that the intent declares.
        assertEquals(send.getType(), RuntimeEnvironment.getApplication().getContentResolver().getType(uri));
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data it cannot decode, which is why the score-card
            // test only checks for non-null.
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void theShareButtonTogglesTheMenu() {
        MainActivity activity = start(null);
        LinearLayout menu = openMenu(activity);
        assertTrue(activity.sharePopup.isShowing());
        assertEquals("Invite a friend", rowLabel(menu, 0));
        assertEquals("I passed the exam!", rowLabel(menu, 1));
        assertEquals("Turn on reminders", rowLabel(menu, 2));
        // The last child is the version label, not a tappable row.
        assertEquals("v1.0.6", ((TextView) menu.getChildAt(menu.getChildCount() - 1)).getText().toString());
        // A second click on the same button closes the popup.
        activity.shareButton.performClick();
        assertFalse(activity.sharePopup.isShowing());
    }

    @Test
    public void inviteSendsTheLocalizedTextWithTheSiteAddress() {
        RuntimeEnvironment.getApplication().getSharedPreferences("bro_lang", 0).edit().putString("site_lang", "nl").commit();
        MainActivity activity = start(null);
        openMenu(activity).getChildAt(0).performClick();
        Intent send = sharedThroughChooser(activity);
        assertEquals("text/plain", send.getType());
        // The localized text ends with the site address.
        assertEquals("Oefen voor je CBR-theorie-examen met Roadwise 🚗 https://roadwise.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void passedSharesTheStoryCardAsAPng() throws Exception {
        MainActivity activity = start(null);
        openMenu(activity).getChildAt(1).performClick();
        // Lets the card be drawn and shared before the chooser start is read.
        settle(activity);
        Intent send = sharedThroughChooser(activity);
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Start here 👇\nhttps://roadwise.example"));
        Bitmap card = readBack(send);
        // The story card is a 1080 by 1920 portrait image.
        assertEquals(1080, card.getWidth());
        assertEquals(1920, card.getHeight());
    }

    @Test
    public void aScoreOnTheResultPageSharesTheScoreCard() throws Exception {
        MainActivity activity = start("https://roadwise.example/exam/result");
        bridge(activity).page(finishPage(activity), "r");
        settle(activity);
        // The click makes the app evaluate a script, and answerScript replies with the JSON quoted
        // as a string, as evaluateJavascript returns string results.
        activity.shareScoreButton.performClick();
        answerScript(activity, JSONObject.quote("{\"c\":18,\"n\":25,\"st\":\"Passed\",\"img\":\"\",\"h\":\"Exam 3\",\"m\":null,\"p\":null}"));
        Intent send = sharedThroughChooser(activity);
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I scored 18/25 on Roadwise Academy's theory practice exam"));
        assertNotNull(readBack(send));
    }

    @Test
    public void aResultWithoutAScoreSharesAScreenshot() throws Exception {
        MainActivity activity = start("https://roadwise.example/exam/result");
        // Robolectric's WebView has no engine to size it; the page is given the size the engine would set.
        ReflectionHelpers.setField(activity.webView, "mRight", 1440);
        ReflectionHelpers.setField(activity.webView, "mBottom", 2560);
        activity.shareScoreButton.performClick();
        // Zero c and n with empty fields mean there is no score, so the app falls back to a
        // screenshot.
        answerScript(activity, JSONObject.quote("{\"c\":0,\"n\":0,\"st\":\"\",\"img\":\"\",\"h\":\"\",\"m\":null,\"p\":null}"));
        Intent send = sharedThroughChooser(activity);
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Here's my score"));
        // The 1440-pixel-wide page comes out 1080 wide in the shared image.
        assertEquals(1080, readBack(send).getWidth());
        // The share bar is left visible after the screenshot is shared.
        assertEquals(View.VISIBLE, activity.shareMenu.getVisibility());
    }

    @Test
    public void askSharesTheQuestionCardWithTheDownloadedImage() throws Exception {
        // A red 400 by 300 PNG, staged as the reply for the question's image url.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        reply("roadwise.example/media/q3.png", 200, png.toByteArray());

        MainActivity activity = start("https://roadwise.example/exam/2");
        // "guessed" is not the finishPage value, so no script is evaluated.
        bridge(activity).ask("guessed", "en");
        settle(activity);
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());

        bridge(activity).ask(finishPage(activity), "en");
        settle(activity);
        // t is the question text, img the image url and i its id.
        answerScript(activity, JSONObject.quote("{\"t\":\"Q3: Who goes first here?\",\"img\":\"https://roadwise.example/media/q3.png\",\"i\":\"3\"}"));
        assertTrue(requests.contains("roadwise.example/media/q3.png"));
        Intent send = sharedThroughChooser(activity);
        assertEquals("image/jpeg", send.getType());
        assertEquals("Know the answer? Test yourself 👇\nhttps://roadwise.example", send.getStringExtra(Intent.EXTRA_TEXT));
        // The card is 1080 wide even though the source image is 400 wide.
        assertEquals(1080, readBack(send).getWidth());
    }

    @Test
    public void theQuestionImageFollowsRedirectsOnlyWithinTheAppHosts() {
        // A two-hop chain: the first hop goes to a subdomain and is followed, the second goes to
        // another host and is not.
        redirect("roadwise.example/media/q4.png", "https://img.roadwise.example/q4.png");
        redirect("img.roadwise.example/q4.png", "https://elsewhere.example/q4.png");

        MainActivity activity = start("https://roadwise.example/exam/2");
        bridge(activity).ask(finishPage(activity), "en");
        settle(activity);
        answerScript(activity, JSONObject.quote("{\"t\":\"Q4\",\"img\":\"https://roadwise.example/media/q4.png\",\"i\":\"4\"}"));
        assertTrue(requests.contains("img.roadwise.example/q4.png"));
        assertFalse(requests.contains("elsewhere.example/q4.png"));
    }

    @Test
    public void aQuestionWithNeitherTextNorImageEndsInTheErrorToast() {
        MainActivity activity = start("https://roadwise.example/exam/2");
        bridge(activity).ask(finishPage(activity), "en");
        settle(activity);
        // t is only whitespace and img is empty, so there is nothing to draw, and the error toast
        // shows with no share started.
        answerScript(activity, JSONObject.quote("{\"t\":\" \",\"img\":\"\",\"i\":\"\"}"));
        assertEquals("Couldn't make the image, please try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
