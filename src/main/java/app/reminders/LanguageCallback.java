/*
 * Takes the result of a WebView script that reports the page language and stores it as the app's
 * site language. Only values of the form 1|code are used; the code is reduced to its first subtag
 * and mapped to ar, nl or en. When the stored value changes, the share buttons are relabelled, an
 * open share popup is dismissed so the next one is built in the new language, and the reminder
 * channel is recreated.
 */
package app.reminders;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.ValueCallback;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Locale;

import nl.thebroschool.app.MainActivity;

public final class LanguageCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public LanguageCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(String raw) {
        if (raw != null) {
            // evaluateJavascript delivers the result as a JSON string literal, so quotes are
            // removed before the 1| prefix check; any other prefix is ignored.
            String p = raw.replace("\"", "");
            if (p.startsWith("1|")) {
                String langCode = p.substring(2);
                String langKey = null;
                if (langCode != null) {
                    String l = langCode.trim().toLowerCase(Locale.ROOT);
                    // Cuts at the first '-', or at '_' if there is none, so nl-NL gives nl and
                    // ar_SY gives ar; a separator at position 0 is not cut.
                    int i = l.indexOf('-');
                    if (i < 0) {
                        i = l.indexOf('_');
                    }
                    if (i > 0) {
                        l = l.substring(0, i);
                    }
                    if (l.equals("ar")) {
                        langKey = "ar";
                    } else if (l.equals("nl") || l.equals("du")) {
                        langKey = "nl";
                    } else if (l.equals("en")) {
                        langKey = "en";
                    }
                }
                if (langKey != null) {
                    MainActivity mainActivity = this.activity;
                    SharedPreferences siteLangPrefs = mainActivity.getSharedPreferences("bro_lang", Context.MODE_PRIVATE);
                    // Comparing with the stored value makes a repeated report a no-op. The first
                    // report always writes, because the lookup default is null.
                    if (!langKey.equals(siteLangPrefs.getString("site_lang", null))) {
                        siteLangPrefs.edit().putString("site_lang", langKey).apply();
                        TextView shareButton = mainActivity.shareButton;
                        if (shareButton != null) {
                            shareButton.setText(ReminderShareHelper.chooseByLanguage(ReminderShareHelper.getLanguageIndex(mainActivity), "شارك", "Delen", "Share"));
                        }
                        TextView scoreButton = mainActivity.shareScoreButton;
                        if (scoreButton != null) {
                            scoreButton.setText(ReminderShareHelper.chooseByLanguage(ReminderShareHelper.getLanguageIndex(mainActivity), "شارك نتيجتك", "Deel je score", "Share your score"));
                        }
                        PopupWindow popupWindow = mainActivity.sharePopup;
                        if (popupWindow != null && popupWindow.isShowing()) {
                            mainActivity.sharePopup.dismiss();
                        }
                        ReminderShareHelper.createReminderChannel(mainActivity);
                    }
                }
            }
        }
    }
}
