/*
 * Handles the platform back gesture for MainActivity in a fixed order: leave the fullscreen custom
 * view first, otherwise step back in WebView history, and finish the activity only when there is
 * no history left.
 */
package app.reminders;

import android.window.OnBackInvokedCallback;

import nl.thebroschool.app.MainActivity;

public final class BackHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onBackInvoked() {
        if (activity.customView != null) {
            activity.exitFullscreen();
        } else if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}
