/*
 * Receives JSON strings returned by WebView scripts and turns them into share jobs. Mode 0 reads
 * the exam result summary, works out a score and pass state, and either queues a ResultShareTask
 * on the executor or falls back to a delayed screen capture. Any other mode reads a question's
 * title and image URL and queues a QuestionShareTask with the page's cookies and user agent.
 * Unparseable or empty data in that mode ends in reportShareFailure with the language index.
 */
package app.reminders;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import nl.thebroschool.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScriptResultHandler implements ValueCallback<String> {
    public final MainActivity activity;
    public final int mode;
    /**
     * Holds the language index given at construction, which is passed on to every share task and
     * failure call.
     */
    public final int language;

    public ScriptResultHandler(MainActivity mainActivity, int language, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.language = language;
    }

    @Override
    public final void onReceiveValue(String str) {
        switch (mode) {
            case 0:
                int correct;
                int total;
                boolean passed;
                String title;

                // A null result skips all extraction below, so it keeps the defaults and always
                // takes the screenshot path.
                JSONObject result = MainActivity.parseJsonObject(str);

                // Default values
                correct = -1;
                // -1 marks an unknown score, which fails the total > 0 check below.
                total = -1;
                passed = false;
                title = "";

                if (result != null) {
                    // Extract scores
                    int n = result.optInt("n", 0);
                    // Question buttons take priority: with n > 0 the score is the number of
                    // correct buttons out of n, for example c=17 and n=25 gives 17/25.
                    if (n > 0) {
                        correct = result.optInt("c", 0);
                        total = n;
                    } else {
                        // Fallback to match "10/20" or percentage logic if 'n'/'c' is missing/0 but p exists
                        JSONArray m = result.optJSONArray("m");
                        // Otherwise the x / y text match is used, for example ["42","50"] gives 42
                        // of 50 through optInt's string coercion. Failing that, a percentage is
                        // stored as correct out of 100.
                        if (m != null && m.length() == 2) {
                            correct = m.optInt(0, -1);
                            total = m.optInt(1, -1);
                        } else if (!result.isNull("p")) {
                            correct = result.optInt("p", -1);
                            total = 100;
                        }
                    }

                    // Determine pass/fail status from text and image
                    String statusText = result.optString("st", "").toLowerCase();
                    String statusImg = result.optString("img", "").toLowerCase();
                    
                    // Check for success indicators
                    boolean isSuccess = statusText.contains("pass") || 
                                        statusText.contains("geslaagd") || 
                                        statusText.contains("ناجح") ||
                                        statusImg.contains("/pass.") ||
                                        statusImg.contains("pass.png");

                    // Check for failure indicators (overrides success)
                    boolean isFail = statusText.contains("fail") || 
                                     statusImg.contains("fail");

                    // A fail marker in either field overrides any pass marker; with neither marker
                    // present, passed stays false.
                    passed = isSuccess && !isFail;
                    
                    // Clean up the title
                    String rawTitle = result.optString("h", "");
                    if (rawTitle == null) {
                        title = "";
                    } else {
                        // Remove RTL/hidden characters and normalize whitespace
                        title = rawTitle.replaceAll("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]", "")
                                                   .replaceAll("\\s+", " ")
                                                   .trim();
                    }
                }

                // Dispatch based on available data
                // The score is shared only when it is a valid fraction: total above 0 and correct
                // between 0 and total. For example, 30/25 or the defaults -1/-1 fall through to
                // the screenshot.
                if (total > 0 && correct >= 0 && correct <= total) {
                    this.activity.executor.execute(new ResultShareTask(activity, language, correct, total, passed, title));
                } else {
                    // Fallback: share a screenshot
                    ImageSharer sharer = new ImageSharer(activity, language);
                    final WebView webView = this.activity.webView;
                    int width = webView.getWidth();
                    int height = webView.getHeight();
                    
                    // A zero-sized WebView cannot be captured, so shareImage(null) sends the
                    // request straight to the failure path.
                    if (width > 0 && height > 0) {
                        // Hide UI elements for a clean screenshot
                        this.activity.shareMenu.setVisibility(View.GONE);
                        this.activity.shareScoreButton.setVisibility(View.GONE);
                        
                        // Delay to allow layout to update
                        this.activity.mainHandler.postDelayed(new ScreenCapture(activity, width, height, sharer), 120);
                    } else {
                        sharer.shareImage(null);
                    }
                }
                return;

            default:
                JSONObject result2 = MainActivity.parseJsonObject(str);
                // In this mode a null parse result reports failure at once instead of trying a
                // screenshot.
                if (result2 == null) {
                    activity.reportShareFailure(language);
                    return;
                }
                String rawTitle2 = result2.optString("t", "");
                if (rawTitle2 == null) rawTitle2 = "";
                String questionTitle = rawTitle2.replaceAll("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]", "")
                        .replaceAll("\\s+", " ")
                        .trim();
                // Strips a leading label such as "Q12: " or "Q 3." (ASCII or full-width colon) so
                // the card shows only the question text.
                String title2 = questionTitle.replaceFirst("^Q\\s*\\d+\\s*[:.：]\\s*", "");
                String imageUrl = result2.optString("img", "");
                // At least one of title or image must remain. An empty image URL is still passed
                // on, and the text-only card then depends on the render step.
                if (title2.isEmpty() && imageUrl.isEmpty()) {
                    activity.reportShareFailure(language);
                    return;
                }
                // Cookies are read for the image URL, or for a fixed site address when there is
                // none, so the background download can send the WebView's session. The user agent
                // is captured here for the same request.
                String cookies = CookieManager.getInstance().getCookie(imageUrl.isEmpty() ? "https://roadwise.example/" : imageUrl);
                String ua = activity.webView.getSettings().getUserAgentString();
                activity.executor.execute(new QuestionShareTask(activity, imageUrl, cookies, ua, language, title2));
                return;
        }
    }
}
