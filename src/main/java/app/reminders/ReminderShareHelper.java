/*
 * Renders branded share bitmaps (a story card, a score card, a question card and a photo card),
 * writes them into the cache and hands them to send intents; it also schedules and posts the daily
 * reminder and builds the in-app update dialog. getLanguageIndex reads the language choice, and
 * localize or chooseByLanguage turn it into one of three variants for every visible string. The
 * renderers share small canvas helpers that each return the height they used, so callers stack
 * blocks from the top down. Reminder state is the "enabled" flag in "bro_reminders" plus one
 * broadcast PendingIntent that scheduleDailyReminder sets and setRemindersEnabled cancels. Update
 * state lives in "bro_update": checkForUpdateAvailable and showUpdatePrompt read it, and
 * snoozeUpdate writes it. saveShareImage must run first, because its content URI is what
 * buildShareIntent and shareToWhatsApp send.
 */
package app.reminders;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import nl.thebroschool.app.MainActivity;
import nl.thebroschool.app.R;
import nl.thebroschool.app.ReminderReceiver;

import org.json.JSONObject;

/**
 * Shared rendering, scheduling and preference helpers used by the daily reminder, the share
 * cards and the in-app update prompt. Every user-facing label comes in Arabic, Dutch and English.
 */
public abstract class ReminderShareHelper {

    /** Hour of day (local time, 24h) the once-a-day reminder fires. */
    static final int REMINDER_HOUR = 19;

    /**
     * Notification ID for the reminder. Stable so a re-fired reminder replaces the previous one
     * instead of stacking.
     */
    static final int REMINDER_NOTIFICATION_ID = 19;

    /**
     * Ornamental shapes scattered over the story card background. Each entry is
     * {@code [x, y, size, colorIndex, shape]}; shape 0 is a circle, 1 a rotated rounded bar.
     */
    public static final int[][] DECORATION_DOTS = {
            {70, 120, 22, 0, 0}, {210, 70, 16, 1, 1}, {380, 150, 14, 2, 0},
            {560, 60, 20, 3, 1}, {720, 140, 18, 0, 0}, {880, 80, 24, 2, 1},
            {1010, 190, 16, 1, 0}, {130, 260, 14, 3, 1}, {300, 230, 20, 0, 1},
            {640, 230, 14, 1, 0}, {820, 250, 18, 3, 0}, {980, 300, 14, 0, 1},
            {40, 420, 16, 2, 1}, {1040, 520, 20, 3, 0}, {30, 760, 18, 0, 0},
            {1050, 900, 16, 1, 1}, {45, 1120, 22, 3, 1}, {1035, 1260, 18, 2, 0},
            {40, 1420, 16, 1, 0}, {1045, 1500, 14, 0, 1}, {90, 1640, 20, 2, 0},
            {250, 1800, 16, 3, 1}, {460, 1860, 14, 0, 0}, {640, 1800, 22, 1, 1},
            {840, 1850, 16, 2, 0}, {1000, 1700, 20, 3, 1}, {180, 1560, 14, 0, 1},
            {930, 1560, 16, 1, 0}
    };

    /** Palette used to colour the decoration dots. */
    public static final int[] DECORATION_COLORS = {
            0xFFFFC83D, 0xFFFFFFFF, 0xFFFF6B9A, 0xFF4ADE80
    };

    /** Daily reminder texts as {@code {title, body}} pairs, Arabic. */
    public static final String[][] REMINDER_MESSAGES_AR = {
            {"\u0633\u0624\u0627\u0644 \u0627\u0644\u064a\u0648\u0645 \u062c\u0627\u0647\u0632 \ud83d\udea6",
                    "\u0627\u0641\u062a\u062d \u0648\u062c\u0631\u0651\u0628\u060c \u062f\u0642\u064a\u0642\u0629 \u0648\u062d\u062f\u0629 \u0628\u062a\u0641\u0631\u0642."},
            {"\u0645\u064a\u0646 \u0625\u0644\u0648 \u0627\u0644\u0623\u0648\u0644\u0648\u064a\u0629\u061f \ud83d\ude97",
                    "\u0633\u0624\u0627\u0644 \u0623\u0648\u0644\u0648\u064a\u0629 \u062c\u062f\u064a\u062f \u0646\u0627\u0637\u0631\u0643. \u0628\u062a\u0639\u0631\u0641 \u0627\u0644\u062c\u0648\u0627\u0628\u061f"},
            {"\u0661\u0660 \u062f\u0642\u0627\u064a\u0642 \u0628\u0633 \u23f1\ufe0f",
                    "\u0634\u0648\u064a\u0629 \u0623\u0633\u0626\u0644\u0629 \u0643\u0644 \u064a\u0648\u0645 \u0623\u062d\u0633\u0646 \u0645\u0646 \u0633\u0627\u0639\u0627\u062a \u0642\u0628\u0644 \u0627\u0644\u0627\u0645\u062a\u062d\u0627\u0646 \u0628\u064a\u0648\u0645."},
            {"\u0628\u062a\u0639\u0631\u0641 \u0647\u0627\u0644\u0625\u0634\u0627\u0631\u0629\u061f \ud83d\uded1",
                    "\u062c\u0631\u0651\u0628 \u062d\u0627\u0644\u0643 \u0647\u0644\u0651\u0642 \u0628\u0623\u0633\u0626\u0644\u0629 \u0627\u0644\u0625\u0634\u0627\u0631\u0627\u062a."},
            {"\u062e\u0637\u0648\u0629 \u0644\u0642\u062f\u0651\u0627\u0645 \ud83d\udcc8",
                    "\u0643\u0644 \u064a\u0648\u0645 \u0634\u0648\u064a\u060c \u0648\u0627\u0645\u062a\u062d\u0627\u0646 \u0627\u0644\u0640 CBR \u0628\u064a\u0635\u064a\u0631 \u0623\u0633\u0647\u0644."},
            {"\u062c\u0627\u0647\u0632 \u0644\u0644\u0627\u0645\u062a\u062d\u0627\u0646\u061f \ud83c\udfaf",
                    "\u0627\u0639\u0645\u0644 \u0627\u0645\u062a\u062d\u0627\u0646 \u062a\u062c\u0631\u064a\u0628\u064a \u0648\u0634\u0648\u0641 \u0648\u064a\u0646 \u0648\u0627\u0635\u0644."},
            {"\u0642\u062f\u064a\u0634 \u0627\u0644\u0633\u0631\u0639\u0629 \u0647\u0648\u0646\u061f \ud83d\udeb8",
                    "\u0623\u0633\u0626\u0644\u0629 \u0627\u0644\u0633\u0631\u0639\u0629 \u0628\u062a\u062c\u064a \u0643\u062a\u064a\u0631 \u0628\u0627\u0644\u0627\u0645\u062a\u062d\u0627\u0646\u060c \u0631\u0627\u062c\u0639\u0647\u0627 \u0627\u0644\u064a\u0648\u0645."},
            {"\u0627\u0646\u062a\u0628\u0647 \u0644\u0644\u0641\u062e \u26a0\ufe0f",
                    "\u0641\u064a \u0623\u0633\u0626\u0644\u0629 \u0628\u062a\u0628\u064a\u0651\u0646 \u0633\u0647\u0644\u0629\u2026 \u0648\u0647\u064a \u0645\u0634 \u0647\u064a\u0643. \u062c\u0631\u0651\u0628\u0647\u0627."},
            {"\u0631\u0627\u062c\u0639 \u0623\u062e\u0637\u0627\u0621\u0643 \ud83d\udd01",
                    "\u0627\u0644\u0623\u0633\u0626\u0644\u0629 \u0627\u0644\u0644\u064a \u063a\u0644\u0637\u062a \u0641\u064a\u0647\u0627 \u0647\u064a \u0623\u0633\u0631\u0639 \u0637\u0631\u064a\u0642 \u0644\u0644\u0646\u062c\u0627\u062d."},
            {"\u062f\u0648\u0651\u0627\u0631 \u0648\u0644\u0627 \u062a\u0642\u0627\u0637\u0639\u061f \ud83d\udd04",
                    "\u0633\u0624\u0627\u0644 \u0627\u0644\u064a\u0648\u0645 \u0639\u0646 \u0627\u0644\u0623\u0648\u0644\u0648\u064a\u0629\u060c \u0646\u0627\u0637\u0631\u0643."},
            {"\u0648\u0642\u062a \u0627\u0644\u062f\u0631\u0627\u0633\u0629 \ud83d\udcda",
                    "\u0643\u0645\u0651\u0644 \u0645\u0646 \u0648\u064a\u0646 \u0648\u0642\u0641\u062a \u0645\u0639 Roadwise Academy."},
            {"\u0642\u0631\u0651\u0628\u062a \ud83d\udcaa",
                    "\u0643\u0644 \u0633\u0624\u0627\u0644 \u0628\u062a\u062d\u0644\u0651\u0647 \u0628\u064a\u0642\u0631\u0651\u0628\u0643 \u0645\u0646 \u0631\u062e\u0635\u062a\u0643."},
            {"\u0634\u0648 \u0628\u062a\u0639\u0645\u0644 \u0647\u0648\u0646\u061f \ud83d\udeb2",
                    "\u0633\u0624\u0627\u0644 \u0639\u0646 \u0627\u0644\u062f\u0631\u0627\u062c\u0627\u062a \u0648\u0645\u0645\u0631\u0651\u0627\u062a\u0647\u0627 \u0646\u0627\u0637\u0631\u0643 \u0627\u0644\u064a\u0648\u0645."}
    };

    /** Daily reminder texts as {@code {title, body}} pairs, Dutch. */
    public static final String[][] REMINDER_MESSAGES_NL = {
            {"De vraag van de dag staat klaar \ud83d\udea6",
                    "Open de app en probeer het. E\u00e9n minuut is genoeg."},
            {"Wie heeft voorrang? \ud83d\ude97", "Er wacht een nieuwe voorrangsvraag op je."},
            {"Maar 10 minuutjes \u23f1\ufe0f",
                    "Elke dag een paar vragen werkt beter dan blokken de dag voor je examen."},
            {"Ken jij dit bord? \ud83d\uded1", "Test jezelf nu met de verkeersborden."},
            {"Stap voor stap \ud83d\udcc8", "Elke dag een beetje, en het CBR-examen wordt steeds makkelijker."},
            {"Klaar voor je examen? \ud83c\udfaf", "Doe een proefexamen en zie waar je staat."},
            {"Hoe hard mag je hier? \ud83d\udeb8", "Snelheidsvragen komen vaak voor. Oefen ze vandaag."},
            {"Pas op voor de valkuil \u26a0\ufe0f", "Sommige vragen lijken makkelijk\u2026 maar zijn het niet."},
            {"Leer van je fouten \ud83d\udd01", "De vragen die je fout had zijn de snelste weg naar je examen."},
            {"Rotonde of kruispunt? \ud83d\udd04", "De vraag van vandaag gaat over voorrang."},
            {"Tijd om te oefenen \ud83d\udcda", "Ga verder waar je gebleven was bij Roadwise Academy."},
            {"Je bent dichtbij \ud83d\udcaa", "Elke vraag brengt je dichter bij je rijbewijs."},
            {"Wat doe jij hier? \ud83d\udeb2", "Vandaag: een vraag over fietsers en fietspaden."}
    };

    /** Daily reminder texts as {@code {title, body}} pairs, English. */
    public static final String[][] REMINDER_MESSAGES_EN = {
            {"Today's question is ready \ud83d\udea6",
                    "Open the app and give it a try. One minute is enough."},
            {"Who has right of way? \ud83d\ude97", "A new right-of-way question is waiting for you."},
            {"Just 10 minutes \u23f1\ufe0f", "A few questions every day beats cramming the night before."},
            {"Know this sign? \ud83d\uded1", "Test yourself on the traffic signs now."},
            {"One step closer \ud83d\udcc8", "A little every day and the CBR exam gets easier."},
            {"Ready for your exam? \ud83c\udfaf", "Take a practice exam and see where you stand."},
            {"How fast can you go here? \ud83d\udeb8", "Speed-limit questions come up a lot. Practise them today."},
            {"Watch out for the trap \u26a0\ufe0f", "Some questions look easy\u2026 but they aren't."},
            {"Learn from your mistakes \ud83d\udd01", "The questions you got wrong are your fastest way to pass."},
            {"Roundabout or crossing? \ud83d\udd04", "Today's question is about right of way."},
            {"Study time \ud83d\udcda", "Pick up where you left off with Roadwise Academy."},
            {"You're getting close \ud83d\udcaa", "Every question brings you closer to your licence."},
            {"What would you do here? \ud83d\udeb2", "Today: a question about cyclists and bike lanes."}
    };

    /** Texts for users who haven't practised for a while, as {@code {title, body}} pairs, Arabic. */
    public static final String[][] COMEBACK_MESSAGES_AR = {
            {"\u0627\u0634\u062a\u0642\u0646\u0627\u0644\u0643! \ud83d\udc4b",
                    "\u0643\u0645\u0651\u0644 \u062a\u062d\u0636\u064a\u0631\u0643 \u0644\u0644\u0627\u0645\u062a\u062d\u0627\u0646\u060c \u062f\u0642\u064a\u0642\u062a\u064a\u0646 \u0628\u0633."},
            {"\u0644\u0633\u0651\u0627 \u0646\u0627\u0637\u0631\u064a\u0646\u0643 \ud83d\ude97",
                    "\u0633\u0624\u0627\u0644 \u0648\u0627\u062d\u062f \u0627\u0644\u064a\u0648\u0645 \u0628\u064a\u0631\u062c\u0651\u0639\u0643 \u0639\u0627\u0644\u0637\u0631\u064a\u0642."},
            {"\u0644\u0627 \u062a\u0648\u0642\u0651\u0641 \u0647\u0644\u0651\u0642 \ud83c\udfaf",
                    "\u0627\u0645\u062a\u062d\u0627\u0646\u0643 \u0646\u0627\u0637\u0631\u0643. \u0643\u0645\u0651\u0644 \u0645\u0646 \u0648\u064a\u0646 \u0648\u0642\u0641\u062a."}
    };

    /** Texts for users who haven't practised for a while, as {@code {title, body}} pairs, Dutch. */
    public static final String[][] COMEBACK_MESSAGES_NL = {
            {"We missen je! \ud83d\udc4b",
                    "Ga verder met je examenvoorbereiding. Twee minuutjes is genoeg."},
            {"We wachten op je \ud83d\ude97", "E\u00e9n vraag vandaag en je zit weer op koers."},
            {"Niet stoppen nu \ud83c\udfaf", "Je examen wacht. Ga verder waar je gebleven was."}
    };

    /** Texts for users who haven't practised for a while, as {@code {title, body}} pairs, English. */
    public static final String[][] COMEBACK_MESSAGES_EN = {
            {"We miss you! \ud83d\udc4b", "Keep preparing for your exam. Two minutes is enough."},
            {"Still waiting for you \ud83d\ude97", "One question today gets you back on track."},
            {"Don't stop now \ud83c\udfaf", "Your exam is waiting. Pick up where you left off."}
    };

    // ----- Rendering dimensions -------------------------------------------------------------

    private static final int STORY_W = 1080;
    /**
     * Story canvas height. renderQuestionCard also uses it as the upper limit for its
     * content-driven height.
     */
    private static final int STORY_H = 1920;

    /**
     * Width of the square-ish score card. renderQuestionCard also uses it as the lower limit of
     * its canvas height (1080).
     */
    private static final int SQUARE_W = 1080;
    /**
     * Score card height. The watermark at 1200 and the subtitle band that ends at 1170 are placed
     * against this 1350.
     */
    private static final int SQUARE_H = 1350;

    /**
     * The question card has a fixed width. Its height is computed from the measured content in
     * renderQuestionCard.
     */
    private static final int QUESTION_W = 1080;

    /**
     * The photo card is always this wide, and the source photo is scaled to fill the width.
     */
    private static final int PHOTO_W = 1080;
    /**
     * Cap on the scaled photo height. Taller photos lose their bottom rows rather than being
     * shrunk.
     */
    private static final int PHOTO_MAX_H = 1500;

    // Language choice (ar / nl / en)

    /** Returns the Arabic, Dutch or English variant matching the user's chosen language. */
    public static String localize(Context context, String ar, String nl, String en) {
        // The index is mapped through the same switch as chooseByLanguage, so 0 and any unexpected
        // value both yield the Arabic string.
        switch (getLanguageIndex(context)) {
            case 1: return nl;
            case 2: return en;
            default: return ar;
        }
    }

    /** Picks the variant for a language index as returned by {@link #getLanguageIndex}. */
    public static String chooseByLanguage(int idx, String arabic, String nl, String en) {
        // Only 1 and 2 are special. Every other index, negative ones included, falls to the Arabic
        // variant, so callers never get null from a bad index.
        switch (idx) {
            case 1: return nl;
            case 2: return en;
            default: return arabic;
        }
    }

    /**
     * Reads the saved language preference as 0/1/2 matching Arabic / Dutch / English: first the
     * explicit {@code bro_lang.site_lang} pick, then the device locale, else Arabic.
     */
    public static int getLanguageIndex(Context context) {
        // The language pick lives in its own preferences file, separate from the reminder and
        // update files used further down.
        SharedPreferences sp = context.getSharedPreferences("bro_lang", Context.MODE_PRIVATE);
        // A null default means "never chosen". It then falls through the three equality checks to
        // the device locale.
        String stored = sp.getString("site_lang", null);
        // The checks use equals on the constant, so a null or unknown stored value matches nothing
        // and does not throw.
        if ("ar".equals(stored)) return 0;
        if ("nl".equals(stored)) return 1;
        if ("en".equals(stored)) return 2;
        // Only the first, most preferred system locale is consulted. Secondary locales in the
        // user's list are ignored.
        Locale sys = context.getResources().getConfiguration().getLocales().get(0);
        // A null locale becomes the empty string, which matches neither "nl" nor "en" and ends in
        // Arabic.
        String sysLang = sys == null ? "" : sys.getLanguage();
        if ("nl".equals(sysLang)) return 1;
        if ("en".equals(sysLang)) return 2;
        return 0;
    }

    /**
     * Builds the paint used for every text block on the cards. It enables anti-aliasing and
     * subpixel positioning so the large pixel sizes render smoothly on the bitmap. Bold or normal
     * weight is applied on the default typeface.
     */
    public static TextPaint createTextPaint(float textSizePx, int color, boolean bold) {
        TextPaint p = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        p.setTextSize(textSizePx);
        p.setColor(color);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
        return p;
    }

    /**
     * Wraps text to a pixel width with line spacing at 1.12 times the font height. Include-pad is
     * on, so getHeight() includes the font's extra top and bottom padding, and the renderers rely
     * on that height to stack blocks.
     */
    public static StaticLayout buildStaticLayout(String text, TextPaint paint, int width,
                                                 Layout.Alignment alignment, int maxLines) {
        StaticLayout.Builder b = StaticLayout.Builder
                .obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment)
                .setLineSpacing(0.0f, 1.12f)
                .setIncludePad(true);
        // A maxLines of zero or below means unlimited lines with no ellipsis. renderQuestionCard
        // depends on this to count the lines a prompt really needs.
        if (maxLines > 0) {
            b.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END);
        }
        return b.build();
    }

    // ----- Bitmap loading helpers ------------------------------------------------------------

    /**
     * Downloads a bitmap from a URL, optionally forwarding cookie + UA headers, and downsamples if
     * the source is wider than {@code MAX_SOURCE_DIM}. Only https URLs on hosts allow-listed by
     * {@link MainActivity} are fetched; bodies over {@code MAX_DOWNLOAD_BYTES} are dropped.
     */
    private static final long MAX_DOWNLOAD_BYTES = 8L * 1024 * 1024;
    /**
     * Width threshold for downsampling. A decoded image ends up at most about twice this wide (see
     * the loop below).
     */
    private static final int MAX_SOURCE_DIM = 1400;

    /**
     * Returns null on every failure path rather than throwing, so callers only need a null check
     * before passing the result to a renderer.
     */
    public static Bitmap downloadBitmap(String urlString, String cookie, String userAgent) {
        // An empty string returns null before any parsing or network work is done.
        if (urlString.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            // Up to five redirects are followed here. Every hop, the first included, passes the
            // https and host check before it is opened, so the cookie never leaves the allow-list.
            for (int hops = 0; ; hops++) {
                Uri uri = Uri.parse(urlString);
                // The scheme is compared case-insensitively, so "HTTPS" passes. The host decision
                // is left entirely to MainActivity.isAppHost.
                if (!"https".equalsIgnoreCase(uri.getScheme()) || !MainActivity.isAppHost(uri)) return null;
                conn = (HttpURLConnection) new URL(urlString).openConnection();
                // Eight seconds to connect and twelve seconds between reads. A stalled server
                // therefore ends in the catch below and returns null.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                conn.setInstanceFollowRedirects(false);
                // Cookie and User-Agent headers are only set when given, so null arguments send
                // the connection's defaults.
                if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
                if (conn.getResponseCode() / 100 != 3 || hops == 5) break;
                urlString = new URL(conn.getURL(), conn.getHeaderField("Location")).toString();
                conn.disconnect();
            }
            // Any final status other than 200 returns null, including 204 and 304 responses and
            // a sixth redirect.
            if (conn.getResponseCode() != 200) return null;

            // The body is buffered in memory because it is decoded twice: once for bounds and once
            // for pixels.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[16 * 1024];
                int read;
                // Reads 16 KB chunks until read() returns -1 (or 0).
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                    // The size is checked after each chunk, so at most one extra 16 KB buffer past
                    // the 8 MB limit is held before giving up.
                    if (out.size() > MAX_DOWNLOAD_BYTES) return null;
                }
            }
            // The whole body is copied into one array that both decode passes share.
            byte[] bytes = out.toByteArray();

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight. No pixel memory is allocated,
            // which makes the size check cheap.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Bytes that are not a decodable image leave outWidth at zero or -1, so they return
            // null here.
            if (bounds.outWidth <= 0) return null;
            int sample = 1;
            while (bounds.outWidth / sample / 2 >= MAX_SOURCE_DIM) sample *= 2;
            BitmapFactory.Options real = new BitmapFactory.Options();
            // A fresh Options object is used so inJustDecodeBounds from the first pass doesn't
            // carry over. Without that, the real decode would return no bitmap.
            real.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, real);
        } catch (Exception e) {
            // Malformed URLs, I/O errors and decoder errors all end here as null.
            return null;
        } finally {
            // Runs on every exit, including the early returns inside the try, so the connection is
            // always released.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * inScaled=false keeps the resource at its stored pixel size instead of scaling it to screen
     * density. The card layouts size the logo purely by its width-to-height ratio, so density
     * scaling would add nothing.
     */
    public static Bitmap loadSplashLogo(Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.splash_logo, opts);
    }

    // Canvas primitives

    public static void drawGradientBackground(Canvas c, int height, int startColor, int endColor) {
        // A plain paint is enough: the shader supplies all colour and the rectangle has no edges
        // to anti-alias.
        Paint bg = new Paint();
        // The gradient is vertical, from y=0 (start colour) to y=height (end colour). CLAMP
        // repeats the end colours beyond that range.
        Shader sh = new LinearGradient(0, 0, 0, height,
                startColor, endColor, Shader.TileMode.CLAMP);
        bg.setShader(sh);
        // The width is fixed at STORY_W. That works only because every canvas passed in here is
        // 1080 px wide.
        c.drawRect(0, 0, STORY_W, height, bg);
    }

    /**
     * Draws the thumb-up image + "Geslaagd" label at {@code (centerX, top)}. Returns the height
     * the badge occupied so callers can stack the next element below.
     */
    public static float drawThumbUpBadge(Canvas canvas, Context context, float centerX, float top,
                                         float iconSize, float textSize) {
        // Decoded unscaled, so iconSize maps straight to the bitmap's own pixels.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.thumb_up_geslaagd, opts);
        // If the drawable fails to decode, the label is still drawn and the full height is still
        // returned, so the caller's layout doesn't shift.
        if (thumb != null) {
            // Bitmap filtering smooths the resize into the iconSize square. The square does not
            // keep the image's own aspect ratio.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(thumb, null,
                    new RectF(centerX - iconSize / 2f, top, centerX + iconSize / 2f,
                            top + iconSize), p);
        }
        // Green bold label paint. Its size comes from the caller so the story and score cards can
        // use different scales.
        TextPaint geslaagdPaint = createTextPaint(textSize, 0xFF008C2A, true);
        Paint.FontMetrics fm = geslaagdPaint.getFontMetrics();
        String geslaagdLabel = "Geslaagd";
        // The label's top edge sits 6 px below the icon's bottom edge.
        float labelTop = top + iconSize + 6f;
        canvas.drawText(geslaagdLabel,
                centerX - geslaagdPaint.measureText(geslaagdLabel) / 2f,
                labelTop - fm.ascent, geslaagdPaint);
        // Height = icon + 6 px gap + font height (descent − ascent). renderStoryCard predicts the
        // same sum in badgeHeight, so the two formulas must change together.
        return fm.descent - fm.ascent + (iconSize + 6f);
    }

    /**
     * Draws a bitmap scaled to {@code targetWidth}, horizontally centred on {@code centerX},
     * starting at {@code top}. Returns the total height the bitmap occupied (0 if it was null), so
     * the caller can lay out content that follows it without overlapping.
     */
    public static float drawImageCentered(Canvas canvas, Bitmap bitmap, float centerX,
                                          float top, float targetWidth) {
        // A null bitmap draws nothing and returns 0. The caller's y still advances by its own gap,
        // so the layout degrades gracefully.
        if (bitmap == null) return 0f;
        // The height keeps the source aspect at the target width. For example, a 400×200 bitmap
        // drawn 320 wide becomes 160 tall.
        float drawnHeight = bitmap.getHeight() * targetWidth / bitmap.getWidth();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // A null source rect means the whole bitmap is scaled into the destination.
        canvas.drawBitmap(bitmap, null,
                new RectF(centerX - targetWidth / 2f, top,
                        centerX + targetWidth / 2f, top + drawnHeight), p);
        return drawnHeight;
    }

    /**
     * Draws the site-address watermark pill, centered on {@code centerX} with its top edge at
     * {@code top}.
     */
    public static void drawWatermark(Canvas canvas, float centerX, float top,
                                     int bgColor, int textColor) {
        // The watermark text is always 46 px bold. Only the colours vary between cards.
        TextPaint watermarkPaint = createTextPaint(46f, textColor, true);
        String wmText = "roadwise.example";
        float wmTextWidth = watermarkPaint.measureText(wmText);
        float wmPadX = 60f;
        // The pill is 60 px wider than the text on each side. Its height is a fixed 100 px, and
        // the cards reserve exactly that.
        float wmRectW = wmTextWidth + wmPadX * 2f;
        float wmRectH = 100f;
        Paint wmBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        wmBg.setColor(bgColor);
        canvas.drawRoundRect(
                new RectF(centerX - wmRectW / 2f, top, centerX + wmRectW / 2f, top + wmRectH),
                50f, 50f, wmBg);
        Paint.FontMetrics wmFm = watermarkPaint.getFontMetrics();
        // Shifts the baseline down by half of (ascent + descent). Because ascent is negative, this
        // puts the middle of the glyph box on the pill's vertical centre.
        float wmTextY = top + wmRectH / 2f - (wmFm.ascent + wmFm.descent) / 2f;
        canvas.drawText(wmText, centerX - wmTextWidth / 2f, wmTextY, watermarkPaint);
    }

    /**
     * A StaticLayout always draws at its own origin, so the canvas is translated to (x, y) first.
     * save/restore stops that translation from leaking into later drawing. The layout height is
     * returned so callers can advance y.
     */
    public static float drawTextLayout(Canvas c, StaticLayout layout, float x, float y) {
        c.save(); c.translate(x, y); layout.draw(c); c.restore();
        return layout.getHeight();
    }

    // Notifications / alarms

    /**
     * Whether reminders can actually be shown: notification permission granted, notifications
     * enabled for the app and the reminder channel not switched off.
     */
    public static boolean canPostReminders(Context context) {
        // All three conditions must hold, otherwise the method falls through to false at the end.
        int sdk = Build.VERSION.SDK_INT;
        // Before Android 13 there is no runtime notification permission, so only the manager
        // checks below apply.
        if (sdk < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing manager or notifications disabled app-wide both give false.
            if (nm != null && nm.areNotificationsEnabled()) {
                if (sdk >= Build.VERSION_CODES.O) {
                    // Channels exist only from Android O. NotificationHelper resolves the reminder
                    // channel from the manager.
                    NotificationChannel channel = NotificationHelper.getReminderChannel(nm);
                    // Only an explicitly silenced channel (importance NONE) blocks. A channel that
                    // does not exist yet counts as allowed, because createReminderChannel will
                    // make it before posting.
                    if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * (Re)registers the reminder notification channel. Calling it again just updates the channel
     * name/description. No-op before Android O.
     */
    public static void createReminderChannel(Context context) {
        // Earlier versions have no channels. The builder there needs no channel, as
        // showReminderNotification shows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The name and description are localised each time this runs. A language switch therefore
        // shows up in system settings the next time a reminder is posted.
        NotificationChannel channel = NotificationHelper.createReminderChannel(localize(context,
                "تذكيرات الدراسة", "Studieherinneringen", "Study reminders"));
        channel.setDescription(localize(context,
                "تذكير يومي الساعة 7 المسا للتمرين على أسئلة التيوري",
                "Dagelijkse herinnering om 19:00 om je theorie te oefenen",
                "A daily 7 pm reminder to practise your theory"));
        nm.createNotificationChannel(channel);
    }

    /**
     * Schedules a one-shot alarm for the next {@value #REMINDER_HOUR}:00 local time (tomorrow if
     * that is less than a minute away). Uses {@link AlarmManager#setAndAllowWhileIdle} so the
     * reminder still fires in Doze. Re-calling replaces the pending alarm.
     */
    public static void scheduleDailyReminder(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;
        try {
            long now = System.currentTimeMillis();
            // Calendar uses the device's default time zone, so REMINDER_HOUR means 19:00 in the
            // user's local clock.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);
            cal.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // The alarm is moved to tomorrow when today's 19:00 has passed or is within 60 s. For
            // example, at 18:59:30 the target is 30 s away, so it becomes tomorrow at 19:00, while
            // at 18:58 it stays today.
            if (cal.getTimeInMillis() <= now + 60_000L) cal.add(Calendar.DAY_OF_YEAR, 1);

            // The receiver component and this action string must match the intent in
            // setRemindersEnabled exactly, or cancel() there will not find this alarm.
            Intent intent = new Intent(context, ReminderReceiver.class)
                    .setAction("nl.thebroschool.app.REMINDER");
            // Request code 7 with FLAG_UPDATE_CURRENT means every call refers to the same
            // PendingIntent. Setting it again replaces the earlier alarm instead of adding a
            // second one.
            PendingIntent pi = PendingIntent.getBroadcast(context, 7, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // This is a single alarm, not a repeating one. The next day's reminder happens only
            // when this method is called again.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } catch (Exception ignored) {
            // Scheduling is best-effort — the toggle still reflects the persisted preference.
        }
    }

    /** Builds and posts the reminder notification. A tap opens the student dashboard. */
    public static void showReminderNotification(Context context, String title, String body) {
        // Makes sure the channel exists before posting on O and later, and refreshes its localised
        // name.
        createReminderChannel(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // The tap opens MainActivity with a VIEW intent for the dashboard URL and a from_reminder
        // extra the activity can check.
        Intent tap = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://roadwise.example/student/dashboard"))
                .putExtra("from_reminder", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 19 keeps this content intent apart from the alarm's PendingIntent (code 7).
        // FLAG_UPDATE_CURRENT refreshes its extras on each post.
        PendingIntent clickPi = PendingIntent.getActivity(context, 19, tap, piFlags);

        // On O and later the builder must carry a channel, which NotificationHelper supplies.
        // Older versions use the plain constructor.
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationHelper.createReminderBuilder(context)
                : new Notification.Builder(context);
        // BigTextStyle repeats the body so long texts can expand beyond the single collapsed line.
        // Auto-cancel removes the notification once tapped.
        nb.setSmallIcon(R.drawable.ic_stat_bro)
                .setColor(Color.parseColor("#111111"))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(clickPi)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setShowWhen(true);
        // Priority only matters before O. From O on, importance comes from the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) nb.setPriority(Notification.PRIORITY_DEFAULT);

        try {
            // The fixed ID means a new reminder replaces the last one, and
            // setRemindersEnabled(false) can clear it by the same ID.
            nm.notify(REMINDER_NOTIFICATION_ID, nb.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS was revoked between scheduling and firing — drop silently.
        }
    }

    /**
     * Sets the user-facing preference and immediately schedules or cancels the daily reminder.
     * Cancellation also clears any already-posted reminder notification so the user doesn't see a
     * stale banner after turning the toggle off.
     */
    public static void setRemindersEnabled(Context context, boolean enabled) {
        // The toggle is stored in its own "bro_reminders" file under the key "enabled".
        SharedPreferences prefs = context.getSharedPreferences("bro_reminders", Context.MODE_PRIVATE);
        // apply() writes asynchronously, so the scheduling below does not wait for disk.
        prefs.edit().putBoolean("enabled", enabled).apply();
        // Turning on always reschedules from now, which places the alarm at the next 19:00 slot.
        if (enabled) {
            scheduleDailyReminder(context);
        } else {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // This rebuilds the same receiver, action and request code 7 used in
                // scheduleDailyReminder, so cancel() matches the pending alarm.
                Intent intent = new Intent(context, ReminderReceiver.class)
                        .setAction("nl.thebroschool.app.REMINDER");
                am.cancel(PendingIntent.getBroadcast(context, 7, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Also removes a reminder already on screen, using the shared notification ID.
            if (nm != null) nm.cancel(REMINDER_NOTIFICATION_ID);
        }
    }

    /**
     * 1080×1920 story image for a passed exam: gradient background with decorations, a white card
     * holding the logo, the thumb-up "Geslaagd" badge, the headline and a "next stop" line, and
     * the watermark pill below the card.
     */
    public static Bitmap renderStoryCard(Context context, int idx) {
        // Full-size ARGB_8888 canvas, 1080×1920 (about 8 MB of pixels).
        Bitmap bmp = Bitmap.createBitmap(STORY_W, STORY_H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        // Vertical blue gradient over the whole canvas height.
        drawGradientBackground(c, STORY_H, /* top */ 0xFF2B4EFF, /* bottom */ 0xFF1A2FB0);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each entry is read by position: d[0] and d[1] are the centre, d[2] the size, d[3] a
        // palette index and d[4] the shape.
        for (int[] d : DECORATION_DOTS) {
            // setColor resets alpha to the palette's opaque FF, so setAlpha must come after it to
            // make each dot semi-transparent.
            p.setColor(DECORATION_COLORS[d[3]]); p.setAlpha(210);
            if (d[4] == 0) {
                // For circles, size is the diameter, so the radius is d[2]/2.
                c.drawCircle(d[0], d[1], d[2] / 2f, p);
            } else {
                // Bars are rotated 30° about their own centre. A bar is 2×size wide and size/2
                // tall; for example {210, 70, 16} spans x 194–226 and y 66–74 before rotation.
                c.save(); c.rotate(30f, d[0], d[1]);
                c.drawRoundRect(new RectF(d[0] - d[2], d[1] - d[2] / 4f,
                        d[0] + d[2], d[1] + d[2] / 4f), 6f, 6f, p);
                // Restoring after each bar stops the rotations from piling up on later dots.
                c.restore();
            }
        }

        // The card spans x 80–1000 and y 330–1500, which makes it 1170 px tall and leaves room for
        // the watermark at 1590.
        RectF card = new RectF(80, 330, STORY_W - 80, STORY_H - 420);
        Paint cardBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        cardBg.setColor(0xFFFFFFFF);
        // The shadow falls 16 px down with a 40 px blur. It is drawn along with the rounded
        // rectangle.
        cardBg.setShadowLayer(40f, 0f, 16f, 0x55000000);
        c.drawRoundRect(card, 64f, 64f, cardBg);

        // The logo is loaded here once and reused at the draw step. A null logo adds no height.
        Bitmap logo = loadSplashLogo(context);
        float logoHeight = 0;
        if (logo != null) {
            final float logoTargetWidth = 320f;
            // Predicts the logo's drawn height at a width of 320. This must match the 320 passed
            // to drawImageCentered below, or the centring is off.
            logoHeight = logo.getHeight() * logoTargetWidth / logo.getWidth();
        }

        TextPaint heroPaint = createTextPaint(96f, 0xFF008C2A, true);
        Paint.FontMetrics heroFm = heroPaint.getFontMetrics();
        float badgeIcon = 290f;
        // Mirrors drawThumbUpBadge's return formula for a 290 px icon and 96 px text, so the block
        // height is known before anything is drawn.
        float badgeHeight = badgeIcon + 6f + (heroFm.descent - heroFm.ascent);

        // The non-breaking spaces keep the last words and the emoji together when StaticLayout
        // wraps the line.
        String q = chooseByLanguage(idx,
                "نجحت بامتحان التيوري مع Roadwise Academy\u00a0\uD83C\uDF89",
                "Ik ben geslaagd voor mijn theorie-examen met Roadwise\u00a0Academy\u00a0\uD83C\uDF89",
                "I passed my theory exam with Roadwise\u00a0Academy\u00a0\uD83C\uDF89");
        String nextStop = chooseByLanguage(idx,
                "الخطوة الجاية: الرخصة \uD83D\uDE97",
                "Volgende stap: mijn rijbewijs \uD83D\uDE97",
                "Next stop: my driving licence \uD83D\uDE97");
        // The paragraph is 820 px wide and is placed so its centre lands on x = 540.
        final int textMaxWidth = 820;

        TextPaint paragraphPaint = createTextPaint(68f, 0xFF111827, true);
        // The headline is capped at 4 lines and ellipsized at the end if longer.
        StaticLayout paragraph = buildStaticLayout(q, paragraphPaint, textMaxWidth,
                Layout.Alignment.ALIGN_CENTER, 4);
        TextPaint ctaPaint = createTextPaint(46f, 0xFF6B7280, false);
        // The call-to-action line is 800 px wide and capped at 2 lines.
        StaticLayout cta = buildStaticLayout(nextStop, ctaPaint, 800, Layout.Alignment.ALIGN_CENTER, 2);

        // The whole block is centred vertically inside the card, but never closer than 50px to its top.
        float gapLogoBadge = 36f;
        float gapBadgeText = 36f;
        float gapTextCta = 30f;
        float blockHeight = logoHeight + gapLogoBadge + badgeHeight + gapBadgeText
                + paragraph.getHeight() + gapTextCta + cta.getHeight();
        // For example, a 1000 px block gives (1170 − 1000)/2 = 85, so it starts at y 415. A 1100
        // px block would give 35, which is raised to 50 (y 380).
        float blockTop = card.top + Math.max(50f, (card.height() - blockHeight) / 2f);

        float y = blockTop;
        // The draw order matches the sum above: logo, badge, paragraph, call to action. Each step
        // advances y by the returned height plus its gap.
        float logoHeightPx = drawImageCentered(c, logo, STORY_W / 2f, y, 320f);
        y += logoHeightPx + gapLogoBadge;
        float badgeHeightPx = drawThumbUpBadge(c, context, STORY_W / 2f, y, 290f, 96f);
        y += badgeHeightPx + gapBadgeText;
        // 540 − 410 = 130 is the left edge, so the 820 px centred layout is symmetric on the
        // canvas.
        float parHeight = drawTextLayout(c, paragraph, STORY_W / 2f - textMaxWidth / 2f, y);
        y += parHeight + gapTextCta;
        // The card's left edge plus 60 gives x 140. With an 800 px width the line spans 140–940,
        // which is also centred on 540.
        drawTextLayout(c, cta, card.left + 60f, y);

        // Watermark pill below the card.
        drawWatermark(c, STORY_W / 2f, 1590f, 0xFFFFFFFF, 0xFF2B4EFF);

        // The caller owns the returned bitmap, which is typically passed to saveShareImage.
        return bmp;
    }

    /**
     * 1080×1350 progress image: logo and optional session line at the top, a score ring with
     * "X/Y" and percentage in the middle (with the "Geslaagd" badge beside it when passed), and
     * the localised "I scored X/Y … Can you beat me?" line plus the watermark pill at the bottom.
     */
    public static Bitmap renderProgressCard(Context context, int idx, int correct, int total,
                                            boolean passed, String sessionSnapshot) {
        // 1080×1350 canvas for the score card.
        Bitmap bmp = Bitmap.createBitmap(SQUARE_W, SQUARE_H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        // Light gradient from pale blue-grey at the top to white at the bottom.
        drawGradientBackground(c, SQUARE_H, 0xFFEEF2FF, 0xFFFFFFFF);

        Bitmap logo = loadSplashLogo(context);
        // The logo is 330 px wide with its top at y 60. The returned height is ignored because the
        // layout below uses fixed coordinates.
        drawImageCentered(c, logo, SQUARE_W / 2f, 60f, 330f);

        // A null, empty or whitespace-only snapshot skips the line entirely.
        if (sessionSnapshot != null && !sessionSnapshot.trim().isEmpty()) {
            TextPaint snapshotPaint = createTextPaint(44f, 0xFF6B7280, false);
            StaticLayout snap = buildStaticLayout(sessionSnapshot.trim(), snapshotPaint,
                    SQUARE_W - 180, Layout.Alignment.ALIGN_CENTER, 1);
            drawTextLayout(c, snap, 90f, 300f);
        }

        // Ring. Passed cards move it left to make room for the badge; otherwise it is centred.
        float ringRadius = passed ? 200f : 215f;
        float ringStroke = 34f;
        // When passed, the ring centre moves to x 340 and its radius shrinks to 200. The badge
        // then fits on the right at x 770.
        float ringCenterX = passed ? SQUARE_W / 2f - 200f : SQUARE_W / 2f;
        float ringCenterY = 610f;
        Paint ringTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringTrack.setStyle(Paint.Style.STROKE);
        ringTrack.setStrokeWidth(ringStroke);
        ringTrack.setStrokeCap(Paint.Cap.ROUND);
        ringTrack.setColor(0xFFE5E7EB);
        c.drawCircle(ringCenterX, ringCenterY, ringRadius, ringTrack);
        // The score fraction is clamped to 0..1. For example, 27/30 gives 0.9, a correct count
        // above total gives 1, and a total of 0 gives 0 without dividing.
        float pct = total > 0 ? Math.max(0f, Math.min(1f, (float) correct / total)) : 0f;
        // The track paint is reused for the progress arc: green when passed, blue otherwise.
        ringTrack.setColor(passed ? 0xFF16A34A : 0xFF2B4EFF);
        if (pct > 0f) {
            RectF oval = new RectF(ringCenterX - ringRadius, ringCenterY - ringRadius,
                    ringCenterX + ringRadius, ringCenterY + ringRadius);
            // The arc starts at −90° (12 o'clock) and sweeps clockwise. For example, 0.9 sweeps
            // 324°.
            c.drawArc(oval, -90f, pct * 360f, false, ringTrack);
        }
        String ringValue = correct + "/" + total;
        TextPaint valuePaint = createTextPaint(124f, 0xFF111827, true);
        float vw = valuePaint.measureText(ringValue);
        // Text room inside the ring is the diameter minus 70 px: 330 px when passed, 360 px
        // otherwise.
        float avail = ringRadius * 2f - 70f;
        // Too-wide scores shrink in proportion. For example, a 400 px measurement with 330 px
        // available gives 124 × 330/400 ≈ 102 px text, and the width is then measured again for
        // centring.
        if (vw > avail) { valuePaint.setTextSize(124f * avail / vw); vw = valuePaint.measureText(ringValue); }
        // The baseline is 30 px below the ring centre, so the large digits sit roughly centred and
        // leave room for the percentage.
        c.drawText(ringValue, ringCenterX - vw / 2f, ringCenterY + 30f, valuePaint);

        // Percentage sub-line.
        String pctText = Math.round(pct * 100) + "%";
        TextPaint pctPaint = createTextPaint(46f, 0xFF6B7280, true);
        float pw = pctPaint.measureText(pctText);
        c.drawText(pctText, ringCenterX - pw / 2f, ringCenterY + 105f, pctPaint);

        // Bottom of the ring plus 50 px: 860 when passed, 875 otherwise.
        float ringBottom = ringCenterY + ringRadius + 50f;

        if (passed) {
            // Badge to the right of the ring.
            float badgeIcon = 300f;
            // The badge is centred at x 770 with its top at 418. With a 300 px icon it spans
            // 620–920, to the right of the ring's 140–540.
            float badgeMidX = SQUARE_W / 2f + 230f;
            float badgeTop = 418f;
            drawThumbUpBadge(c, context, badgeMidX, badgeTop, badgeIcon, 84f);
        }

        // Subtitle — centred in the space between the ring and the watermark.
        float subtitleY = ringBottom + 30f;
        String sub = correct + "/" + total;
        String subtitle = chooseByLanguage(idx,
                "\u062c\u0628\u062a " + sub
                        + " \uD83D\uDE97 \u0628\u062a\u0642\u062f\u0631 \u062a\u063a\u0644\u0628\u0646\u064a\u061f",
                "Ik had " + sub + " \uD83D\uDE97 Kun jij dat verslaan?",
                "I scored " + sub + " \uD83D\uDE97 Can you beat me?");
        StaticLayout subLayout = buildStaticLayout(subtitle, createTextPaint(66f, 0xFF111827, true),
                SQUARE_W - 160, Layout.Alignment.ALIGN_CENTER, 2);
        // Centres the subtitle between subtitleY and y 1170. For example, a start of 890 and a
        // height of 160 give (1170 − 890 − 160)/2 = 60, so it is drawn at 950. If the text is
        // taller than the space, the offset is 0.
        float subH = subtitleY + Math.max(0f, (1170f - subtitleY - subLayout.getHeight()) / 2f);
        drawTextLayout(c, subLayout, 80f, subH);

        // The pill spans y 1200–1300, leaving 50 px below it on the 1350 canvas.
        drawWatermark(c, SQUARE_W / 2f, 1200f, 0xFF2B4EFF, 0xFFFFFFFF);
        return bmp;
    }

    /** Share text that accompanies the progress image. */
    public static String buildProgressShareText(int idx, int correct, int total) {
        // The score is built as plain "correct/total" with no clamping, unlike the ring fraction.
        String score = correct + "/" + total;
        // Each variant ends in a newline, so whatever the caller appends starts on its own line.
        return chooseByLanguage(idx,
                "\u062c\u0628\u062a " + score
                        + " \u0628\u0627\u0645\u062a\u062d\u0627\u0646 \u0627\u0644\u062a\u064a\u0648\u0631\u064a \u0645\u0639 Roadwise Academy \ud83d\ude97 \u0628\u062a\u0642\u062f\u0631 \u062a\u063a\u0644\u0628\u0646\u064a\u061f \u062c\u0631\u0651\u0628 \u0647\u0648\u0646 \ud83d\udc47\n",
                "Ik had " + score
                        + " op het theorie-oefenexamen van Roadwise Academy \ud83d\ude97 Kun jij dat verslaan? Probeer het hier \ud83d\udc47\n",
                "I scored " + score
                        + " on Roadwise Academy's theory practice exam \ud83d\ude97 Can you beat me? Try it here \ud83d\udc47\n");
    }

    /**
     * Share image for a single question: a logo banner, a heading, the optional question photo at
     * its natural aspect, the question text and a "know the answer?" call to action. The height
     * follows the content within 1080–1920; spare height goes above the call to action.
     */
    public static Bitmap renderQuestionCard(Context context, int idx, String prompt,
                                            Bitmap photo) {
        // The width is fixed. Only the height is derived from the content below.
        final int w = QUESTION_W;
        Bitmap logo = loadSplashLogo(context);

        // Each block is laid out into a StaticLayout first so its measured height can be
        // summed for the auto-sized canvas.
        StaticLayout bannerLayout = buildStaticLayout(chooseByLanguage(idx,
                        "سؤال من امتحان التيوري \uD83D\uDE97",
                        "Een vraag uit het theorie-examen \uD83D\uDE97",
                        "A question from the theory exam \uD83D\uDE97"),
                createTextPaint(44f, 0xFF2B4EFF, true), w - 120, Layout.Alignment.ALIGN_CENTER, 1);
        // Pick the biggest font size (52 down to 38) at which the question fits in 7 lines;
        // only if even 38 is too big is the text ellipsized after 7 lines.
        StaticLayout promptLayout = null;
        // An empty prompt leaves promptLayout null, and its block is left out of both the height
        // sum and the drawing.
        if (!prompt.isEmpty()) {
            // Tries 52, 50, … 38 (eight sizes) and stops at the first size that fits in 7 lines.
            for (int size = 52; size >= 38; size -= 2) {
                // maxLines 0 builds an unlimited layout, so getLineCount() reports the true number
                // of lines needed.
                promptLayout = buildStaticLayout(prompt, createTextPaint(size, 0xFF111827, true),
                        w - 120, Layout.Alignment.ALIGN_NORMAL, 0);
                if (promptLayout.getLineCount() <= 7) break;
            }
            // Only reached when even 38 px needs more than 7 lines. The layout is rebuilt with 7
            // lines and an end ellipsis.
            if (promptLayout.getLineCount() > 7) {
                promptLayout = buildStaticLayout(prompt, createTextPaint(38f, 0xFF111827, true),
                        w - 120, Layout.Alignment.ALIGN_NORMAL, 7);
            }
        }
        // The call to action is centred and capped at 2 lines.
        StaticLayout ctaLayout = buildStaticLayout(chooseByLanguage(idx,
                        "\u062a\u0639\u0631\u0641 \u0627\u0644\u062c\u0648\u0627\u0628\u061f \u062c\u0631\u0651\u0628 \u062d\u0627\u0644\u0643\u00a0\uD83D\uDC47",
                        "Weet jij het antwoord? Test jezelf\u00a0\uD83D\uDC47",
                        "Know the answer? Test yourself\u00a0\uD83D\uDC47"),
                createTextPaint(52f, 0xFF2B4EFF, true), w - 120, Layout.Alignment.ALIGN_CENTER, 2);

        // Photo dims — preserve natural aspect at the text width, cap height at 820.
        float photoDrawWidth = 0, photoDrawHeight = 0;
        if (photo != null) {
            // Scales to the 960 px text width. For example, an 800×600 photo gives 720 px, which
            // is under 820, so it is drawn 960×720. A 600×800 photo gives 1280, so it is drawn at
            // 615×820 (960 × 820/1280).
            photoDrawHeight = photo.getHeight() * (w - 120f) / photo.getWidth();
            if (photoDrawHeight > 820f) {
                photoDrawWidth = (w - 120f) * 820f / photoDrawHeight;
                photoDrawHeight = 820f;
            } else {
                photoDrawWidth = w - 120f;
            }
        }

        float logoHeight = 0;
        if (logo != null) {
            final float logoTargetWidth = 230f;
            logoHeight = logo.getHeight() * logoTargetWidth / logo.getWidth();
        }
        // The logo row is 40 px of top padding, the logo, and 30 px below it. The pale banner is
        // painted to exactly this height.
        float bannerLogoRowHeight = logoHeight + 40f + 30f;

        // The same 30 px gap follows the heading and, with 20 px added, the prompt and the call to
        // action. The sum here must match the y advances in the drawing section.
        float gap = 30f;
        float total = 0;
        total += bannerLogoRowHeight;
        total += bannerLayout.getHeight() + gap;
        total += photo != null ? photoDrawHeight + 40f : 0;
        total += promptLayout != null ? promptLayout.getHeight() + gap + 20f : 0;
        total += ctaLayout.getHeight() + gap + 20f; // extra breathing room before watermark
        total += 100f /* watermark */ + 60f; // pill height + bottom padding

        // The canvas height is clamped between 1080 and 1920. For example, a 900 px total gives
        // 1080 with extra = 180.
        int h = (int) Math.max(SQUARE_W, Math.min(STORY_H, total));
        // Spare height is extra = h − total. Half of it shifts the call to action down (by 90 px
        // in the example above). When total exceeds 1920, extra is negative and the shift is
        // upward.
        float extra = h - total;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // A white fill, because the canvas starts transparent.
        c.drawColor(0xFFFFFFFF);

        // Logo banner above the heading.
        Paint banner = new Paint();
        banner.setColor(0xFFEEF2FF);
        c.drawRect(0, 0, w, bannerLogoRowHeight, banner);
        float logoY = 40f;
        // The logo is drawn at y 40 and 230 px wide, matching the logoHeight used in the row
        // height above.
        drawImageCentered(c, logo, w / 2f, logoY, 230f);

        // The heading starts one gap below the banner row, then y advances by the same amounts
        // that were summed into total.
        float y = bannerLogoRowHeight + gap;
        drawTextLayout(c, bannerLayout, 60f, y); y += bannerLayout.getHeight() + gap;
        if (photo != null) {
            // The destination rectangle is centred horizontally and already has the photo's aspect
            // ratio, from the size computation above.
            RectF dst = new RectF((w - photoDrawWidth) / 2f, y,
                    (w + photoDrawWidth) / 2f, y + photoDrawHeight);
            Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Drawing through a BitmapShader lets drawRoundRect clip the photo to 32 px rounded
            // corners, which drawBitmap cannot do.
            Shader sh = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // FILL maps the whole photo onto dst. Because dst keeps the photo's aspect ratio,
            // nothing is distorted.
            m.setRectToRect(new RectF(0, 0, photo.getWidth(), photo.getHeight()), dst,
                    Matrix.ScaleToFit.FILL);
            sh.setLocalMatrix(m);
            photoPaint.setShader(sh);
            c.drawRoundRect(dst, 32f, 32f, photoPaint);
            y += photoDrawHeight + 40f;
        }
        // The prompt advances y by its height plus gap plus 20, matching its term in total.
        if (promptLayout != null) { drawTextLayout(c, promptLayout, 60f, y); y += promptLayout.getHeight() + gap + 20f; }
        // The extra/2 offset spreads the spare height so the call to action sits lower on short
        // cards.
        drawTextLayout(c, ctaLayout, 60f, y + extra / 2f);
        // The pill's top is at h − 160, so its 100 px height ends 60 px above the bottom, matching
        // the 100 + 60 reserved in total.
        drawWatermark(c, w / 2f, h - 100f - 60f, 0xFF2B4EFF, 0xFFFFFFFF);
        return bmp;
    }

    /**
     * The photo is drawn at the top and a 250 px branding band is added underneath. A zero-width
     * photo bitmap would make the scale infinite, so callers pass decoded, non-empty images.
     */
    public static Bitmap renderPhotoCard(Context context, Bitmap photo) {
        // Scale the photo to the full width; photos taller than PHOTO_MAX_H are cropped at the
        // bottom. A branded band with logo and watermark is added below.
        float scale = (float) PHOTO_W / photo.getWidth();
        // The photo always fills the full card width.
        int photoW = PHOTO_W;
        // For example, a 1000×2000 photo has scale 1.08 and a scaled height of 2160, which is
        // capped to 1500.
        int photoH = (int) Math.min(PHOTO_MAX_H, photo.getHeight() * scale);
        // The 250 px band below the photo holds the logo and the watermark.
        int totalH = photoH + 250;
        Bitmap bmp = Bitmap.createBitmap(PHOTO_W, totalH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFFFFFFFF);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Source rows that fill photoH at this scale: 1500/1.08 ≈ 1388 of the 2000 rows in the
        // example, so only the top of the photo is used. The min keeps the crop within the bitmap
        // when no cap applied.
        int crop = Math.min((int) (photoH / scale), photo.getHeight());
        Rect src = new Rect(0, 0, photo.getWidth(), crop);
        RectF dst = new RectF(0, 0, photoW, photoH);
        // Filtering smooths the scale from source pixels to the card width.
        c.drawBitmap(photo, src, dst, paint);

        Paint band = new Paint();
        band.setColor(0xFFEEF2FF);
        // Pale band from the photo's bottom edge to the canvas bottom.
        c.drawRect(0, photoH, PHOTO_W, totalH, band);

        Bitmap logo = loadSplashLogo(context);
        // The logo is 260 px wide, centred at x 300 in the left part of the band, 35 px below the
        // photo.
        drawImageCentered(c, logo, 300, photoH + 35, 260);

        // The watermark is centred at x 760. Its top is 75 px into the band and its bottom 175 px
        // in, inside the 250 px band.
        drawWatermark(c, 760, photoH + 75, 0xFF2B4EFF, 0xFFFFFFFF);
        return bmp;
    }

    /**
     * Writes the bitmap to {@code cache/share} and returns a content URI for it. Share files
     * older than a day are deleted first.
     */
    public static Uri saveShareImage(Context context, Bitmap bitmap, String prefix, boolean jpeg)
            throws IOException {
        // All share images go to one cache subfolder, which is pruned below.
        File dir = new File(context.getCacheDir(), "share");
        // mkdirs is only attempted when the folder is missing. If creation fails, an IOException
        // is thrown instead of writing elsewhere.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no cache dir");
        }
        // listFiles returns null on an I/O error, in which case cleanup is skipped.
        File[] existing = dir.listFiles();
        long now = System.currentTimeMillis();
        if (existing != null) {
            for (File old : existing) {
                // 86,400,000 ms is 24 hours. Files older than that are deleted and the delete
                // result is ignored, so an undeletable file simply stays.
                if (now - old.lastModified() > 86_400_000L) {
                    old.delete();
                }
            }
        }
        // The name is the prefix, a dash and the current millisecond timestamp, so repeated shares
        // don't overwrite each other.
        File out = new File(dir, prefix + "-" + now + (jpeg ? ".jpg" : ".png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // JPEG is written at quality 92. PNG is lossless and ignores the quality value. A
            // false return from compress becomes an IOException.
            if (!bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                    jpeg ? 92 : 100, stream)) {
                throw new IOException("compress failed");
            }
        }
        // The URI carries only the authority and the bare file name, not the cache path. Reading
        // it back depends on whatever serves that authority looking in cache/share.
        return new Uri.Builder().scheme("content").authority("nl.thebroschool.app.share")
                .appendPath(out.getName()).build();
    }

    /**
     * Builds a single-item SEND intent with the image as EXTRA_STREAM and the caption as
     * EXTRA_TEXT.
     */
    public static Intent buildShareIntent(Uri uri, String mime, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The URI is also placed in ClipData so the read-grant flag below applies to it when the
        // receiver opens the stream.
        send.setClipData(ClipData.newRawUri("", uri));
        // Gives the receiving app temporary read access to the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send;
    }

    /**
     * Shares to WhatsApp (then WhatsApp Business) directly; if neither is available, falls back to
     * the system chooser.
     */
    public static void shareToWhatsApp(Activity activity, Uri uri, String mime, String text,
                                       String chooserTitle) {
        // The two package names are tried in order, and the first one that starts wins.
        String[] packages = {"com.whatsapp", "com.whatsapp.w4b"};
        for (String pkg : packages) {
            // A fresh intent is built on each pass because setPackage changes it in place.
            Intent intent = buildShareIntent(uri, mime, text);
            intent.setPackage(pkg);
            try {
                // A successful start returns at once, so the chooser below only appears when both
                // packages fail.
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                // Try the next package.
            }
        }
        try {
            // The chooser gets a new intent with no package restriction, so any app that takes the
            // MIME type can receive it.
            activity.startActivity(Intent.createChooser(buildShareIntent(uri, mime, text), chooserTitle));
        } catch (ActivityNotFoundException e) {
            // Only reached when no activity at all accepts the share. It shows a short localised
            // toast.
            Toast.makeText(activity,
                    localize(activity,
                            "\u0644\u0627 \u064a\u0648\u062c\u062f \u062a\u0637\u0628\u064a\u0642 \u0644\u0641\u062a\u062d \u0647\u0630\u0627 \u0627\u0644\u0631\u0627\u0628\u0637",
                            "Geen app gevonden om deze link te openen", "No app found to open this link"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // ----- Native in-app update prompt ---------------------------------------------------------

    /** When a user picks "Later" the prompt stays hidden for three days. */
    static final long UPDATE_SNOOZE_DURATION_MS = 3L * 24L * 60L * 60L * 1000L;

    /** Fallback download page when no release URL has been stored. */
    static final String DOWNLOAD_HOMEPAGE = "https://roadwise.example/app/";

    /**
     * Compares the installed {@code versionCode} against the cached latest release code. Returns
     * {@code true} if a strictly newer release exists AND the user hasn't snoozed it.
     */
    public static boolean checkForUpdateAvailable(Context context) {
        // Reads the cached release data that some other part of the app stores under "bro_update".
        SharedPreferences p = context.getSharedPreferences(
                "bro_update", Context.MODE_PRIVATE);
        // 0 when no release has been cached, which is never newer than an installed version, so
        // the result is false.
        long latest = p.getLong("latest_code", 0L);
        // Starts at Long.MAX_VALUE so a failed package lookup makes any cached code look not
        // newer, suppressing the prompt.
        long installed = Long.MAX_VALUE;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // From Android P the long version code includes the major part. Older versions only
            // have the int versionCode.
            installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
        }
        if (latest <= installed) return false;
        // A snooze applies only to the exact release code it was recorded for. For example,
        // snoozing code 42 does not hide code 43 once that is cached.
        long snoozedFor = p.getLong("snooze_code", -1L);
        long snoozeUntil = p.getLong("snooze_until", 0L);
        // Both conditions must hold. Once snooze_until has passed, the same release is offered
        // again.
        if (snoozedFor == latest && System.currentTimeMillis() < snoozeUntil) {
            return false;
        }
        return true;
    }

    /**
     * Shows the update dialog and returns it (already shown) so the caller can dismiss it during
     * teardown. The body is the optional localised release notes followed by the tap-to-update
     * sentence.
     */
    public static AlertDialog showUpdatePrompt(final Activity activity) {
        // The language index is read once and used for the title, notes, body and buttons, and
        // also to decide the RTL step.
        int langIdx = getLanguageIndex(activity);
        SharedPreferences p = activity.getSharedPreferences("bro_update", Context.MODE_PRIVATE);
        // An empty version name leaves the parenthetical out of the body text.
        String versionName = p.getString("latest_name", "");
        String title = chooseByLanguage(langIdx,
                "\u0641\u064a \u062a\u062d\u062f\u064a\u062b \u062c\u062f\u064a\u062f \u0644\u0644\u062a\u0637\u0628\u064a\u0642 \uD83C\uDF89",
                "Nieuwe versie beschikbaar \uD83C\uDF89",
                "New version available \uD83C\uDF89");
        StringBuilder body = new StringBuilder();
        String localisedNotes;
        try {
            // Release notes are stored as a JSON object with "ar", "nl" and "en" keys.
            String json = p.getString("latest_notes", "");
            if (json != null && !json.isEmpty()) {
                JSONObject obj = new JSONObject(json);
                // Picks the key for the user's language, using the same mapping as
                // chooseByLanguage (1 nl, 2 en, otherwise ar).
                String primary = obj.optString(langIdx == 1 ? "nl" : langIdx == 2 ? "en" : "ar", "");
                // Without notes in the user's language, use whichever of ar / nl / en is present.
                localisedNotes = (primary.isEmpty()
                        ? obj.optString("ar", obj.optString("nl", obj.optString("en", "")))
                        : primary).trim();
            } else {
                localisedNotes = "";
            }
        } catch (Exception e) {
            localisedNotes = "";
        }
        // Notes come first, followed by a blank line, only when there are any.
        if (!localisedNotes.isEmpty()) {
            body.append(localisedNotes).append("\n\n");
        }
        // The localised instruction always ends the body. The version name is inserted in
        // parentheses only when it is known.
        body.append(chooseByLanguage(langIdx,
                "\u0643\u0628\u0651\u0633 \u00ab\u062a\u062d\u062f\u064a\u062b\u00bb \u0644\u062a\u0646\u0632\u0651\u0644 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u062c\u062f\u064a\u062f\u0629"
                        + (versionName.isEmpty() ? "" : " (" + versionName + ")")
                        + " \u0648\u062b\u0628\u0651\u062a\u0647\u0627 \u0641\u0648\u0642 \u0627\u0644\u0642\u062f\u064a\u0645\u0629. \u0645\u0639\u0644\u0648\u0645\u0627\u062a\u0643 \u0648\u062d\u0633\u0627\u0628\u0643 \u0628\u064a\u0636\u0644\u0651\u0648\u0627 \u0645\u062a\u0644 \u0645\u0627 \u0647\u0646\u0651\u064a.",
                "Tik op «Bijwerken» om de nieuwe versie"
                        + (versionName.isEmpty() ? "" : " (" + versionName + ")")
                        + " te downloaden en over de oude heen te installeren. Je account en gegevens blijven gewoon staan.",
                "Tap “Update” to download the new version"
                        + (versionName.isEmpty() ? "" : " (" + versionName + ")")
                        + " and install it over the old one. Your account and data stay as they are."));
        // Without a stored latest_url, the button falls back to DOWNLOAD_HOMEPAGE.
        final String downloadUrl = p.getString("latest_url", DOWNLOAD_HOMEPAGE);
        // An explicit Material light alert theme gives the dialog the same look whatever the
        // activity's theme.
        AlertDialog d = new AlertDialog.Builder(activity,
                android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(body.toString())
                .setPositiveButton(chooseByLanguage(langIdx, "تحديث", "Bijwerken", "Update"),
                        new UpdateDownloadListener(activity, downloadUrl))
                .setNegativeButton(chooseByLanguage(langIdx, "لاحقاً", "Later", "Later"),
                        new DialogClickListener(activity, 1))
                .setOnCancelListener(new UpdateCancelListener(activity))
                .create();
        // Shown before the RTL step because the message TextView is only available after the
        // dialog has been shown.
        d.show();
        // Arabic: force right-to-left layout and text on the dialog.
        if (langIdx == 0) {
            try {
                // The whole window is switched to right-to-left so buttons and title mirror for
                // Arabic.
                View root = d.getWindow() == null ? null : d.getWindow().getDecorView();
                if (root != null) root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                TextView msgV = d.findViewById(android.R.id.message);
                if (msgV != null) {
                    msgV.setTextDirection(View.TEXT_DIRECTION_RTL);
                    // VIEW_START alignment follows the RTL direction just set, so the message
                    // lines start on the right.
                    msgV.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }
            } catch (Exception ignored) {
            }
        }
        // The dialog is returned already showing, as the doc comment requires.
        return d;
    }

    /** Snooze the currently-detected release code so we don't keep nudging. */
    public static void snoozeUpdate(Context context) {
        SharedPreferences p = context.getSharedPreferences(
                "bro_update", Context.MODE_PRIVATE);
        // Records the current latest_code with a deadline three days (259,200,000 ms) from now.
        // checkForUpdateAvailable honours it only while latest_code stays the same.
        p.edit()
                .putLong("snooze_code", p.getLong("latest_code", 0L))
                .putLong("snooze_until", System.currentTimeMillis() + UPDATE_SNOOZE_DURATION_MS)
                .apply();
    }
}
