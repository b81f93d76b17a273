/*
 * Exercises the webview API through Page.call against Robolectric's shadow of the fragment's
 * WebView. The test seeds a two-entry history, checks the navigation answers and the call counts
 * the shadow records, and then checks loadUrl and clearCache, including two argument objects that
 * are rejected. Each answer is the script the bridge evaluates, matched by its ending. An answer
 * that carries a value ends with the callback name and the value, and a plain acknowledgement ends
 * with the name alone.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The webview API from the app's start: each method acts on the fragment's WebView and answers. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void methodsActOnTheWebViewAndAnswer() throws Exception {
        // Page.open has already registered the page under Page.KEY, so calls can be made at once
        // with any executor name.
        Page page = Page.open();
        ShadowWebView view = page.webView();
        String ex = "wv";
        // With b.html as the current entry the view can go back but not forward; after goBack it
        // can go forward, and the f1 and f2 answers trace this.
        view.pushEntryToHistory("http://localhost/a.html");
        view.pushEntryToHistory("http://localhost/b.html");
        assertTrue(page.call("webview", ex, "canGoBack", "b1", null).endsWith("'b1', true);"));
        assertTrue(page.call("webview", ex, "canGoForward", "f1", null).endsWith("'f1', false);"));
        assertTrue(page.call("webview", ex, "goBack", "b2", null).endsWith("'b2');"));
        assertTrue(page.call("webview", ex, "canGoForward", "f2", null).endsWith("'f2', true);"));
        assertTrue(page.call("webview", ex, "goForward", "f3", null).endsWith("'f3');"));
        assertTrue(page.call("webview", ex, "reload", "r1", null).endsWith("'r1');"));
        // Only goBack, goForward and reload count here; the canGo queries leave these counters
        // alone.
        assertEquals(1, view.getGoBackInvocations());
        assertEquals(1, view.getGoForwardInvocations());
        assertEquals(1, view.getReloadInvocations());
        assertTrue(page.call("webview", ex, "loadUrl", "l1", "{\"url\":\"http://localhost/b.html\"}").endsWith("'l1');"));
        assertEquals("http://localhost/b.html", view.getLastLoadedUrl());
        assertTrue(page.call("webview", ex, "clearCache", "c1", "{\"includeDiskFiles\":false}").endsWith("'c1');"));
        assertTrue(view.wasClearCacheCalled());
        assertFalse(view.didClearCacheIncludeDiskFiles());
        // An empty argument object leaves includeDiskFiles at true, so by default the disk files
        // are cleared too.
        page.call("webview", ex, "clearCache", "c2", "{}");
        assertTrue(view.didClearCacheIncludeDiskFiles());
        // a missing url and a mistyped flag are bad arguments
        assertTrue(page.call("webview", ex, "loadUrl", "l2", "{}").contains("errorFn']('key1', '" + ex + "', 'l2', {\"code\":1,"));
        assertTrue(page.call("webview", ex, "clearCache", "c3", "{\"includeDiskFiles\":\"x\"}").contains("'c3', {\"code\":1,"));
    }
}
