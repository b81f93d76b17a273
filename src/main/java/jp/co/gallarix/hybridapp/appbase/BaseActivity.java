/*
 * Hosts the hybrid app's web contents in a single ContentsFragment and runs content installation
 * around the activity lifecycle. On start it registers for network connectivity. Unless this
 * process has already updated the security provider, it asks the Google Play services plugin to do
 * so, and every outcome of that path except the recoverable-error dialog ends in installContents,
 * which extracts the bundled contents when the current ones are invalid. Incoming intents become a
 * URL and a launch mode, which are either kept for the first load or handed to a fragment that is
 * already ready. Fragment commits go through PauseHandler, so loads requested while paused wait
 * until onResume. System bar colours, visibility and the content's top margin follow per-URL rules
 * from ContentsManager.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ContentFrameLayout;
import androidx.fragment.app.l0_2;
import androidx.lifecycle.x_2;

import f0.d1_2;
import f0.e1_2;
import f0.j0_2;
import f0.p1_2;
import f0.r1_2;
import f0.s_2;
import f0.t0_2;
import f0.t1_2;
import f0.u1_2;
import f0.v1_2;
import f0.w_2;
import f0.y_2;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.SecurityProviderUpdateListener;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.INetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityListener;

public class BaseActivity extends e.l_2
        implements s_2, SecurityProviderUpdateListener, NetworkConnectivityListener
{
    /**
     * Static, so once onUpdateSucceeded sets it, it stays true for every later BaseActivity in the
     * same process, and onStart then skips the provider update and goes straight to
     * installContents.
     */
    public static boolean securityProviderUpdated;

    /**
     * Null until the first MSG_LOAD_URL commit, or until onCreate finds a restored fragment by its
     * class-name tag; callers check both non-null and webViewReady before touching its webView.
     */
    public ContentsFragment contentsFragment;

    /**
     * Created in onCreate before handleIntent or sendLoadUrl can use it; onPause and onResume
     * toggle its paused flag.
     */
    public PauseHandler pauseHandler;

    /**
     * Each code is what onSaveInstanceState writes under "view_mode" and what onCreate's switch
     * maps back, so a new constant needs a matching case there or restoration throws
     * IllegalArgumentException.
     */
    public enum LaunchMode
    {
        NORMAL(0),
        INTERNAL(1),
        LAUNCHER_API(2),
        NOTIFICATION(3),
        ;

        public final int code;

        LaunchMode(int pCode)
        {
            code = pCode;
        }
    }

    /**
     * The only message code commitContentsFragment acts on; a message with any other what value is
     * handled with no effect.
     */
    static final int MSG_LOAD_URL = 100;

    /**
     * システムステータス(ステータスバー)の高さ
     */
    public float statusBarHeight;
    /**
     * システムナビゲーションの高さ
     */
    public float navigationBarHeight;

    /**
     * Replaced by handleIntent only for the internal and launcher actions, so other intents keep
     * the previous value; after recreation onCreate overwrites it with the saved code.
     */
    public LaunchMode launchMode = LaunchMode.NORMAL;
    /**
     * Set from the launching intent and used once by onCreate's sendLoadUrl on a fresh start when
     * contents are valid; when null, the fragment gets no load URL argument.
     */
    public String pendingUrl = null;
    /**
     * Cleared on every handleIntent call and set only by the launcher action, so options never
     * carry over to a later intent; copied into the next fragment's arguments.
     */
    public ContentsWebViewOption webViewOption = null;

    public final x_2 liveData = new x_2();

    /**
     * Given true by onAvailable and false by onLost through f, which only happens while the
     * network listener is registered between onStart and onStop.
     */
    public final x_2 readyLiveData = new x_2();

    public BaseActivity()
    {
        // appcompat の保存状態と初期化処理を登録する.
        e_3.b.b("androidx:appcompat", new e.j_2(this));
        p(new e.k_2(this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onRecoverableError(GooglePlayServicesPluginImpl pluginImpl, int errorCode)
    {
        // Only this recoverable case shows a dialog; unlike the other two provider callbacks, it
        // does not call installContents here.
        pluginImpl.showErrorDialog(this, errorCode, new GooglePlayCancelListener(this, pluginImpl));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onUnrecoverableError()
    {
        // コンテンツの更新を開始する.
        installContents();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onUpdateSucceeded()
    {
        // Recorded statically before installing, so later onStart calls in this process skip the
        // provider update.
        securityProviderUpdated = true;
        // コンテンツの更新を開始する.
        installContents();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAvailable()
    {
        readyLiveData.f(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLost()
    {
        readyLiveData.f(false);
    }

    /**
     * ウィンドウインセットからシステムバーの高さを取得し, コンテンツの上余白を調整します.
     */
    @Override
    public final r1_2 f(View view, r1_2 insets)
    {
        ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        ContentsFragment fragment = this.contentsFragment;
        // The page URL is read only when the fragment's WebView is ready; otherwise null goes to
        // normalizeLocalhostUrl and the rules are looked up for that.
        String currentUrl = manager.normalizeLocalhostUrl(fragment != null && fragment.webViewReady ? fragment.webView.getUrl() : null);
        ContentsConfig.StatusBarRule statusBarRule = manager.getStatusBarRule(currentUrl);
        ContentsConfig.NavigationBarRule navigationBarRule = manager.getNavigationBarRule(currentUrl);
        p1_2 insetsImpl = insets.a;
        x.c_2 statusBarInsets = insetsImpl.f(1);
        x.c_2 navigationBarInsets = insetsImpl.f(2);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int statusBarTop = statusBarInsets.b;
        float density = displayMetrics.density;
        // Heights are kept in density-independent units: a 72 px status inset at density 3.0 gives
        // statusBarHeight 24.
        statusBarHeight = statusBarTop / density;
        navigationBarHeight = navigationBarInsets.d / density;
        // Content is pushed below the status bar only when the status bar is shown and the
        // navigation bar is hidden; every other combination gives a zero top margin.
        int topMargin = statusBarRule.hidden || !navigationBarRule.hidden ? 0 : statusBarTop;
        ContentFrameLayout content = findViewById(android.R.id.content);
        // The cast requires the content view's layout params to be LinearLayout.LayoutParams,
        // otherwise a ClassCastException is thrown.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
        layoutParams.topMargin = topMargin;
        content.setLayoutParams(layoutParams);
        return t0_2.f(view, insets);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built before handleIntent and the first sendLoadUrl, so both always find a handler bound
        // to the main looper.
        pauseHandler = new PauseHandler(getMainLooper());

        // Only a fresh launch reads the intent; after recreation the URL is not read again and the
        // launch mode comes from the saved bundle instead.
        if (savedInstanceState == null)
        {
            handleIntent(getIntent(), true);
        }

        // Restore View Mode.
        int launchModeCode = launchMode.code;
        if (savedInstanceState != null)
        {
            // Restore.
            launchModeCode = savedInstanceState.getInt("view_mode", launchModeCode);
        }
        LaunchMode viewMode;
        switch (launchModeCode)
        {
            case 0:
                viewMode = LaunchMode.NORMAL;
                break;
            case 1:
                viewMode = LaunchMode.INTERNAL;
                break;
            case 2:
                viewMode = LaunchMode.LAUNCHER_API;
                break;
            case 3:
                viewMode = LaunchMode.NOTIFICATION;
                break;
            default:
                throw new IllegalArgumentException("Unknown view mode.");
        }
        launchMode = viewMode;

        View content = findViewById(android.R.id.content);
        if (content != null)
        {
            final ViewTreeObserver observer = content.getViewTreeObserver();
            if (observer != null && observer.isAlive())
            {
                observer.addOnGlobalLayoutListener(layoutListener);
            }
        }

        View decorView = getWindow().getDecorView();
        j0_2.u(decorView, this);

        // Restore Parameter Settings.
        if (savedInstanceState == null)
        {
            // When contents are not valid yet, nothing is loaded here; installContents, started
            // from onStart, acts only in that invalid case.
            if (ContentsManager.InstanceHolder.INSTANCE.isCurrentContentsValid(this))
            {
                // コンテンツが参照できる場合はロード
                sendLoadUrl(pendingUrl);
            }
        }
        else
        {
            // ContentsFragment作成済みの場合、インスタンスの復元
            String fragmentTag = ContentsFragment.class.getName();
            // Uses the same class-name tag as commitContentsFragment, so the fragment restored by
            // the fragment manager is reattached to contentsFragment instead of a new one being
            // committed.
            androidx.fragment.app.q_2 fragment = q.d().x(fragmentTag);
            if (fragment instanceof ContentsFragment)
            {
                contentsFragment = (ContentsFragment) fragment;
            }
        }

        // Activity にバインドされたリソースの作成呼び出しを行う.
        ApiManager.getInstance();
        // Each registered API spec may supply an onActivityCreate hook, and specs without one are
        // skipped; the pause and resume loops below follow the same pattern.
        for (ApiClassSpec spec : ApiManager.specs.values())
        {
            ApiClassSpec.OnActivityCreate onActivityCreate = spec.onActivityCreate;
            if (onActivityCreate != null)
            {
                onActivityCreate.onCreate(this);
            }
        }
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        View content = findViewById(android.R.id.content);
        if (content != null)
        {
            final ViewTreeObserver observer = content.getViewTreeObserver();
            if (observer != null && observer.isAlive())
            {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Only the back key on a ready WebView can set consume. It takes the consumes flag of the
        // first backKeyRule whose pattern is found in the normalized URL, and later rules are
        // ignored.
        boolean consume = false;
        // WebViewをオペレーション
        ContentsFragment fragment = this.contentsFragment;
        if (fragment != null)
        {
            // backキーの場合
            if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode() && fragment.webViewReady)
            {
                ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
                String currentUrl = contentsManager.normalizeLocalhostUrl(fragment.webView.getUrl());
                ContentsConfig config = contentsManager.config;
                // Webview内での戻る動作をするかどうかは、backKeyRuleの設定に従う
                if (config != null && currentUrl != null)
                {
                    for (ContentsConfig.BackKeyRule rule : config.backKeyRules)
                    {
                        Pattern pattern = rule.pattern;
                        if (pattern != null && pattern.matcher(currentUrl).find())
                        {
                            consume = rule.consumes;
                            break;
                        }
                    }
                }
            }
            // While consume stays false, the key is reported to the page under an event name;
            // unmapped keys send nothing.
            if (!consume && fragment.apiBridge != null)
            {
                // APIブリッジに各種アクションを送信する.
                String action = null;
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                    {
                        action = "backbutton";
                    }
                    break;
                    case KeyEvent.KEYCODE_MENU:
                    {
                        action = "menubutton";
                    }
                    break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    {
                        action = "volumeupbutton";
                    }
                    break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    {
                        action = "volumedownbutton";
                    }
                    break;
                    case KeyEvent.KEYCODE_SEARCH:
                    {
                        action = "searchbutton";
                    }
                    break;
                    default:
                        action = null;
                }
                if (action != null)
                {
                    fragment.apiBridge.dispatchEvent(action, null);
                }
            }
            // With a fragment present, every key not consumed is reported as handled and never
            // reaches super. A back key matching a consuming rule falls through to super.onKeyUp
            // instead.
            if (!consume)
            {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Set after super.onPause, so any load that arrives from now on is queued instead of being
        // committed while paused.
        pauseHandler.paused = true;

        // Notify Pause to Plugin.
        ApiManager.getInstance();
        for (ApiClassSpec spec : ApiManager.specs.values())
        {
            ApiClassSpec.OnActivityPause onActivityPause = spec.onActivityPause;
            if (onActivityPause != null)
            {
                onActivityPause.onPause();
            }
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Cleared before draining, so the re-sent messages are handled rather than queued again;
        // they are re-sent oldest first and each reaches handleMessage later on the looper.
        pauseHandler.paused = false;
        while (!pauseHandler.pendingMessages.isEmpty())
        {
            Message message = pauseHandler.pendingMessages.elementAt(0);
            pauseHandler.pendingMessages.removeElementAt(0);
            pauseHandler.sendMessage(message);
        }

        // Notify Resume to Plugin.
        ApiManager.getInstance();
        for (ApiClassSpec spec : ApiManager.specs.values())
        {
            ApiClassSpec.OnActivityResume onActivityResume = spec.onActivityResume;
            if (onActivityResume != null)
            {
                onActivityResume.onResume();
            }
        }

        // システムステータスとシステムナビゲーションの状態を更新する.
        String currentUrl = null;
        ContentsFragment fragment = this.contentsFragment;
        if (fragment != null && fragment.webViewReady)
        {
            currentUrl = fragment.webView.getUrl();
        }
        // Reapplies the bar rules for the current page, or for a null URL when the WebView is not
        // ready.
        applySystemBarStyle(currentUrl);
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        IPluginBase plugin;

        // The listener added here is removed in onStop, so connectivity callbacks only reach a
        // started activity.
        plugin = PluginManager.getInstance().getPlugin("network_connectivity");
        if (plugin instanceof INetworkConnectivityPlugin)
        {
            ((INetworkConnectivityPlugin)plugin).addListener(this);
        }

        if (securityProviderUpdated)
        {
            // コンテンツの更新を開始する.
            installContents();
        }
        else
        {
            // プロバイダーの更新を試みる.
            boolean needsProviderUpdate = !securityProviderUpdated;
            if (needsProviderUpdate)
            {
                // Without this plugin, installation starts at once and securityProviderUpdated
                // stays false, so this branch repeats on every onStart.
                plugin = PluginManager.getInstance().getPlugin("google_play_services");
                // Google Play Servicesプラグインが有効か？
                if (plugin instanceof IGooglePlayServicesPlugin)
                {
                    IGooglePlayServicesPlugin googlePlayServicesPlugin = (IGooglePlayServicesPlugin)plugin;
                    // This activity is passed as both context and listener: onUpdateSucceeded and
                    // onUnrecoverableError then start installContents, while onRecoverableError
                    // shows the plugin's error dialog.
                    googlePlayServicesPlugin.updateSecurityProvider(this, this);
                }
                else
                {
                    // コンテンツの更新を開始する.
                    installContents();
                }
            }
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();

        IPluginBase plugin;

        plugin = PluginManager.getInstance().getPlugin("network_connectivity");
        if (plugin instanceof INetworkConnectivityPlugin)
        {
            ((INetworkConnectivityPlugin)plugin).removeListener(this);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // The launch mode code written here is what onCreate restores; the fragment reference is
        // recovered separately by tag.
        super.onSaveInstanceState(outState);
        
        // Save and Store Parameters
        outState.putInt("view_mode", launchMode.code);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // 状態の復元は onCreate で行う.
    }

    @Override
    public final void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        ContentsFragment fragment = this.contentsFragment;
        if (fragment != null)
        {
            ApiBridge apiBridge = fragment.apiBridge;
        }
    }

    /**
     * Initialized with the instance, so it already exists when onCreate adds it to the content
     * view's observer; onDestroy removes it.
     */
    public final KeyboardVisibilityListener layoutListener = new KeyboardVisibilityListener(this);

    public class PauseHandler extends Handler
    {
        /**
         * Copies of messages that arrived while paused, kept in arrival order and drained by
         * onResume.
         */
        public final Vector<Message> pendingMessages = new Vector<>();
        public boolean paused = false;

        public PauseHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Runs on the calling thread. Each MSG_LOAD_URL builds a brand-new ContentsFragment, so a
         * later load replaces the fragment rather than navigating the existing WebView.
         */
        public final void commitContentsFragment(Message message)
        {
            switch (message.what)
            {
                case MSG_LOAD_URL:
                    {
                        final BaseActivity activity = BaseActivity.this;
                        // loading url.
                        String url = (String) message.obj;

                        ContentsWebViewOption webViewOption = activity.webViewOption;
                        ContentsFragment fragment = new ContentsFragment();

                        Bundle args = new Bundle();
                        // A missing URL or option just leaves that key out of the arguments
                        // bundle.
                        if (url != null)
                            args.putString("BUNDLE_KEY_LOAD_URL", url);
                        if (webViewOption != null)
                            args.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", webViewOption);
                        l0_2 currentManager = fragment.r;
                        if (currentManager != null && (currentManager.A || currentManager.B))
                        {
                            throw new IllegalStateException("Fragment already added and state has been saved");
                        }
                        fragment.f = args;
                        l0_2 fm = activity.q.d();
                        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fm);
                        transaction.o = true;
                        String fragmentTag = ContentsFragment.class.getName();
                        // 初回は追加, 以降は置換する.
                        if (activity.contentsFragment == null)
                        {
                            transaction.e(android.R.id.content, fragment, fragmentTag, 1);
                        }
                        else
                        {
                            transaction.e(android.R.id.content, fragment, fragmentTag, 2);
                        }
                        transaction.d(false);
                        // Updated right after the commit, so the next load takes the replace
                        // branch and callers see the new fragment even before its WebView is
                        // ready.
                        activity.contentsFragment = fragment;
                    } break;
            }
        }

        @Override
        public final void handleMessage(Message msg)
        {
            if (paused)
            {
                // A copy is stored because the Message passed to handleMessage is recycled by the
                // looper once this method returns.
                Message message = new Message();
                message.copyFrom(msg);
                pendingMessages.add(message);
            }
            else
            {
                commitContentsFragment(msg);
            }
        }
    }

    /**
     * Contents Activityのコンテンツ更新をリクエストします.
     *
     * @param zipFile コンテンツのZIPファイルパス
     * @param toVersion 更新後のバージョン
     * @param loadUrl 更新後にロードするURL文字列
     * @param callback 更新完了・失敗時のコールバック. nullの場合は通知されません.
     */
    public final void updateContents(File zipFile, int toVersion, String loadUrl, ContentsUpdateCallback callback)
    {
        ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        // The wrapper carries loadUrl and the caller's callback, which may be null.
        ContentsUpdateCallback updateCallback = new UpdateContentsCallback(this, manager, loadUrl, callback);
        // Set before extraction starts, so it is already in place for any callback that
        // beginExtraction triggers.
        manager.pendingVersion = toVersion;
        if (!manager.beginExtraction(this, zipFile, updateCallback))
        {
            // 展開を開始できない (ZIPファイルが開けない) 場合も失敗を通知する.
            updateCallback.onUpdateFailed();
        }
    }

    /**
     * コンテンツが無効な場合, アセットのコンテンツをインストールします.
     */
    public final void installContents()
    {
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;

        // Returns at once when the current contents are valid, so calling this on every onStart
        // only reinstalls once contents have become invalid.
        if (!contentsManager.isCurrentContentsValid(this)) {
            // コンテンツが正常に動作しない場合はZIPファイルを一時領域に展開し、インストールを試みる
            ContentsUpdateCallback updateCallback = new InstallContentsCallback(this, contentsManager);

            ContentsManager.ContentsState state = ContentsManager.ContentsState.EXTRACT_ERROR;

            // assetのZIPファイルをcacheDirに作成
            try {
                // createTempFile inserts a generated part between the prefix and the suffix, so
                // repeated installs do not reuse one file name.
                File tmpZipFile = File.createTempFile("contents", ".tmp", getCacheDir());
                FileUtilities.extractContentsZip(this, tmpZipFile);
                // 作成したcacheファイルが存在するのであれば解凍を行う
                File zipFile = tmpZipFile.exists() ? tmpZipFile : null;
                contentsManager.pendingVersion = 15;
                if (zipFile == null || !contentsManager.beginExtraction(this, zipFile, updateCallback))
                {
                    // On failure the temp file is deleted and the state becomes EXTRACT_ERROR; on
                    // success the file is kept as pendingFile instead.
                    tmpZipFile.delete();
                    contentsManager.setState(state);
                }
                else
                {
                    contentsManager.pendingFile = tmpZipFile;
                }
            } catch (IOException e) {
                // アプリが保持する領域の一時ファイル作成に失敗
                contentsManager.setState(state);
            }
        }
    }

    /**
     * 指定されたURLをロードします.
     *
     * @param loadUrl ロード先のURL文字列.
     */
    public final void sendLoadUrl(String loadUrl)
    {
        // The URL travels as the message's obj, and the message targets pauseHandler.
        Message message = pauseHandler.obtainMessage(MSG_LOAD_URL, loadUrl);
        // While paused, the message is posted 100 ms later, and handleMessage queues a copy if the
        // activity is still paused. Otherwise the fragment is committed immediately on the calling
        // thread.
        if (pauseHandler.paused)
        {
            pauseHandler.sendMessageDelayed(message, 100);
        }
        else
        {
            pauseHandler.commitContentsFragment(message);
        }
    }

    /**
     * システムステータスとシステムナビゲーションの表示/非表示状態を設定します.
     *
     * @param loadUrl WebView動作時, システムステータスとシステムナビゲーションの背景色を画面のURLに従うかの判定に使用します.
     */
    public final void applySystemBarStyle(String loadUrl)
    {
        ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        // SystemBarルールを決定する.
        loadUrl = manager.normalizeLocalhostUrl(loadUrl);
        ContentsConfig.StatusBarRule statusBarRule = manager.getStatusBarRule(loadUrl);
        ContentsConfig.NavigationBarRule navigationBarRule = manager.getNavigationBarRule(loadUrl);

        // システムステータスとシステムナビゲーションの状態を更新する.
        final Window window = getWindow();
        View decorView = window.getDecorView();
        // In both masks, bit 1 is the status bar and bit 2 is the navigation bar. For example,
        // status overlay false and navigation overlay true give shownBarTypes 1 and hiddenBarTypes
        // 2, and only the status bar colour is applied.
        int shownBarTypes = 0;
        int hiddenBarTypes = 0;

        // システムステータスの表示状態を設定する.
        if (statusBarRule.overlay) {
            hiddenBarTypes |= 1;
        } else {
            window.setStatusBarColor(statusBarRule.color);
            shownBarTypes |= 1;
        }
        // システムナビゲーションの表示状態を設定する.
        if (navigationBarRule.overlay) {
            hiddenBarTypes |= 2;
        } else {
            shownBarTypes |= 2;
            window.setNavigationBarColor(navigationBarRule.color);
        }

        // システムステータスとシステムナビゲーションの表示/非表示を設定する.
        boolean anyBarHidden = statusBarRule.hidden || navigationBarRule.hidden;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            e1_2.a(window, !anyBarHidden);
        }
        else
        {
            d1_2.a(window, !anyBarHidden);
        }

        d3.c_2 controllerInfo = new d3.c_2();
        w_2 compat = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            y_2 newCompat = new y_2(decorView);
            newCompat.d = decorView;
            compat = newCompat;
        }
        else
        {
            compat = new w_2(decorView);
        }
        controllerInfo.a = compat;
        t2.d_2 controller = null;
        // The controller class is chosen by API level: v1_2 from R, u1_2 from O, and t1_2 below
        // that; all get the same window and compat wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            controller = new v1_2(window, controllerInfo);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                controller = new u1_2(window, controllerInfo);
            }
            else
            {
                controller = new t1_2(window, controllerInfo);
            }
        }
        // The shown mask goes to A and the hidden mask to q; w and v receive whether each bar's
        // style is LIGHT.
        controller.A(shownBarTypes);
        controller.q(hiddenBarTypes);
        controller.w(ContentsConfig.StatusBarStyle.LIGHT == statusBarRule.style);
        controller.v(ContentsConfig.NavigationBarStyle.LIGHT == navigationBarRule.style);
        // Any overlaid bar selects swipe-to-reveal; otherwise BEHAVIOR_DEFAULT is used from S
        // onward and BEHAVIOR_SHOW_BARS_BY_TOUCH before it.
        int barsBehavior = statusBarRule.overlay || navigationBarRule.overlay ? WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? WindowInsetsController.BEHAVIOR_DEFAULT : WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_TOUCH;
        controller.y(barsBehavior);
    }

    @Override
    public final void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // With reset false, the URL goes to an already-ready fragment instead of pendingUrl.
        handleIntent(intent, false);
    }

    public final void handleIntent(final Intent intent, boolean reset)
    {
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        final Set<String> categories = intent.getCategories();
        final String dataUrl = intent.getData() != null ? intent.getData().toString() : null;
        // Both candidate URLs are computed up front, and the action below decides which one is
        // used.
        final String webPushUrl = intent.getExtras() != null ? getClickUrlFromWebPush(intent.getExtras()) : null;

        String url = null;
        webViewOption = null;

        if ("action.VIEW_INTERNAL".equals(action))
        {
            launchMode = LaunchMode.INTERNAL;
            url = dataUrl;
        }
        else if ("action.VIEW_LAUNCHER".equals(action))
        {
            launchMode = LaunchMode.LAUNCHER_API;
            url = dataUrl;

            Parcelable extraOption = intent.getParcelableExtra("webview_options");
            if (extraOption instanceof ContentsWebViewOption)
            {
                webViewOption = (ContentsWebViewOption)extraOption;
            }
        }
        else if ("NATIVE_NOTIFICATION_CLICK_ACTION".equals(action))
        {
            // 通知タップ
            url = webPushUrl;
        }
        else if (Intent.ACTION_VIEW.equals(action) && categories != null && categories.contains(Intent.CATEGORY_BROWSABLE))
        {
            // 受信したIntentがdeepLinkである場合
            if (null != dataUrl)
            {
                Uri appUri = Uri.parse(dataUrl);
                // A deep link counts only when its scheme equals the first entry of
                // BuildConfig.applicationIds; any other scheme falls back to the notification URL,
                // which may itself be null.
                String scheme = BuildConfig.applicationIds[0];
                boolean isSchemeMatched = Objects.equals(appUri.getScheme(), scheme);
                if (isSchemeMatched)
                {
                    url = dataUrl;
                }
            }
            // DeepLinkが存在しない場合は通知からの起動であるかの判定を行う
            url = url != null ? url : webPushUrl;
        }
        else if (Intent.ACTION_MAIN.equals(action) && categories != null && categories.contains(Intent.CATEGORY_LAUNCHER))
        {
            // 通知タップ
            url = webPushUrl;
        }

        // On a fresh launch the URL, possibly null, is only stored for onCreate, and nothing is
        // loaded here.
        if (reset)
        {
            pendingUrl = url;
        }
        else
        {
            final ContentsFragment fragment = this.contentsFragment;
            // When the fragment is missing or its WebView is not ready, a URL from a new intent is
            // dropped.
            if (fragment != null && fragment.webViewReady)
            {
                fragment.pendingUrl = url;
                Activity activity = fragment.k();
                if (activity != null)
                {
                    // The URL is handed over through fragment.pendingUrl, and
                    // ContentsFragmentRunner with code 1 runs on the UI thread of the fragment's
                    // activity; a null from k() skips this.
                    activity.runOnUiThread(new ContentsFragmentRunner(fragment, 1));
                }
            }
        }
    }

    /**
     * 通知から受け取ったBundleにあるClickURLを取得する
     * @param data Bundleクラス
     * @return String ClickUrl
     */
    private String getClickUrlFromWebPush(Bundle data)
    {
        String url;
        // From API 33, typed getters are used, since untyped Bundle.get is deprecated there, with
        // UriExtractor as the fallback when no String is stored. Older versions read the raw value
        // and accept only a String or a Uri, returning null for anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            url = data.getString("native_notification_click_url");
            if (url == null)
            {
                Uri uri = UriExtractor.extractUri(data);
                if (uri != null)
                {
                    url = uri.toString();
                }
            }
        }
        else
        {
            Object value = data.get("native_notification_click_url");
            if (value instanceof String)
            {
                url = (String) value;
            }
            else if (value instanceof Uri)
            {
                url = value.toString();
            }
            else
            {
                url = null;
            }
        }
        return url;
    }
}
