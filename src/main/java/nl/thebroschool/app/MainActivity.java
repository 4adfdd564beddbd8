/*
 * The app's one screen: a WebView on the practice site with a share bar at the bottom. App and
 * payment hosts stay inside, other links open in another app. Each app page that finishes loading
 * is handed this start's nonce for its JsBridge calls and reports its language. On start the daily
 * reminder is scheduled, a primer asks for the notification permission once, and the update check
 * runs on the executor.
 */
package nl.thebroschool.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.reminders.ActivityTask;
import app.reminders.AppChromeClient;
import app.reminders.BackHandler;
import app.reminders.BackgroundTask;
import app.reminders.ClickHandler;
import app.reminders.DialogClickListener;
import app.reminders.ImageShareTask;
import app.reminders.JsBridge;
import app.reminders.LanguageCallback;
import app.reminders.ReminderShareHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Its public fields are the state it shares with the app.reminders classes. AppChromeClient reads
 * and writes customView, customViewCallback, rootLayout, webView, shareMenu and mainHandler.
 * ActivityTask stores the update dialog in updateDialog so onDestroy can dismiss it.
 */
public class MainActivity extends Activity {
    public static final String HOME_URL = "https://roadwise.example/";
    /** Hosts of the site itself; their subdomains count too. */
    static final String[] APP_HOSTS = {"roadwise.example", "driving-academy.example"};
    /** Payment hosts, kept inside the app so a checkout can finish. */
    public static String[] stripeDomains = {"stripe.com", "stripe.network"};
    /** Renewed on every start; the page gets it after loading and passes it to JsBridge. */
    public static String nonce = UUID.randomUUID().toString();

    /**
     * Bound to the main looper, so work posted here runs on the UI thread, whichever thread posts
     * it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the update check and any other submitted work run one at a time and off
     * the UI thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public FrameLayout rootLayout;
    public WebView webView;
    public LinearLayout shareMenu;
    public TextView shareButton;
    public TextView shareScoreButton;
    public PopupWindow sharePopup;
    public AlertDialog updateDialog;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public String lastLoadedUrl;
    public String previousUrl;
    /**
     * updateShareButtons compares the WebView's current URL with previousUrl to decide on the
     * score button.
     */
    public String currentUrl;
    /**
     * Set by shouldOverrideUrl when a main-frame navigation goes to a payment host.
     */
    public boolean inPayment;
    /**
     * Zero means no share tap has been accepted yet. Other values come from
     * SystemClock.elapsedRealtime, so wall-clock changes do not affect the one-second window.
     */
    long lastClickAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new value on each creation, so a nonce a page got before a restart no longer matches.
        // Being static, it is shared by every instance.
        nonce = UUID.randomUUID().toString();
        SharedPreferences reminders = getSharedPreferences("bro_reminders", MODE_PRIVATE);
        // Written on every creation. ReminderReceiver compares it with the current time to switch
        // to the comeback texts.
        reminders.edit().putLong("last_opened", System.currentTimeMillis()).apply();
        // The index picks among the three texts that chooseByLanguage gets, given in the order
        // Arabic, Dutch, English.
        int lang = ReminderShareHelper.getLanguageIndex(this);

        rootLayout = new FrameLayout(this);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Multiple windows must be on for window.open to reach AppChromeClient.onCreateWindow.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The page calls the bridge under the name BroApp, and the tests fetch it under that name.
        webView.addJavascriptInterface(new JsBridge(this), "BroApp");
        webView.setWebChromeClient(new AppChromeClient(this));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrl(request.getUrl(), request.isForMainFrame());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The nonce is injected only on app hosts, so payment and other pages never
                // receive it. The script returns "1|" plus the page language, such as "1|nl-NL".
                // evaluateJavascript delivers this to LanguageCallback as a JSON string literal.
                if (url != null && isAppHost(Uri.parse(url))) {
                    view.evaluateJavascript("(function(){window.broNonce='" + nonce + "';"
                            + "return '1|'+(document.documentElement.lang||navigator.language||'');})()",
                            new LanguageCallback(MainActivity.this));
                }
                // Runs after every finished page, app host or not, so the bar hides again after
                // leaving the site.
                updateShareButtons();
            }
        });
        rootLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        shareMenu = new LinearLayout(this);
        shareMenu.setGravity(Gravity.END);
        shareMenu.setPadding(dp(12), dp(8), dp(12), dp(12));
        // Each button is added to shareMenu as it is made, so the score button sits to the start
        // side of the share button.
        shareScoreButton = shareBarButton(ReminderShareHelper.chooseByLanguage(lang, "شارك نتيجتك", "Deel je score", "Share your score"), "#16A34A");
        shareScoreButton.setOnClickListener(new ClickHandler(this, 1));
        shareButton = shareBarButton(ReminderShareHelper.chooseByLanguage(lang, "شارك", "Delen", "Share"), "#2B4EFF");
        shareButton.setOnClickListener(new ClickHandler(this, 0));
        // The bar is laid over the bottom of the full-size WebView rather than shrinking it.
        rootLayout.addView(shareMenu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(rootLayout);

        // Back is handled through OnBackInvokedDispatcher only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackHandler(this));
        }
        // Comes before updateShareButtons, which reads webView.getUrl() to decide whether the bar
        // shows.
        loadFromIntent(getIntent());
        updateShareButtons();

        // Reminders count as on until the enabled flag is stored as false. The alarm is set again
        // on every start.
        if (reminders.getBoolean("enabled", true)) ReminderShareHelper.scheduleDailyReminder(this);
        // The primer shows only while permission_requests is 0. requestNotificationPermission
        // raises that count, but "Later" has no listener and leaves it at 0, so the primer comes
        // back on the next start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ReminderShareHelper.canPostReminders(this)
                && reminders.getInt("permission_requests", 0) == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(ReminderShareHelper.chooseByLanguage(lang, "تذكيرات الدراسة", "Studieherinneringen", "Study reminders"))
                    .setMessage(ReminderShareHelper.chooseByLanguage(lang,
                            "تذكير يومي الساعة 7 المسا للتمرين على أسئلة التيوري",
                            "Dagelijkse herinnering om 19:00 om je theorie te oefenen",
                            "A daily 7 pm reminder to practise your theory"))
                    .setPositiveButton(ReminderShareHelper.chooseByLanguage(lang, "تشغيل التذكيرات", "Herinneringen aanzetten", "Turn on reminders"),
                            new DialogClickListener(this, 0))
                    .setNegativeButton(ReminderShareHelper.chooseByLanguage(lang, "لاحقاً", "Later", "Later"), null)
                    .show();
        }
        // The update check runs on the executor. The ActivityTask it carries checks that the
        // activity is not finishing or destroyed before it shows a dialog.
        executor.execute(new BackgroundTask(this, new ActivityTask(this), 2));
    }

    /**
     * Needs shareMenu to exist already, since the button is added to it here.
     */
    private TextView shareBarButton(String label, String color) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor(color));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dp(8));
        shareMenu.addView(button, params);
        return button;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it, not the launch intent.
        setIntent(intent);
        loadFromIntent(intent);
    }

    /** Loads the intent's https URL on an app host, else the home page. */
    private void loadFromIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        boolean own = data != null && "https".equalsIgnoreCase(data.getScheme()) && isAppHost(data);
        webView.loadUrl(own ? data.toString() : HOME_URL);
    }

    @Override
    protected void onDestroy() {
        // Open dialogs and the popup are dismissed before the window goes, and shutdownNow
        // interrupts the running update check. The WebView is destroyed before super.onDestroy.
        if (updateDialog != null) updateDialog.dismiss();
        if (sharePopup != null) sharePopup.dismiss();
        executor.shutdownNow();
        webView.destroy();
        super.onDestroy();
    }

    /** The share bar on app pages; the score button only on a page reported as a result page. */
    public void updateShareButtons() {
        String url = webView.getUrl();
        // Fullscreen video hides the bar. onApp also guarantees url is not null before url.equals
        // below.
        boolean onApp = customView == null && url != null && isAppHost(Uri.parse(url));
        shareMenu.setVisibility(onApp ? View.VISIBLE : View.GONE);
        shareScoreButton.setVisibility(onApp && url.equals(previousUrl) ? View.VISIBLE : View.GONE);
    }

    public int dp(int value) {
        // For example, at density 2.75, dp(12) is round(33.0) = 33 pixels and dp(8) is round(22.0)
        // = 22.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Adds a share-menu row with an icon and a label that runs the action when tapped. */
    public void addMenuItem(LinearLayout menu, String icon, String label, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView iconView = new TextView(this);
        iconView.setText(icon);
        iconView.setTextSize(18f);
        row.addView(iconView);
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextSize(15f);
        labelView.setTextColor(Color.parseColor("#111827"));
        labelView.setPaddingRelative(dp(12), 0, 0, 0);
        row.addView(labelView);
        // The row's tap runs the given action through ClickHandler, with kind 2.
        row.setOnClickListener(new ClickHandler(action, 2));
        menu.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Refuses a share tap that comes within a second of the last accepted one. */
    public boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        // Suppose the last accepted tap was at 5000. A tap at 5600 is refused and leaves
        // lastClickAt at 5000, so a tap at 6000 is accepted, since 1000 is not below 1000.
        if (lastClickAt != 0 && now - lastClickAt < 1000) return false;
        lastClickAt = now;
        return true;
    }

    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        SharedPreferences prefs = getSharedPreferences("bro_reminders", MODE_PRIVATE);
        // The count is raised before the system dialog opens, whatever the user then answers, so
        // the primer in onCreate does not show again.
        prefs.edit().putInt("permission_requests", prefs.getInt("permission_requests", 0) + 1).apply();
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 33);
    }

    /** Reports a share image that could not be made. */
    public void reportShareFailure(int lang) {
        // Posting lets executor code report the failure, while ImageShareTask, with kind 1, runs
        // on the main thread.
        mainHandler.post(new ImageShareTask(this, lang, 1));
    }

    /** Keeps app and payment hosts in the WebView; anything else opens in another app. */
    public boolean shouldOverrideUrl(Uri uri, boolean isMainFrame) {
        // Subframe navigations always load in place.
        if (!isMainFrame) return false;
        // A null scheme becomes "null". The scheme is lowercased, so "HTTPS" counts as https.
        String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
        if (scheme.equals("https") || scheme.equals("http")) {
            if (isAppHost(uri)) return false;
            if (hostMatchesAny(uri, stripeDomains)) {
                inPayment = true;
                return false;
            }
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // Nothing handles the link: it is dropped.
        }
        // Returns true even when no app took the link, so the WebView never loads it itself.
        return true;
    }

    public void exitFullscreen() {
        // A second call, or onHideCustomView after exitFullscreen, finds customView null and
        // returns.
        if (customView == null) return;
        rootLayout.removeView(customView);
        customView = null;
        // Clearing customView first lets updateShareButtons show the bar again on an app page.
        webView.setVisibility(View.VISIBLE);
        updateShareButtons();
        // The field is cleared before the callback runs, so the callback is called at most once
        // per fullscreen session.
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) callback.onCustomViewHidden();
    }

    public static boolean isAppHost(Uri uri) {
        return hostMatchesAny(uri, APP_HOSTS);
    }

    /** Whether the host is one of the given hosts or a subdomain of one. */
    public static boolean hostMatchesAny(Uri uri, String[] hosts) {
        String host = uri == null ? null : uri.getHost();
        if (host == null) return false;
        // Lowercasing with Locale.ROOT keeps locale rules out of the match, such as the Turkish
        // dotless i.
        host = host.toLowerCase(Locale.ROOT);
        for (String h : hosts) {
            if (host.equals(h) || host.endsWith("." + h)) return true;
        }
        return false;
    }

    /** Decodes the JSON string literal evaluateJavascript delivers; its object, or null. */
    public static JSONObject parseJsonObject(String raw) {
        if (raw == null) return null;
        try {
            // Handles both nesting levels. A raw "{\"a\":1}" parses to a String on the first pass
            // and to a JSONObject on the second. A plain object is returned after one pass. Raw
            // text "null" gives JSONObject.NULL, which is not a JSONObject, so the result is null.
            Object value = new JSONTokener(raw).nextValue();
            if (value instanceof String) value = new JSONTokener((String) value).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
