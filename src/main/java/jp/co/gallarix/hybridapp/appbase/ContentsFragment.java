/*
 * Hosts the content WebView inside a BaseActivity. onCreateView builds and configures the view,
 * attaches the API bridge and the WebView and Chrome clients, and registers with ContentsManager
 * and the activity's live data. It then adds optional toolbars above and below and loads the first
 * URL. Scheme-less paths are served by the local server and reloaded when its port changes.
 * Activity results and permission results each pass through a single pending handler held in
 * lifeCycleObserver, and lifecycle callbacks are forwarded to the bridge, with onDestroy undoing
 * the registrations.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * コンテンツを WebView で表示するフラグメントです.
 * <p>
 * 引数 BUNDLE_KEY_LOAD_URL の URL (絶対 URL またはローカルサーバー上のパス, なければ設定の開始ページ) をロードし,
 * BUNDLE_KEY_WEBVIEW_OPTION のツールバーを上下に表示します. JavaScript からは ApiBridge ("appbase") で API を呼び出します.
 * </p>
 */
public class ContentsFragment extends androidx.fragment.app.q_2 implements ContentsManagerListener {

    /** Activity の結果を受け取ります. */
    public interface OnActivityResultHandler {
        void onActivityResult(ActivityResult result);
    }

    /** 権限要求の結果 (権限名 → 許可) を受け取ります. */
    public interface OnRequestPermissionsResultHandler {
        void onRequestPermissionsResult(Map map);
    }

    /**
     * 結果を待つハンドラを保持し, 届いた結果を ResultDispatcher (0: Activity の結果, 1: 権限要求の結果) で渡します.
     */
    public static final class MyLifeCycleObserver {
        /**
         * One slot per kind: a new launch or request replaces the previous handler, so with
         * overlapping calls every result goes to the newest handler.
         */
        public OnActivityResultHandler activityResultHandler;
        public OnRequestPermissionsResultHandler permissionsResultHandler;
        /**
         * Each dispatcher gets this observer and 0 (Activity result) or 1 (permission result); the
         * fragment's result callbacks forward into them.
         */
        public final ResultDispatcher activityResultCallback = new ResultDispatcher(this, 0);
        public final ResultDispatcher permissionsResultCallback = new ResultDispatcher(this, 1);
    }

    public WebView webView;
    /**
     * True from the end of view setup until onDestroy, and it guards onServerPortChanged and
     * onDestroy against a view that was never built or is already destroyed.
     */
    public boolean webViewReady;
    public ApiBridge apiBridge;
    public ContentsWebViewClient webViewClient;
    public String pendingUrl;
    public final MyLifeCycleObserver lifeCycleObserver = new MyLifeCycleObserver();

    /**
     * Kept so that onDestroy can remove exactly these observers, since observers added with
     * observeForever are not removed by any lifecycle.
     */
    private StateEventObserver keyboardObserver;
    private StateEventObserver networkObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseActivity activity = (BaseActivity) getActivity();
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are both off by default in WebView, so they are turned on
        // here.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        apiBridge = new ApiBridge(this);
        webView.setWebViewClient(webViewClient = new ContentsWebViewClient(this));
        webView.setWebChromeClient(new ChromeClient());
        webViewReady = true;

        ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        synchronized (manager.listeners) {
            // The list is shared with the manager, so adding locks on it; the weak reference does
            // not keep this fragment alive.
            manager.listeners.add(new WeakReference<ContentsManagerListener>(this));
        }
        // Kinds 0 and 1 tell the shared observer class which of the two live data sources it is
        // watching.
        activity.liveData.observeForever(keyboardObserver = new StateEventObserver(this, 0));
        activity.readyLiveData.observeForever(networkObserver = new StateEventObserver(this, 1));

        Bundle args = getArguments();
        ContentsWebViewOption option = args == null ? null : args.getParcelable("BUNDLE_KEY_WEBVIEW_OPTION");
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (option != null && option.topToolBar != null) addToolBar(layout, option.topToolBar);
        // Height 0 with weight 1 makes the WebView take all the space left between the toolbars.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (option != null && option.bottomToolBar != null) addToolBar(layout, option.bottomToolBar);

        // A missing argument bundle or URL passes null, which loadUrl resolves to the configured
        // start page.
        loadUrl(args == null ? null : args.getString("BUNDLE_KEY_LOAD_URL"));
        return layout;
    }

    /**
     * URL をロードします.
     * @param url 絶対 URL はそのまま, パスはローカルサーバー上, null は設定の開始ページ
     */
    public final void loadUrl(String url) {
        // null, or a scheme-less path such as "/page.html", is resolved against the local server;
        // an https URL has a scheme and is loaded as given.
        if (url == null || Uri.parse(url).getScheme() == null) {
            ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
            // Its return value is ignored; it is called before getServerUrl builds the URL.
            manager.getServerPort(getActivity());
            url = manager.getServerUrl(url);
        }
        // When getServerUrl gives null, nothing is loaded.
        if (url != null) webView.loadUrl(url);
    }

    /**
     * ローカルサーバーのポートが変わったとき, 表示中のローカルページを新しいポートで読み直します.
     */
    @Override
    public final void onServerPortChanged() {
        if (!webViewReady) return;
        String url = ContentsManager.InstanceHolder.INSTANCE.normalizeLocalhostUrl(webView.getUrl());
        // Only a scheme-less result is reloaded, through loadUrl, which rebuilds it on the current
        // port; a null result or one with a scheme leaves the page alone.
        if (url != null && Uri.parse(url).getScheme() == null) loadUrl(url);
    }

    /**
     * Activity を起動し, その結果を handler に渡します.
     */
    public final void launchForResult(Intent intent, OnActivityResultHandler handler) {
        lifeCycleObserver.activityResultHandler = handler;
        // The request code is fixed at 0, and onActivityResult ignores it when it passes the
        // result to the stored handler.
        startActivityForResult(intent, 0);
    }

    /**
     * 権限を要求し, その結果 (権限名 → 許可) を handler に渡します.
     */
    public final void requestPermissions(String[] permissions, OnRequestPermissionsResultHandler handler) {
        lifeCycleObserver.permissionsResultHandler = handler;
        requestPermissions(permissions, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The requestCode is not checked, so any result delivered to this fragment reaches the
        // current activityResultHandler.
        lifeCycleObserver.activityResultCallback.onActivityResult(new ActivityResult(resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Map<String, Boolean> results = new LinkedHashMap<>();
        // Bounded by both arrays, so mismatched lengths cannot overrun; an empty result, as for an
        // interrupted request, gives an empty map.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        lifeCycleObserver.permissionsResultCallback.onActivityResult(results);
    }

    @Override
    public void onStart() {
        super.onStart();
        apiBridge.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        apiBridge.onResume();
    }

    @Override
    public void onPause() {
        // The bridge is notified before super when stopping and after super when starting, so it
        // always runs inside the fragment's active span.
        apiBridge.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        apiBridge.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Skipped when the view was never built, since the observers and bridge would then not
        // exist.
        if (webViewReady) {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.liveData.removeObserver(keyboardObserver);
            activity.readyLiveData.removeObserver(networkObserver);
            // Cleared before the WebView is destroyed, so a later port change no longer touches
            // it.
            webViewReady = false;
            apiBridge.onDestroy();
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * ツールバー (columnCount 個ずつの行に並べたボタン) を layout に加えます.
     */
    private void addToolBar(LinearLayout layout, ContentsWebViewToolBar toolBar) {
        Activity activity = getActivity();
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        // At least one column, so i % columns never divides by zero; for example, 5 buttons in 2
        // columns make rows of 2, 2 and 1.
        int columns = Math.max(1, toolBar.columnCount);
        int[] gravities = {Gravity.START, Gravity.CENTER_HORIZONTAL, Gravity.END};
        int alignment = toolBar.alignment.value;
        // Indexed by textTruncate.value, where index 0 (null) means no ellipsis.
        TextUtils.TruncateAt[] truncates = {null, TextUtils.TruncateAt.START, TextUtils.TruncateAt.END, TextUtils.TruncateAt.MIDDLE};
        LinearLayout row = null;
        ContentsWebViewToolBarButton[] buttons = toolBar.buttons == null ? new ContentsWebViewToolBarButton[0] : toolBar.buttons;
        for (int i = 0; i < buttons.length; i++) {
            int column = i % columns;
            if (column == 0) {
                row = new LinearLayout(activity);
                // alignment values 0, 1 and 2 pick start, center and end; any larger value centers
                // the row, and its buttons are stretched below.
                row.setGravity((alignment < gravities.length ? gravities[alignment] : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL);
                // Weight 1 gives every row an equal share of the bar's height.
                bar.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            final String action = buttons[i].action;
            Button button = new Button(activity);
            button.setText(buttons[i].title);
            button.setSingleLine(true);
            button.setEllipsize(truncates[toolBar.textTruncate.value]);
            button.setOnClickListener(v -> onToolBarAction(action));
            // 両端揃えの配置ではボタンを均等に広げる.
            float weight = toolBar.layoutWeights != null && column < toolBar.layoutWeights.length
                    ? toolBar.layoutWeights[column] : alignment < gravities.length ? 0 : 1;
            row.addView(button, new LinearLayout.LayoutParams(weight > 0 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, weight));
        }
        // The toolbar's height is cast to int pixels and shared equally among its rows.
        layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) toolBar.height));
    }

    /**
     * ツールバーボタンの動作 (back, forward, reload, close) を実行します. close は表示中の URL を結果 (RESULT_OK) にして画面を閉じます.
     */
    private void onToolBarAction(String action) {
        // An unknown action string does nothing.
        switch (action) {
            case "back":
                if (webView.canGoBack()) webView.goBack();
                break;
            case "forward":
                if (webView.canGoForward()) webView.goForward();
                break;
            case "reload":
                webView.reload();
                break;
            case "close":
                Activity activity = getActivity();
                String url = webView.getUrl();
                // The calling activity receives the current URL as the result data, or no data
                // when the view has no URL.
                activity.setResult(Activity.RESULT_OK, url == null ? null : new Intent().setData(Uri.parse(url)));
                activity.finish();
                break;
        }
    }

    /**
     * JavaScript のダイアログ, 位置情報・カメラ/マイクの権限要求, ファイル選択を処理します.
     */
    public final class ChromeClient extends WebChromeClient {
        @Override
        public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Not cancelable, so the dialog closes only through its button; the number tells
            // JsResultClickListener which answer to give the page.
            new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 0)).show();
            // Returning true tells WebView that the dialog is handled here and the script must
            // wait for the result.
            return true;
        }

        @Override
        public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 2))
                    .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 1)).show();
            return true;
        }

        @Override
        public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The field starts with the page's default text, and OK hands the field to
            // PromptConfirmListener, which reads it when the button is clicked.
            EditText input = new EditText(getActivity());
            input.setText(defaultValue);
            new AlertDialog.Builder(getActivity()).setMessage(message).setView(input).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new PromptConfirmListener(result, input))
                    .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 3)).show();
            return true;
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Both fine and coarse location are requested; the handler keeps the origin and
            // callback so that it can answer WebView.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    new GeolocationPermissionHandler(origin, callback));
        }

        @Override
        public final void onPermissionRequest(PermissionRequest request) {
            List<String> permissions = new ArrayList<>();
            // Only camera and microphone resources are mapped and any others are ignored, so a
            // request with neither is denied immediately.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) permissions.add(Manifest.permission.CAMERA);
                else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissions.isEmpty()) request.deny();
            else requestPermissions(permissions.toArray(new String[0]), new PermissionResultHandler(request));
        }

        @Override
        public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            // 選択結果は WebView に返し, ApiBridge にも渡す (FileChooserResultHandler は params のモード 0 (MODE_OPEN) でのみ結果を渡す).
            PermissionResultHandler webViewHandler = new PermissionResultHandler(filePathCallback);
            FileChooserResultHandler bridgeHandler = new FileChooserResultHandler(webViewClient, params.getMode());
            // This shares the single activity-result slot, so a file chooser replaces any pending
            // launchForResult handler; the bridge handler runs before the WebView callback.
            launchForResult(params.createIntent(), result -> {
                bridgeHandler.onActivityResult(result);
                webViewHandler.onActivityResult(result);
            });
            // Returning true commits this code to calling filePathCallback once the chooser
            // returns.
            return true;
        }
    }
}
