/*
 * Chrome client of the main web view. window.open popups get a throwaway web view whose first real
 * navigation NavigationClient handles; a popup that never navigates is destroyed after a timeout.
 * Fullscreen video is shown over the page until onHideCustomView or MainActivity.exitFullscreen.
 */
package app.reminders;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import nl.thebroschool.app.MainActivity;

public final class AppChromeClient extends WebChromeClient {
    /** Milliseconds a popup may wait for its first navigation before it is destroyed. */
    static final long POPUP_TIMEOUT_MS = 10_000L;

    public final MainActivity activity;

    public AppChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView popup = new WebView(activity);
        boolean[] handled = new boolean[1];
        popup.setWebViewClient(new NavigationClient(this, handled, popup));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        activity.mainHandler.postDelayed(new BackgroundTask(handled, popup, 1), POPUP_TIMEOUT_MS);
        return true;
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.rootLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.webView.setVisibility(View.GONE);
        activity.shareMenu.setVisibility(View.GONE);
    }

    @Override
    public final void onHideCustomView() {
        activity.exitFullscreen();
    }
}
