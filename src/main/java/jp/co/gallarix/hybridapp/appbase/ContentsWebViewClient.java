/*
 * Watches page loads in the contents WebView and restyles the hosting activity's system bars for
 * each URL, by handing the URL to BaseActivity.applySystemBarStyle.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * コンテンツの WebView のページ読み込みを受け取り, システムバーの表示をページの URL に合わせます.
 */
public final class ContentsWebViewClient extends WebViewClient {
    public final ContentsFragment fragment;
    public final ApiBridge apiBridge;

    public ContentsWebViewClient(ContentsFragment fragment) {
        this.fragment = fragment;
        this.apiBridge = fragment.apiBridge;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Applied as soon as loading starts so the bars change with the navigation, and again at
        // finish, where the reported URL can differ.
        applySystemBarStyle(url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        applySystemBarStyle(url);
    }

    private void applySystemBarStyle(String url) {
        Activity activity = fragment.getActivity();
        // getActivity() is null once the fragment is detached, and instanceof is false for null or
        // a non-BaseActivity host, so nothing happens then.
        if (activity instanceof BaseActivity) ((BaseActivity) activity).applySystemBarStyle(url);
    }
}
