/*
 * Connects page JavaScript to native API executors through a WebView JavaScript interface.
 * Registration runs ready(), which on the UI thread checks the page origin against
 * ContentsManager's server port, then asks the page whether its four named functions exist and
 * leaves storage to FunctionRegistrar. Calls arrive through call(), are held in a single slot
 * until setReady(true), and are dispatched by performCall to an executor from ApiManager. Errors
 * and events go back as scripts built from clientKey's FunctionNames, and activity lifecycle calls
 * reach the executors ApiManager keeps under clientKey.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

/**
 * The WebView's JavaScript interface "appbase". The page reports its key and window function names
 * with ready(), then calls native APIs with call(); results, errors and events go back through those
 * functions. Scripts are evaluated on the UI thread.
 */
public final class ApiBridge {

    public interface CallbackResult<T> {

        void onResult(T value);

    }

    /**
     * The window functions one key reported.
     */
    public static final class FunctionNames {

        /**
         * Window property names supplied by the page; each is inserted between single quotes in
         * the generated scripts.
         */
        public final String callFunction;
        public final String eventFunction;
        public final String errorFunction;
        public final String notifyFunction;

        public FunctionNames(String callFunction, String eventFunction, String errorFunction, String notifyFunction) {
            this.callFunction = callFunction;
            this.eventFunction = eventFunction;
            this.errorFunction = errorFunction;
            this.notifyFunction = notifyFunction;
        }

    }

    /**
     * Key → id of the bridge that registered it, shared by every bridge.
     */
    public static final Map<String, String> clientOwners = Collections.synchronizedMap(new HashMap<String, String>());

    public final String bridgeId = UUID.randomUUID().toString();
    /**
     * Synchronized because sendError and dispatchEvent read it with no thread restriction.
     */
    public final Map<String, FunctionNames> functionNames = Collections.synchronizedMap(new HashMap<String, FunctionNames>());
    public final ContentsFragment fragment;
    public final WebView webView;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * While it is null, sendError and dispatchEvent drop everything.
     */
    public volatile String clientKey;
    /**
     * False after onDestroy: scripts are no longer evaluated.
     */
    public volatile boolean active = true;
    /**
     * Guarded by this object's monitor: call() tests it and setReady writes it under the same
     * lock.
     */
    public boolean ready;

    /**
     * One call made before readiness ({key, apiName, executorName, methodName, callbackName, argsJson}).
     */
    public boolean hasPendingCall;
    /**
     * A second call before readiness overwrites the first, so only the latest is held.
     */
    public String[] pendingCall;

    /**
     * A file chooser result waits in pendingResult until resultCallback is set.
     */
    public ValueCallback<String> resultCallback;
    public boolean hasPendingResult;
    public String pendingResult;

    public ApiBridge(ContentsFragment fragment) {
        this.fragment = fragment;
        webView = fragment.webView;
        // Methods marked @JavascriptInterface run on a WebView background thread rather than the
        // UI thread, which is why ready() and requestPermissions post to uiHandler.
        webView.addJavascriptInterface(this, "appbase");
    }

    /**
     * Only a page of the local contents server may register. The FunctionRegistrar stores the names
     * when the script answers true.
     */
    @JavascriptInterface
    public void ready(final String key, final String callFunction, final String eventFunction, final String errorFunction, final String notifyFunction) {
        uiHandler.post(() -> {
            String url = webView.getUrl();
            Uri uri = url != null ? Uri.parse(url) : null;
            if (uri == null || !"http".equals(uri.getScheme()) || !("localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost()))
                    || uri.getPort() != ContentsManager.getInstance().serverPort) return;

            // evaluateJavascript hands the expression's result to the callback as a JSON string,
            // "true" only when all four globals are functions.
            String script = String.format("typeof window['%s'] === 'function' && typeof window['%s'] === 'function' && typeof window['%s'] === 'function' && typeof window['%s'] === 'function'",
                    callFunction, eventFunction, errorFunction, notifyFunction);
            webView.evaluateJavascript(script, new FunctionRegistrar(this, uri.getScheme(), callFunction, eventFunction, errorFunction, notifyFunction, key, uri.getHost(), uri.getPort()));
        });
    }

    /**
     * argsJson is a JSON object, an array, or empty / "null" for a no-arg method. Before readiness
     * the call is held, and replayed once the page is registered.
     */
    @JavascriptInterface
    public void call(String key, String apiName, String executorName, String methodName, String callbackName, String argsJson) {
        // performCall reads this order: 0 key, 1 API name, 2 executor name, 3 method, 4 callback
        // name, 5 arguments.
        String[] call = {key, apiName, executorName, methodName, callbackName, argsJson};
        // The readiness test and the pending store share the lock with setReady, so readiness
        // cannot change between them; performCall itself runs outside the lock.
        synchronized (this) {
            if (!ready) {
                pendingCall = call;
                hasPendingCall = true;
                return;
            }
        }
        performCall(call);
    }

    public void performCall(String[] call) {
        // A null executor ends the call with no answer to the page; a null argsJson gives the
        // method null arguments, anything else goes through JSONUtilities.parseLiteral.
        ApiExecutor executor = ApiManager.getInstance().createExecutor(webView.getContext(), this, call[0], call[1], call[2]);
        if (executor != null) executor.invokeMethod(call[3], call[4], call[5] != null ? JSONUtilities.parseLiteral(call[5]) : null);
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    public void evaluateScript(String script, ValueCallback<String> callback) {
        uiHandler.post(new ApiTask(this, script, callback, 0));
    }

    public void sendError(ApiExecutor executor, String callbackName, ApiError error) {
        // clientKey is read once, so the lookup and the script use the same key even if the field
        // changes meanwhile.
        String key = clientKey;
        FunctionNames names = key != null ? functionNames.get(key) : null;
        if (names == null) return;

        // Some callers report a failure without an error object: the page then gets null.
        HashMap<String, Object> value = null;
        if (error != null) {
            value = new HashMap<>();
            value.put("code", error.code);
            value.put("message", error.message);
        }
        // E.g. errorFunction onErr, key k, executor launcher, callback cb1 and ApiError(4, "x")
        // give window['onErr'] && window['onErr']('k', 'launcher', 'cb1', {code 4, message "x"});
        // the leading test skips the call if the page no longer has the function.
        evaluateScript(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s', %5$s);", names.errorFunction, key, executor.executorName, callbackName, JSONUtilities.toJsonString(value)), null);
    }

    /**
     * Bridge events (backbutton, keyboardshown, online, firebase_messaging_* ...). Dropped before the
     * page is registered.
     */
    public void dispatchEvent(String eventName, Object data) {
        String key = clientKey;
        FunctionNames names = key != null ? functionNames.get(key) : null;
        if (names == null) return;

        // Same shape with three arguments: key, event name and the data serialized by
        // JSONUtilities.toJsonString.
        evaluateScript(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', %4$s);", names.notifyFunction, key, eventName, JSONUtilities.toJsonString(data)), null);
    }

    public void sendResult(String file) {
        ValueCallback<String> callback = resultCallback;
        // Cleared before the call, so each callback receives at most one value and a later
        // sendResult without a new callback is dropped.
        resultCallback = null;
        if (callback != null) callback.onReceiveValue(file);
    }

    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            // Fails on the first permission not granted; an empty array yields true.
            if (webView.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public void requestPermissions(String[] permissions, ContentsFragment.OnRequestPermissionsResultHandler handler) {
        uiHandler.post(() -> fragment.requestPermissions(permissions, handler));
    }

    /**
     * The executors created under the current key.
     */
    private ArrayList<ApiExecutor> executors() {
        ApiManager manager = ApiManager.getInstance();
        // Copied under the map's lock so the lifecycle loops iterate a snapshot outside it; no
        // entry for clientKey gives an empty list.
        synchronized (manager.executorsByBridge) {
            Map<String, ApiExecutor> executors = manager.executorsByBridge.get(clientKey);
            return executors != null ? new ArrayList<>(executors.values()) : new ArrayList<ApiExecutor>();
        }
    }

    public void onStart() {
        for (ApiExecutor executor : executors()) executor.onStart();
    }

    public void onResume() {
        for (ApiExecutor executor : executors()) executor.onResume();
    }

    public void onPause() {
        for (ApiExecutor executor : executors()) executor.onPause();
    }

    public void onStop() {
        for (ApiExecutor executor : executors()) executor.onStop();
    }

    /**
     * Releases the current key: its executors get onDestroy, then onRelease.
     */
    public void onDestroy() {
        // Executors hear onDestroy first, while the key is still registered; releasing it and
        // removing its clientOwners entry follow, and only when a key was set.
        for (ApiExecutor executor : executors()) executor.onDestroy();
        active = false;
        String key = clientKey;
        if (key != null) {
            ApiManager.getInstance().release(key);
            clientOwners.remove(key);
        }
    }

}
