/*
 * The app's start under Robolectric, its host here. Android launches MainActivity, so this sets up
 * the real MainActivity from the launcher's intent, or from a VIEW intent for the URL given as
 * -Durl=..., and prints what it shows. Run by the README's start command, not by the tests.
 */
package nl.thebroschool.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                AppTestBase.launchIntent(System.getProperty("url"))).setup();
        MainActivity activity = controller.get();
        System.out.println("Loaded: " + activity.webView.getUrl());
        System.out.println("Share bar: [" + activity.shareButton.getText() + "] [" + activity.shareScoreButton.getText() + "]");
        controller.pause().stop().destroy();
    }
}
