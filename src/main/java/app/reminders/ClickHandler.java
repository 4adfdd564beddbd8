/*
 * Dispatches a view click by the mode chosen at construction. Mode 0 toggles the share popup menu
 * on a MainActivity. Mode 1 runs a script in its WebView to read the exam result page. Any other
 * mode runs the target as a Runnable. The target is cast to whatever type its mode expects, so a
 * mismatched target and mode fail with a ClassCastException at click time. Each popup row runs a
 * MenuItemAction tied to the same popup, and the score script's JSON goes to a ScriptResultHandler
 * in mode 0.
 */
package app.reminders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import nl.thebroschool.app.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 for the popup menu, 1 for the score script, and any other
     * value for the Runnable.
     */
    public final int mode;
    public final Object target;

    public ClickHandler(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                PopupWindow popupWindow = mainActivity.sharePopup;
                // A null or hidden popup causes a fresh one to be built on every open, while a
                // showing popup is dismissed instead, so repeated clicks toggle the menu.
                if (popupWindow == null || !popupWindow.isShowing()) {
                    final int langIndex = ReminderShareHelper.getLanguageIndex(mainActivity);
                    LinearLayout linearLayout = new LinearLayout(mainActivity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    // Only language index 0 mirrors the menu rows right-to-left.
                    linearLayout.setLayoutDirection(langIndex == 0 ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                    linearLayout.setPadding(0, mainActivity.dp(8), 0, mainActivity.dp(6));
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.WHITE);
                    gradientDrawable.setCornerRadius(mainActivity.dp(18));
                    linearLayout.setBackground(gradientDrawable);
                    linearLayout.setElevation(mainActivity.dp(12));
                    // The popup is a fixed dp(250) wide and as tall as its rows; the final true
                    // makes it focusable.
                    PopupWindow popup = new PopupWindow(linearLayout, mainActivity.dp(250), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    // A transparent window background lets only the rounded white GradientDrawable
                    // behind the rows show.
                    popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popup.setOutsideTouchable(true);
                    popup.setElevation(mainActivity.dp(12));
                    // Stored before the rows are built so the next click on this button finds the
                    // popup and dismisses it.
                    mainActivity.sharePopup = popup;
                    mainActivity.addMenuItem(linearLayout, "🤝", ReminderShareHelper.chooseByLanguage(langIndex, "ادعي صاحبك", "Nodig een vriend uit", "Invite a friend"), new MenuItemAction(mainActivity, popup, 0));
                    mainActivity.addMenuItem(linearLayout, "🎉", ReminderShareHelper.chooseByLanguage(langIndex, "نجحت بالامتحان!", "Ik ben geslaagd!", "I passed the exam!"), new MenuItemAction(mainActivity, popup, 1));
                    // Offers action 3 (turn on) when the saved enabled flag is false or
                    // notifications cannot be posted, and action 2 (turn off) only when both allow
                    // it; a missing flag counts as enabled.
                    if (!mainActivity.getSharedPreferences("bro_reminders", Context.MODE_PRIVATE).getBoolean("enabled", true) || !ReminderShareHelper.canPostReminders(mainActivity)) {
                        mainActivity.addMenuItem(linearLayout, "🔔", ReminderShareHelper.chooseByLanguage(langIndex, "تشغيل التذكيرات", "Herinneringen aanzetten", "Turn on reminders"), new MenuItemAction(mainActivity, popup, 3));
                    } else {
                        mainActivity.addMenuItem(linearLayout, "🔕", ReminderShareHelper.chooseByLanguage(langIndex, "إيقاف التذكيرات", "Herinneringen uitzetten", "Turn off reminders"), new MenuItemAction(mainActivity, popup, 2));
                    }
                    View divider = new View(mainActivity);
                    divider.setBackgroundColor(Color.parseColor("#E5E7EB"));
                    // Hairline height is half a dp in pixels with a floor of 1. For example,
                    // dp(1)=3 gives 1, and dp(1)=1 gives 0, which is raised to 1.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, mainActivity.dp(1) / 2));
                    layoutParams.setMargins(mainActivity.dp(16), mainActivity.dp(4), mainActivity.dp(16), 0);
                    linearLayout.addView(divider, layoutParams);
                    TextView textView = new TextView(mainActivity);
                    textView.setText("v1.0.6");
                    textView.setTextSize(11.0f);
                    textView.setTextColor(Color.parseColor("#9CA3AF"));
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(0, mainActivity.dp(5), 0, mainActivity.dp(2));
                    linearLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    // BOTTOM|LEFT gravity means x is measured from the left and y from the
                    // bottom of rootLayout. y is the root height minus the clicked view's top plus
                    // dp(8), which puts the popup just above the button; x and y are floored at
                    // dp(12) and dp(8). Example: root 2000, view top 1850, dp(8)=24 gives y=174.
                    popup.showAtLocation(mainActivity.rootLayout, Gravity.BOTTOM | Gravity.LEFT, Math.max(mainActivity.dp(12), location[0]), Math.max(mainActivity.dp(8), (mainActivity.rootLayout.getHeight() - location[1]) + mainActivity.dp(8)));
                    return;
                }
                mainActivity.sharePopup.dismiss();
                return;
            case 1:
                MainActivity activity = (MainActivity) target;
                // When isClickAllowed returns false the click does nothing. Otherwise the script
                // returns c (question buttons marked correct), n (all question buttons), st, img,
                // h, m (an x / y pair from the page text) and p (a percentage), or err on
                // exception; ScriptResultHandler mode 0 receives this along with the current
                // language index.
                if (activity.isClickAllowed()) {
                    // Reads the score summary from the results page as JSON
                    activity.webView.evaluateJavascript("(function(){try{var g=document.querySelector('.question-grid');var box=g?g.closest('.container'):document.querySelector('.container.text-center');var b=[].slice.call(document.querySelectorAll('a.question-btn'));var c=b.filter(function(x){return x.classList.contains('correct');}).length;var st=box&&box.querySelector('p strong')?box.querySelector('p strong').innerText:'';var im=box&&box.querySelector('img')?(box.querySelector('img').getAttribute('src')||''):'';var h=box&&box.querySelector('h2')?box.querySelector('h2').innerText:'';var tx=box?box.innerText:'';var m=tx.match(/(\\d{1,3})\\s*\\/\\s*(\\d{1,3})/);var p=tx.match(/(\\d{1,3})\\s*%/);return JSON.stringify({c:c,n:b.length,st:st,img:im,h:h,m:m?[m[1],m[2]]:null,p:p?p[1]:null});}catch(e){return JSON.stringify({err:String(e)});}})()", new ScriptResultHandler(activity, ReminderShareHelper.getLanguageIndex(activity), 0));
                    return;
                }
                return;
            default:
                // Any other mode treats the target as a Runnable and runs it directly on the
                // click's thread.
                ((Runnable) target).run();
                return;
        }
    }
}
