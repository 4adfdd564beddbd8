/*
 * Drives MainActivity through AppTestBase the way Android and the page would, then checks the
 * results on its public fields. One test checks which URL each start loads. Others check that
 * bridge state calls count only with the nonce the page was handed, and that the reported page
 * language relabels the share bar and carries over to a later start. The rest check that back
 * steps through WebView history before finishing, and which main-frame links stay in the WebView
 * and which open another app.
 */
package nl.thebroschool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {
    static final String DASHBOARD = "https://roadwise.example/student/dashboard";

    @Test
    public void startLoadsHomeOrTheLinkOnAnAppHost() {
        assertEquals(MainActivity.HOME_URL, start(null).webView.getUrl());
        // An app-host VIEW link loads as given, while the link on another host falls back to
        // HOME_URL.
        assertEquals(DASHBOARD, start(DASHBOARD).webView.getUrl());
        assertEquals(MainActivity.HOME_URL, start("https://elsewhere.example/x").webView.getUrl());

        // Built without a link and then sent one, so the load goes through onNewIntent.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.driving-academy.example/exam")));
        assertEquals("https://www.driving-academy.example/exam", running.get().webView.getUrl());
    }

    @Test
    public void pageStateWithTheNonceShowsTheScoreButton() {
        MainActivity activity = start(DASHBOARD);
        String nonce = finishPage(activity);
        assertEquals(View.VISIBLE, activity.shareMenu.getVisibility());

        // A call with the wrong nonce changes nothing, so the score button stays hidden.
        bridge(activity).page("guessed", "r");
        settle(activity);
        assertEquals(View.GONE, activity.shareScoreButton.getVisibility());

        bridge(activity).page(nonce, "r");
        settle(activity);
        assertEquals(View.VISIBLE, activity.shareScoreButton.getVisibility());
        // The result state shows the score button but leaves lastLoadedUrl unset. The later "q"
        // call hides the button again and records the dashboard as lastLoadedUrl.
        assertNull(activity.lastLoadedUrl);

        bridge(activity).page(nonce, "q");
        settle(activity);
        assertEquals(View.GONE, activity.shareScoreButton.getVisibility());
        assertEquals(DASHBOARD, activity.lastLoadedUrl);
    }

    @Test
    public void pageLanguageRelabelsTheShareBar() {
        MainActivity activity = start(null);
        assertEquals("Share", activity.shareButton.getText().toString());
        finishPage(activity);
        answerScript(activity, "\"1|nl-NL\"");
        assertEquals("Delen", activity.shareButton.getText().toString());
        assertEquals("Deel je score", activity.shareScoreButton.getText().toString());
        // A fresh start labels the bar in Dutch straight away, so the reported language outlives
        // the activity.
        assertEquals("Delen", start(null).shareButton.getText().toString());
    }

    @Test
    public void backStepsBackThenClosesTheApp() throws Exception {
        MainActivity activity = start(null);
        // With two history entries, the first back goes to HOME_URL. With nothing left to go back
        // to, the second back finishes the activity.
        shadowOf(activity.webView).pushEntryToHistory(MainActivity.HOME_URL);
        shadowOf(activity.webView).pushEntryToHistory(DASHBOARD);
        back(activity);
        assertEquals(MainActivity.HOME_URL, activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outsideLinksLeaveWhilePaymentStays() {
        MainActivity activity = start(null);
        WebView webView = activity.webView;
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, click("https://roadwise.example/exam/2")));
        assertFalse(activity.inPayment);
        // The payment host stays in the WebView and sets inPayment, and no other activity is
        // started for either link.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, click("https://checkout.stripe.com/pay")));
        assertTrue(activity.inPayment);
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, click("https://www.youtube.com/watch")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.youtube.com/watch", opened.getDataString());
    }

    /** A main-frame navigation the user starts in the page. */
    static WebResourceRequest click(String url) {
        // Only the URL and the main-frame flag matter to shouldOverrideUrl. The other answers fill
        // out the interface.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
