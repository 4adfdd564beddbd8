/*
 * Runs one of three jobs chosen by mode, casting target and payload to types that depend on the
 * mode. Mode 0 applies page state sent by JsBridge.page to the activity's URL fields, and mode 1
 * destroys a popup WebView once, guarded by a shared flag. Any other mode fetches version JSON
 * over HTTPS and validates it. It then stores the result in the bro_update preferences and posts
 * the given ActivityTask on the main looper.
 */
package app.reminders;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.thebroschool.app.MainActivity;

import org.json.JSONObject;

// performs a short update lookup and discards oversized or invalid responses.

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;

    public BackgroundTask(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                JsBridge bridge = (JsBridge) target;
                String reply = (String) payload;
                MainActivity activity = bridge.activity;
                String currentUrl = activity.webView.getUrl();
                // State from pages off the app host is ignored, and the URL fields are left
                // unchanged.
                if (currentUrl == null || !MainActivity.isAppHost(Uri.parse(currentUrl))) {
                    return;
                }
                // A state containing q marks the current URL as the last loaded one, and a state
                // containing r marks it as previous. "qr" sets both, and an empty state clears
                // both.
                activity.lastLoadedUrl = reply.contains("q") ? currentUrl : null;
                activity.previousUrl = reply.contains("r") ? currentUrl : null;
                if (activity.currentUrl == null || !activity.currentUrl.equals(currentUrl)) {
                    activity.currentUrl = currentUrl;
                }
                activity.updateShareButtons();
                return;
            }
            case 1: {
                boolean[] handled = (boolean[]) target;
                WebView webView = (WebView) payload;
                // The flag array is shared, so the first run destroys the view and every later run
                // returns early.
                if (handled[0]) {
                    return;
                }
                handled[0] = true;
                webView.destroy();
                return;
            }
            default: {
                Context context = (Context) target;
                ActivityTask afterCheck = (ActivityTask) payload;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://driving-academy.example/app/version.json").openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("User-Agent", "DrivingAcademyApp/1.0.6");
                    // A non-200 response ends the job without storing or posting anything. So does
                    // a body over 65536 bytes, which is checked after each chunk of up to 4096
                    // bytes.
                    if (connection.getResponseCode() != 200) return;
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        if (out.size() > 65536) return;
                    }
                    in.close();
                    JSONObject data = new JSONObject(out.toString("UTF-8"));
                    long latest = data.optLong("versionCode", 0L);
                    // A missing or unparseable versionCode yields 0, which is rejected like any
                    // other non-positive code.
                    if (latest <= 0L) return;
                    String url = data.optString("url", "https://driving-academy.example/app/");
                    Uri parsedUrl = Uri.parse(url);
                    // The link is replaced by the app's default page unless it is https on the app
                    // host.
                    if (!"https".equalsIgnoreCase(parsedUrl.getScheme()) || !MainActivity.isAppHost(parsedUrl)) {
                        url = "https://driving-academy.example/app/";
                    }
                    JSONObject notes = data.optJSONObject("notes");
                    // The preferences are private, and apply writes them
                    // asynchronously. afterCheck is posted only after a response passes every
                    // check.
                    context.getSharedPreferences("bro_update", Context.MODE_PRIVATE).edit()
                        .putLong("latest_code", latest)
                        .putString("latest_name", data.optString("versionName", ""))
                        .putString("latest_url", url)
                        .putString("latest_notes", notes != null ? notes.toString() : "")
                        .apply();
                    new Handler(Looper.getMainLooper()).post(afterCheck);
                } catch (Throwable error) {
                    return;
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }
    }
}
