/*
 * Plays the web page's side of the bridge in tests. It builds AppActivity, waits for the start
 * page, and then registers callback function names with the ApiBridge, as a page would. The bridge
 * answers by evaluating scripts in the WebView, and the shadow keeps only the last one. So pump
 * runs the main looper one task at a time, and record copies each new script into scripts. call,
 * value and await build on that list: they make a bridge call and search only the scripts added
 * after it for the callback name.
 */
package jp.co.obdania.app.obdania;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper that plays the page: starts the app, registers the page's four functions through the
 * `appbase` interface and records every script the bridge evaluates.
 */
public final class Page {
    /**
     * Every call uses this page key, and the answers name it; load releases it in ApiManager
     * before each start.
     */
    public static final String KEY = "key1";

    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;
    public final ContentsFragment fragment;
    public final ApiBridge bridge;
    /**
     * Every script the WebView evaluated, in order. It only grows for the life of the page, which
     * is why await notes its starting index.
     */
    public final List<String> scripts = new ArrayList<>();
    /**
     * Together with lastCallback, this lets record tell a new evaluation from one it has already
     * stored.
     */
    private String lastScript;
    private ValueCallback<String> lastCallback;

    private Page(ActivityController<AppActivity> controller) throws InterruptedException {
        this.controller = controller;
        this.activity = controller.get();
        assertNotNull("start page not loaded, contents " + jp.co.gallarix.hybridapp.appbase.ContentsManager.getInstance().state
                + ", fragment " + activity.contentsFragment, AppStartTest.startAndWait(activity, 20000));
        this.fragment = activity.contentsFragment;
        this.bridge = fragment.apiBridge;
    }

    /** Starts the app and waits for the start page; the page is not registered yet. */
    public static Page load() throws InterruptedException {
        // ApiManager outlives a test: drop the executors an earlier test's bridge left under KEY.
        ApiManager.getInstance().release(KEY);
        return new Page(Robolectric.buildActivity(AppActivity.class).setup());
    }

    /** Starts the app and registers the page under KEY. */
    public static Page open() throws InterruptedException {
        Page page = load();
        page.ready(KEY);
        return page;
    }

    /** Calls appbase.ready and answers the bridge's check script with true. */
    public void ready(String key) {
        // The four names become the page functions that the bridge's scripts call; error answers,
        // for example, go to window['errorFn'].
        bridge.ready(key, "callFn", "eventFn", "errorFn", "notifyFn");
        pump(200);
        // The bridge checks the page with a script whose callback is answered here with "true", as
        // a page that has the functions would answer. Pumping first gives that script time to be
        // evaluated.
        webView().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        pump(50);
    }

    public ShadowWebView webView() {
        return shadowOf(fragment.webView);
    }

    /** Runs main-looper tasks one at a time for about the given time, recording each evaluated script. */
    public void pump(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        do {
            // Tasks run one at a time with record after each, because a later task could overwrite
            // the shadow's last script before it is seen.
            while (!looper.isIdle()) {
                looper.runOneTask();
                record();
            }
            looper.idle();
            record();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    private void record() {
        ShadowWebView shadow = webView();
        String script = shadow.getLastEvaluatedJavascript();
        ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
        // The same script text counts as new when its callback differs, so two identical answers
        // are both kept.
        if (script != null && (!script.equals(lastScript) || callback != lastCallback)) {
            scripts.add(script);
        }
        lastScript = script;
        lastCallback = callback;
    }

    /** Calls appbase.call under KEY and waits up to 5 s for a script that names the callback. */
    public String call(String api, String executor, String method, String callback, String argsJson) {
        bridge.call(KEY, api, executor, method, callback, argsJson);
        return await("'" + callback + "'", 5000);
    }

    /** Calls a method under a fresh callback name; gives the answer's value, or "error N" for an error answer. */
    public Object value(String api, String executor, String method, String argsJson) throws org.json.JSONException {
        // The name comes from the script count, so seven recorded scripts give c7. Every
        // successful call adds a script, so the next name differs.
        String cb = "c" + scripts.size();
        String s = call(api, executor, method, cb, argsJson);
        assertNotNull(method, s);
        // Takes the text after the quoted callback name and drops the closing ");". For "'c3',
        // 5);" this gives ", 5", and for "'c3');" it gives "".
        String v = s.substring(s.indexOf("'" + cb + "'") + cb.length() + 2, s.length() - 2);
        // substring(2) skips the comma and space, and the rest is parsed as JSON; an empty answer
        // gives null.
        Object o = v.isEmpty() ? null : new org.json.JSONTokener(v.substring(2)).nextValue();
        // An errorFn answer carries an object, and its code comes back as text, e.g. "error 1".
        return s.startsWith("window['errorFn']") ? "error " + ((org.json.JSONObject) o).getInt("code") : o;
    }

    /** Waits for a new script containing the text; returns it, or null on timeout. */
    public String await(String text, long timeoutMillis) {
        // Only scripts recorded from this point on count, so an older answer with the same text is
        // never returned.
        int from = scripts.size();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // The wait advances in 20 ms slices, so it can overrun the timeout by about one slice.
            pump(20);
            for (int i = from; i < scripts.size(); i++) {
                if (scripts.get(i).contains(text)) {
                    return scripts.get(i);
                }
            }
        }
        return null;
    }
}
