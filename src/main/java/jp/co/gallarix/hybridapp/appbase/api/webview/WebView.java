/*
 * Exposes WebView navigation as named API methods. The constructor registers seven handlers on the
 * ApiExecutor base, each a WebViewApiMethod bound to this executor and to an index from 0 to 6.
 * goBack, goForward, reload, canGoBack and canGoForward are registered as no-argument methods,
 * while loadUrl and clearCache take object arguments.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import apimethods.WebViewApiMethod;

public final class WebView extends ApiExecutor {
    //region method
    public WebView(final Context context) {
        super (context);

        // the index selects which WebView operation the handler performs.
        registerNoArgMethod("goBack", new WebViewApiMethod(this, 0));
        registerNoArgMethod("goForward", new WebViewApiMethod(this, 1));
        registerNoArgMethod("reload", new WebViewApiMethod(this, 2));
        registerObjectArgsMethod("loadUrl", new WebViewApiMethod(this, 3));
        registerNoArgMethod("canGoBack", new WebViewApiMethod(this, 4));
        registerNoArgMethod("canGoForward", new WebViewApiMethod(this, 5));
        registerObjectArgsMethod("clearCache", new WebViewApiMethod(this, 6));
    }
    //endregion
}
