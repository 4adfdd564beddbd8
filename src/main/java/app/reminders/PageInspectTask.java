/*
 * The type of target depends on mode: a JsBridge for mode 0 and a WebView otherwise, since any
 * non-zero mode falls to the destroy branch.
 */
package app.reminders;

import android.net.Uri;
import android.webkit.WebView;

import nl.thebroschool.app.MainActivity;

// asks the current web page for its visible question text, image and index; mode 1 destroys a web view.

public final class PageInspectTask implements Runnable {
    public final int mode;
    public final Object target;

    public PageInspectTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = ((JsBridge) target).activity;
                String currentUrl = activity.webView.getUrl();
                // Inspects only when the loaded page is on the app host and isClickAllowed agrees;
                // otherwise nothing is evaluated and no result is delivered.
                if (currentUrl != null && MainActivity.isAppHost(Uri.parse(currentUrl)) && activity.isClickAllowed()) {
                    int language = ReminderShareHelper.getLanguageIndex(activity);
                    // The script takes the first .question-step without d-none and reads its
                    // .question-text, its data-index and an image from img.q-media, a card-body
                    // img or a video poster. With no visible step, it falls back to the review
                    // container's h5 and question-media image, with an empty index. It returns
                    // JSON with keys t, img and i, or with err if anything throws.
                    String script = "(function(){try{var st=[].slice.call(document.querySelectorAll('.question-step')).filter(function(s){return !s.classList.contains('d-none');})[0];var t='',img='',idx='';if(st){var h=st.querySelector('.question-text');t=h?h.innerText:'';var im=st.querySelector('img.q-media')||st.querySelector('.card-body img');if(im){img=im.currentSrc||im.src;}else{var v=st.querySelector('video');if(v&&v.poster)img=v.poster;}idx=st.getAttribute('data-index')||'';}else{var rc=document.querySelector('.review-container');if(rc){var h2=rc.querySelector('.card-body h5');t=h2?h2.innerText:'';var im2=rc.querySelector('img.question-media');img=im2?(im2.currentSrc||im2.src):'';}}return JSON.stringify({t:t,img:img,i:idx});}catch(e){return JSON.stringify({err:String(e)});}})()";
                    activity.webView.evaluateJavascript(script, new ScriptResultHandler(activity, language, 1));
                }
                return;
            }
            default:
                ((WebView) target).destroy();
                return;
        }
    }
}
