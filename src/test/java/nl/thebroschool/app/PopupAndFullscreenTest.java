/*
 * Drives MainActivity's chrome and web view clients under Robolectric the way a page would. A
 * window.open popup is created through onCreateWindow and fed page starts. The tests then check
 * where its url ends up (the main web view, payment mode or another app), or that the popup is
 * destroyed after a wait. The last test hands the chrome client a custom view, as for fullscreen
 * video, and checks that back() restores the normal views.
 */
package nl.thebroschool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;

public class PopupAndFullscreenTest extends AppTestBase {
    /** The page calls window.open: the chrome client makes the popup, which then starts to load the url. */
    static WebView openPopup(MainActivity activity, String url) {
        // WebViewTransport is an inner class, so it needs an outer WebView; the chrome client
        // stores the popup it creates here, and getWebView reads it back.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        // The message carries the transport as its obj, which is how WebView hands it to
        // onCreateWindow.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // isDialog false and isUserGesture true; returning true means the client accepted the
        // popup.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onCreateWindow(activity.webView, false, true, message));
        WebView popup = transport.getWebView();
        // about:blank comes first, and on its own it does not make the popup go away: the null-url
        // test shows the popup surviving until the timeout.
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "about:blank", null);
        // A null url models a popup that never navigates anywhere.
        if (url != null) shadowOf(popup).getWebViewClient().onPageStarted(popup, url, null);
        // Runs queued main-looper work, so any redirect or destroy has happened before the caller
        // asserts.
        settle(activity);
        return popup;
    }

    @Test
    public void aPopupWithAnAppLinkLoadsInTheMainWebView() {
        MainActivity activity = start(null);
        WebView popup = openPopup(activity, "https://roadwise.example/exam/5");
        assertEquals("https://roadwise.example/exam/5", activity.webView.getUrl());
        assertFalse(activity.inPayment);
        // Once its url is handed to the main web view, the popup is destroyed and no other app is
        // started.
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPopupWithAPaymentHostStaysInsideInPayment() {
        MainActivity activity = start(null);
        openPopup(activity, "https://checkout.stripe.com/c/pay");
        assertEquals("https://checkout.stripe.com/c/pay", activity.webView.getUrl());
        assertTrue(activity.inPayment);
    }

    @Test
    public void aPopupWithAnyOtherSiteGoesToAnotherApp() {
        MainActivity activity = start(null);
        openPopup(activity, "https://www.instagram.com/roadwise");
        // The main web view stays on HOME_URL; the link leaves through a VIEW intent instead.
        assertEquals(MainActivity.HOME_URL, activity.webView.getUrl());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.instagram.com/roadwise", opened.getDataString());
    }

    @Test
    public void aPopupThatNeverNavigatesIsDestroyedAfterTheTimeout() {
        MainActivity activity = start(null);
        WebView popup = openPopup(activity, null);
        assertFalse(shadowOf(popup).wasDestroyCalled());
        // Advancing the paused main looper by ten seconds runs the popup's delayed destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void fullscreenVideoIsShownAndBackLeavesIt() throws Exception {
        MainActivity activity = start(null);
        View video = new View(activity);
        // A one-element array lets the lambda set a flag while the variable stays effectively
        // final.
        boolean[] hidden = new boolean[1];
        // The callback records when the activity calls onCustomViewHidden.
        shadowOf(activity.webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(activity.rootLayout, video.getParent());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.shareMenu.getVisibility());

        // Back while the video is shown leaves fullscreen instead of finishing the activity.
        back(activity);
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.shareMenu.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
