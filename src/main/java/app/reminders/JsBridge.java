/*
 * Exposes two methods the page can call. Each ignores calls that lack the activity's nonce and
 * hands its work to the main handler, because JavascriptInterface methods are not called on the
 * main thread.
 */
package app.reminders;

import android.webkit.JavascriptInterface;

import nl.thebroschool.app.MainActivity;

public final class JsBridge {
  public final MainActivity activity;
  public JsBridge(MainActivity activity) { this.activity = activity; }

  @JavascriptInterface
  public void ask(String nonce, String lang) {
    if (!MainActivity.nonce.equals(nonce)) return;
    activity.mainHandler.post(new PageInspectTask(this, 0));
  }

  @JavascriptInterface
  public void page(String nonce, String state) {
    if (!MainActivity.nonce.equals(nonce)) return;
    if (state == null) state = "";
    activity.mainHandler.post(new BackgroundTask(this, state, 0));
  }

}
