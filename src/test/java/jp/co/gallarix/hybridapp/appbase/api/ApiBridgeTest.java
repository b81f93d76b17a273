/*
 * Drives the bridge from a test page through ready and call, and checks the scripts it evaluates.
 * The first test covers a call made before any registration. That call is held while a ready from
 * another origin is ignored and a failed function check registers nothing. It is then answered
 * exactly once after a ready from the local page passes the check. The second test shows that
 * answers go to the event or error function, and that a ready under a new key shuts down and
 * uncaches executors made under the old one.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The handshake and calls of the "appbase" interface, played by the page from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiBridgeTest {

    /**
     * The exact answer script for getLocaleName: the event function called with key1, instance g1,
     * the callback name and the default locale's string form. With callback early and locale en_US
     * it ends ('key1', 'g1', 'early', "en_US");.
     */
    private static String locale(String callback) {
        return "window['eventFn'] && window['eventFn']('key1', 'g1', '" + callback + "', \"" + Locale.getDefault() + "\");";
    }

    /**
     * Counting rather than testing contains lets a test prove that an answer was sent once and not
     * repeated.
     */
    private static long count(Page page, String text) {
        return page.scripts.stream().filter(s -> s.contains(text)).count();
    }

    @Test
    public void readyFromTheLocalPageRegistersAndReplaysAnEarlierCallOnce() throws Exception {
        Page page = Page.load();
        String local = page.fragment.webView.getUrl();
        // Made before any ready, so there is no registered key yet to answer under; the callback
        // name early marks this answer when it is replayed later.
        page.bridge.call(Page.KEY, "globalization", "g1", "getLocaleName", "early", "");

        // A page of another origin is ignored: no check script, no names.
        page.fragment.webView.loadUrl("http://example.com/index.html");
        page.bridge.ready("foreign", "callFn", "eventFn", "errorFn", "notifyFn");
        page.pump(200);
        // No script containing typeof window means the other origin was turned away before the
        // function check was even sent.
        assertEquals(0, count(page, "typeof window"));
        // A check answered with anything but true registers nothing.
        page.fragment.webView.loadUrl(local);
        page.bridge.ready("unchecked", "callFn", "eventFn", "errorFn", "notifyFn");
        page.pump(200);
        // A check answered with the string false must leave unchecked unregistered, and the early
        // call must still be unanswered after 300 ms.
        page.webView().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(page.bridge.functionNames.containsKey("unchecked"));
        assertNull(page.await("'early'", 300));

        page.ready(Page.KEY);
        page.pump(300);
        assertTrue(page.scripts.contains("typeof window['callFn'] === 'function' && typeof window['eventFn'] === 'function'"
                + " && typeof window['errorFn'] === 'function' && typeof window['notifyFn'] === 'function'"));
        assertTrue(page.bridge.ready);
        assertEquals("notifyFn", page.bridge.functionNames.get(Page.KEY).notifyFunction);
        assertTrue(page.scripts.contains(locale("early")));
        // Exactly one script names early, so the held call was replayed once and not twice.
        assertEquals(1, count(page, "'early'"));
    }

    @Test
    public void callsAnswerTheEventOrErrorFunctionAndANewKeyReleasesTheOld() throws Exception {
        Page page = Page.open();
        assertEquals(locale("cb1"), page.call("globalization", "g1", "getLocaleName", "cb1", ""));
        // An unknown API name answers error code 4 with a null message, yet an executor is still
        // cached for x1, as a DisabledApi.
        assertEquals("window['errorFn'] && window['errorFn']('key1', 'x1', 'cb2', {\"code\":4,\"message\":null});",
                page.call("nosuchapi", "x1", "getLocaleName", "cb2", ""));
        assertTrue(ApiManager.getInstance().getCachedExecutor(Page.KEY, "x1") instanceof DisabledApi);
        assertEquals("window['errorFn'] && window['errorFn']('key1', 'g1', 'cb3', {\"code\":4,\"message\":null});",
                page.call("globalization", "g1", "nosuchmethod", "cb3", ""));

        // Kept before the second ready so the test can see that the new key shut its executor
        // service down, removed it from the cache and dropped the old client's owner entry.
        ApiExecutor old = ApiManager.getInstance().getCachedExecutor(Page.KEY, "g1");
        page.ready("key2");
        assertTrue(old.executorService.isShutdown());
        assertNull(ApiManager.getInstance().getCachedExecutor(Page.KEY, "g1"));
        assertFalse(ApiBridge.clientOwners.containsKey(Page.KEY));
        assertEquals("key2", page.bridge.clientKey);
    }
}
