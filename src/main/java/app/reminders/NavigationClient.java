/*
 * Both onPageStarted and shouldOverrideUrlLoading go through handleUrl, and the one-element
 * handled array makes only the first qualifying URL count.
 */
package app.reminders;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.thebroschool.app.MainActivity;

// Catches the first real navigation of a popup web view, opens it in the main web view
// or hands it to the activity, then destroys the popup.

public final class NavigationClient extends WebViewClient {
    public final AppChromeClient holder;
    public final boolean[] handled;
    public final WebView view;

    public NavigationClient(AppChromeClient holder, boolean[] handled, WebView view) {
        this.holder = holder;
        this.handled = handled;
        this.view = view;
    }

    public final void handleUrl(Uri uri) {
      // Null, empty and about: URLs, such as a popup's initial about:blank, return before the flag
      // is set, so a later real navigation is still caught.
      if (handled[0] || uri == null) return;
        String url = uri.toString();
        if (url.isEmpty() || url.startsWith("about:")) return;
        handled[0] = true;
        MainActivity activity = holder.activity;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        boolean isWebScheme = scheme.equals("https") || scheme.equals("http");
        boolean isStripeHost = isWebScheme && MainActivity.hostMatchesAny(uri, MainActivity.stripeDomains);
        // Only http or https links on the app host or a listed payment host stay in the main web
        // view, and payment hosts also set inPayment. Other schemes and hosts go to
        // shouldOverrideUrl.
        if (isWebScheme && (MainActivity.isAppHost(uri) || isStripeHost)) {
            if (isStripeHost) activity.inPayment = true;
            activity.webView.loadUrl(uri.toString());
        } else {
            activity.shouldOverrideUrl(uri, true);
        }
        // Posting the destroy lets this callback return before the popup is torn down.
        new Handler(Looper.getMainLooper()).post(new PageInspectTask(view, 1));
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (url == null) return;
        // Stop the popup from loading so the URL is handled here instead.
        view.stopLoading();
        handleUrl(Uri.parse(url));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        handleUrl(request.getUrl());
        // Returning true keeps the popup from loading the URL itself.
        return true;
    }
}
