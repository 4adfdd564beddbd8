/*
 * Starts the real MainActivity under Robolectric and plays the site's side: version.json and
 * question images come from a local server on 127.0.0.1, reached through a JVM-wide https handler,
 * and the page's script answers and bridge calls are made the way the WebView would make them.
 */
package nl.thebroschool.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.reminders.JsBridge;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Replies of the local server by host and path: status code and body. */
    static final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    /** Host and path of every request the server got. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static HttpServer server;

    /** Sends https requests to the local server, keeping the asked host in a header. */
    static final class LocalHttps extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) {
            return new LocalHttpsConnection(url);
        }
    }

    /**
     * An https connection as the device makes it: redirects are followed, when asked, with the
     * request headers kept.
     */
    static final class LocalHttpsConnection extends HttpURLConnection {
        HttpURLConnection plain;

        LocalHttpsConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (plain != null) return;
            for (int hops = 0; hops <= 5; hops++) {
                plain = (HttpURLConnection) new URL("http", "127.0.0.1",
                        Integer.getInteger("test.server.port"), url.getFile()).openConnection();
                plain.setInstanceFollowRedirects(false);
                getRequestProperties().forEach((name, values) -> plain.setRequestProperty(name, values.get(0)));
                plain.setRequestProperty("X-Asked-Host", url.getHost());
                String location = plain.getHeaderField("Location");
                if (!getInstanceFollowRedirects() || location == null) return;
                url = new URL(url, location);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return plain.getInputStream();
        }

        @Override
        public String getHeaderField(int n) {
            return reached() ? plain.getHeaderField(n) : null;
        }

        @Override
        public String getHeaderField(String name) {
            return reached() ? plain.getHeaderField(name) : null;
        }

        private boolean reached() {
            try {
                connect();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void disconnect() {
            if (plain != null) plain.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestHeaders().getFirst("X-Asked-Host") + exchange.getRequestURI().getPath();
            requests.add(key);
            Object[] reply = replies.getOrDefault(key, new Object[]{404, new byte[0]});
            byte[] body = (byte[]) reply[1];
            if (reply.length > 2) exchange.getResponseHeaders().set("Location", (String) reply[2]);
            exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("test.server.port", String.valueOf(server.getAddress().getPort()));
        // The factory can be set once per JVM; later test classes reuse it through the port.
        if (System.getProperty("test.https.handler") == null) {
            System.setProperty("test.https.handler", "set");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LocalHttps() : null);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        replies.clear();
        requests.clear();
    }

    static void reply(String hostAndPath, int status, byte[] body) {
        replies.put(hostAndPath, new Object[]{status, body});
    }

    static void redirect(String hostAndPath, String location) {
        replies.put(hostAndPath, new Object[]{302, new byte[0], location});
    }

    /** The launcher's intent, or a VIEW intent for the link when there is one. */
    static Intent launchIntent(String url) {
        return url == null || url.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("nl.thebroschool.app")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("nl.thebroschool.app");
    }

    /** Starts MainActivity as Android does, from the launcher or from a VIEW link. */
    static MainActivity start(String url) {
        // The manifest opts in to OnBackInvokedCallback; Robolectric is told so here.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent(url)).setup().get();
        settle(activity);
        return activity;
    }

    /** Lets the executor and the main looper run until the posted work is done. */
    static void settle(MainActivity activity) {
        for (int i = 0; i < 4; i++) {
            try {
                if (!activity.executor.isShutdown()) activity.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The page loads: the WebView reports it finished and the page reads the script it is given. */
    static String finishPage(MainActivity activity) {
        WebView webView = activity.webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        Matcher nonce = Pattern.compile("broNonce='([^']*)'").matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(nonce.find());
        return nonce.group(1);
    }

    /** The page answers the script the app evaluated last, as a JSON string literal. */
    @SuppressWarnings("unchecked")
    static void answerScript(MainActivity activity, String literal) {
        ((ValueCallback<String>) shadowOf(activity.webView).getLastEvaluatedJavascriptCallback()).onReceiveValue(literal);
        settle(activity);
    }

    /** Opens the share menu with the share bar's button. */
    static LinearLayout openMenu(MainActivity activity) {
        activity.shareButton.performClick();
        return (LinearLayout) activity.sharePopup.getContentView();
    }

    /** The label of the share menu's row at the index, or null where that child is no row. */
    static String rowLabel(LinearLayout menu, int index) {
        return menu.getChildAt(index) instanceof LinearLayout row ? ((TextView) row.getChildAt(1)).getText().toString() : null;
    }

    static JsBridge bridge(MainActivity activity) {
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("BroApp");
    }

    /** Back as the system delivers it: to the top OnBackInvokedCallback of the window. */
    static void back(MainActivity activity) throws Exception {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        Object dispatcher = root.getClass().getMethod("getOnBackInvokedDispatcher").invoke(root);
        Object top = dispatcher.getClass().getMethod("getTopCallback").invoke(dispatcher);
        ((android.window.OnBackInvokedCallback) top).onBackInvoked();
        settle(activity);
    }
}
