/*
 * The app's start under Robolectric, its host here. Android launches MainActivity, so this sets up
 * the real MainActivity from the launcher's intent, or from a VIEW intent for the URL given as
 * -Durl=..., and prints what it shows. Run by the README's start command, not by the tests.
 */
package nl.thebroschool.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("nl.thebroschool.app")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("nl.thebroschool.app");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        System.out.println("Loaded: " + activity.webView.getUrl());
        System.out.println("Share bar: [" + activity.shareButton.getText() + "] [" + activity.shareScoreButton.getText() + "]");
        controller.pause().stop().destroy();
    }
}
