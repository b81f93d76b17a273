/*
 * Runs one WebView command from the JavaScript bridge and answers its callback. Each call looks up
 * the android WebView through the owner and posts the work to that view's UI thread, and the
 * answer event is sent from there too. The argument form parses its JSON before it fetches the
 * view. A bad argument is therefore answered with error 1 even when no view exists. With valid
 * arguments and no view, no event or error is sent.
 */
package apimethods;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

import org.json.JSONObject;

/**
 * One WebView API method, chosen by index: 0 goBack, 1 goForward, 2 reload, 3 loadUrl, 4 canGoBack,
 * 5 canGoForward, 6 clearCache. Each acts on the bridge's WebView on that view's UI thread and
 * answers from there. With the bridge gone, nothing is done and nothing is answered.
 */
public final class WebViewApiMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {

    /**
     * Supplies the WebView and receives every answer and error code for this method.
     */
    public final WebView owner;
    public final int index;

    public WebViewApiMethod(WebView owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void invoke(final String callbackId) {
        final android.webkit.WebView webView = owner.getWebView();
        if (webView == null) return;
        // post queues the lambda on the view's UI thread, where WebView methods must run, so
        // invoke returns before the command executes.
        webView.post(() -> {
            switch (index) {
                case 0: webView.goBack(); owner.fireEvent(callbackId); break;
                case 1: webView.goForward(); owner.fireEvent(callbackId); break;
                case 2: webView.reload(); owner.fireEvent(callbackId); break;
                case 4: owner.fireEvent(callbackId, webView.canGoBack()); break;
                // Any index other than 0, 1, 2 and 4 reaches this branch and answers with
                // canGoForward.
                default: owner.fireEvent(callbackId, webView.canGoForward()); break;
            }
        });
    }

    @Override
    public final void invoke(final String callbackId, JSONObject args) {
        final String url;
        final Boolean includeDiskFiles;
        try {
            // loadUrl needs "url"; clearCache's "includeDiskFiles" is optional and defaults to true.
            url = index == 3 ? JSONUtilities.getStringOptional("url", args).get() : null;
            includeDiskFiles = index == 3 ? null : JSONUtilities.getIncludeDiskFilesOption(args).orNull();
        } catch (Exception e) {
            // Missing (NoSuchElementException) or mistyped (JSONException) arguments.
            owner.reportErrorCode(1, callbackId);
            return;
        }
        // Argument errors are already answered above, so only well-formed calls depend on the view
        // being present.
        final android.webkit.WebView webView = owner.getWebView();
        if (webView == null) return;
        webView.post(() -> {
            if (index == 3) webView.loadUrl(url);
            else webView.clearCache(includeDiskFiles == null || includeDiskFiles);
            owner.fireEvent(callbackId);
        });
    }
}
