/*
 * Boots AppActivity under Robolectric and waits for the bundled contents to reach READY and for
 * the fragment's WebView to load a URL. It then fetches that URL over HTTP, prints what it got and
 * checks it. startAndWait is shared with other tests as the one place that pumps the main looper
 * until both conditions hold. On timeout it returns null instead of failing, which leaves the
 * callers to assert.
 */
package jp.co.obdania.app.obdania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part for the app (boots AppApplication and AppActivity), waits until the
 * bundled contents are installed and the WebView has loaded the start page, and prints what it sees.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Runs the main looper until the start page is loaded; returns the loaded URL or null. */
    public static String startAndWait(AppActivity activity, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs the work posted during start-up; the sleep at the end of
            // each round gives the other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            ContentsFragment fragment = activity.contentsFragment;
            // The fragment and its WebView are checked for null because early rounds can run
            // before the activity has created them.
            if (ContentsManager.getInstance().state == ContentsManager.ContentsState.READY
                    && fragment != null && fragment.webView != null) {
                String url = shadowOf(fragment.webView).getLastLoadedUrl();
                if (url != null) {
                    return url;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void startsAndServesTheStartPage() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        String loaded = startAndWait(activity, 20000);
        ContentsManager manager = ContentsManager.getInstance();

        // A real HTTP request to the loaded URL. If startAndWait timed out, loaded is null and the
        // URL constructor throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(loaded).openConnection();
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        // Non-greedy, so only the text up to the first closing tag is taken; a page without a
        // title gives null.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(body.toString(StandardCharsets.UTF_8.name()));
        String pageTitle = title.find() ? title.group(1) : null;

        System.out.println("state: " + manager.state);
        System.out.println("server: " + manager.getServerBaseUrl());
        System.out.println("loaded: " + loaded);
        System.out.println("status: " + status);
        System.out.println("title: " + pageTitle);

        assertEquals(ContentsManager.ContentsState.READY, manager.state);
        assertTrue(loaded.startsWith(manager.getServerBaseUrl()));
        assertEquals(200, status);
        assertEquals("OBDANIA", pageTitle);
    }
}
