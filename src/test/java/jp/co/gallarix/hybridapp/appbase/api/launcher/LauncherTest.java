/*
 * Drives the launcher bridge against Robolectric's package manager and activity shadows. The first
 * test shows that canOpenURL and canLaunchApp turn true only after a matching entry is registered,
 * that openURL and launchApp start the right intents, and that a result-returning launch answers
 * once the fragment gets onActivityResult. The second opens the content browser, builds the
 * started WebViewActivity from its intent, presses its toolbar buttons, and checks that the
 * browser's result reaches the opener. Calls that start an activity for a result go through
 * page.bridge.call and page.pump and are answered later through page.await; immediate calls use
 * page.call.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;
import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void opensUrlsAndLaunchesApps() throws Exception {
        Page page = Page.open();
        // With checking turned on, starting an activity that nothing resolves throws, which lets
        // openURL fail with code 1000 before any browser is registered.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(page.activity.getPackageManager());
        String url = "{\"url\":\"https://example.com/\"}";
        assertTrue(page.call("launcher", "launch1", "canOpenURL", "u1", url).endsWith("'u1', false);"));
        assertTrue(page.call("launcher", "launch1", "openURL", "u2", url).contains("\"code\":1000,"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        // Registers a resolver for exactly this view intent, after which the same URL reports true
        // and opens.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), browser);
        assertTrue(page.call("launcher", "launch1", "canOpenURL", "u3", url).endsWith("'u3', true);"));
        assertTrue(page.call("launcher", "launch1", "openURL", "u4", url).endsWith("'u4');"));
        // openURL answers with no value, and the started intent carries the URL as its data.
        assertEquals("https://example.com/", shadowOf(page.activity).getNextStartedActivity().getDataString());

        String app = "{\"packageName\":\"com.other\",\"requestForResult\":true}";
        assertTrue(page.call("launcher", "launch1", "canLaunchApp", "l1", app).endsWith("'l1', false);"));
        ComponentName other = new ComponentName("com.other", "com.other.Main");
        // Both the activity and a MAIN/LAUNCHER/DEFAULT filter are registered before canLaunchApp
        // reports true for the package.
        packages.addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(other, filter);
        assertTrue(page.call("launcher", "launch1", "canLaunchApp", "l2", app).endsWith("'l2', true);"));
        // requestForResult makes launchApp wait for a result, so it is sent without reading an
        // answer, and the main loop is pumped to start the activity.
        page.bridge.call(Page.KEY, "launcher", "launch1", "launchApp", "l3", app);
        page.pump(300);
        assertEquals("com.other", shadowOf(page.activity).getNextStartedActivityForResult().intent.getPackage());
        // Without requestForResult the call answers at once; a numeric extras array arrives as a
        // double array, so 2 becomes 2.0.
        assertTrue(page.call("launcher", "launch1", "launchApp", "l4", "{\"packageName\":\"com.other\",\"extras\":{\"n\":[1.5,2]}}").endsWith("'l4');"));
        assertArrayEquals(new double[] {1.5, 2}, shadowOf(page.activity).getNextStartedActivity().getDoubleArrayExtra("n"), 0);
        // Feeding the result to the page's fragment completes the pending l3 call with the result
        // code, data URI and extras.
        page.fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("x:y")).putExtra("k", "v"));
        String result = page.await("'l3'", 3000);
        // -1 is Activity.RESULT_OK.
        assertTrue(result, result.contains("\"resultCode\":-1") && result.contains("\"data\":\"x:y\"") && result.contains("\"extras\":{\"k\":\"v\"}"));
    }

    @Test
    public void contentBrowserWithToolBars() throws Exception {
        Page page = Page.open();
        // The top and bottom toolbars each get two buttons, whose actions are back, forward,
        // reload and close.
        page.bridge.call(Page.KEY, "launcher", "launch2", "openContentBrowser", "b1", "{\"url\":\"https://example.com/a\",\"toolBar\":{"
                + "\"top\":{\"buttons\":[{\"title\":\"Back\",\"action\":\"back\"},{\"title\":\"Forward\",\"action\":\"forward\"}]},"
                + "\"bottom\":{\"buttons\":[{\"title\":\"Reload\",\"action\":\"reload\"},{\"title\":\"Close\",\"action\":\"close\"}]}}}");
        page.pump(300);
        // The browser is started for a result with its own action, so its close reaches the opener
        // through onActivityResult.
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("action.VIEW_LAUNCHER", intent.getAction());
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        // The browser built from the captured intent installs its contents asynchronously, so the
        // loop idles the main looper for up to ten seconds until the web view exists.
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while ((browser.contentsFragment == null || browser.contentsFragment.webView == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(BaseActivity.LaunchMode.LAUNCHER_API, browser.launchMode);
        ShadowWebView web = shadowOf(browser.contentsFragment.webView);
        assertEquals("https://example.com/a", web.getLastLoadedUrl());
        // Two history entries give back and forward somewhere to go; each click must call the
        // matching web view method exactly once.
        web.pushEntryToHistory("https://example.com/a");
        web.pushEntryToHistory("https://example.com/b");
        click(browser, "Back");
        click(browser, "Forward");
        click(browser, "Reload");
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());
        click(browser, "Close");
        assertTrue(browser.isFinishing());
        // The browser's result is passed back by hand, and the b1 answer carries the URL of the
        // last history entry, /b.
        page.fragment.onActivityResult(0, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertTrue(page.await("'b1'", 3000).endsWith("'b1', \"https://example.com/b\");"));

        // Not from a screen opened in launcher or internal mode.
        page.activity.launchMode = BaseActivity.LaunchMode.LAUNCHER_API;
        // This call answers at once, with error code 1003.
        assertTrue(page.call("launcher", "launch2", "openContentBrowser", "b2", "{\"url\":\"https://example.com/a\"}").contains("\"code\":1003,"));
    }

    private static void click(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches; a missing title throws from get(0) and fails
        // the test.
        found.get(0).performClick();
    }
}
